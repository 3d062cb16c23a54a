/*
 * Runs the nested Client main in a second JVM with -Dforge.dist=CLIENT and the mixin agent, then
 * checks its exit code and output. The child buys two greed nodes for the host player, ticks the
 * host and prints the resistance computed for the server player and the client player, so the
 * printed format and the assertion must stay in step.
 */
package selnenor.vault.client;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.network.message.GreedUnlockNodeMessage;
import selnenor.vault.util.calc.PlayerHeadlineStats;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With the client joined (a JVM of its own, -Dforge.dist=CLIENT), a bought greed node's stat shows on the client's stats screen. */
class ClientStatsShowGreedNodesTest {

    @Test
    void aBoughtResistanceNodeShowsTheSameResistanceOnTheClient() throws Exception {
        Path dir = Files.createDirectories(Path.of("target/client-stats-greed-nodes").toAbsolutePath());
        // Entries are made absolute because the child runs in dir; relative ones would resolve
        // against that directory instead.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dforge.dist=CLIENT", "-Dforge.gameDir=.", "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(),
                "-cp", classPath, Client.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        // The stream is read to its end before waitFor so a full pipe cannot stall the child;
        // stderr is merged in, so failures show in assertion messages.
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), out);
        // The trailing newline pins the value's end, so 0.025 would not match 0.02.
        assertTrue(out.contains("SEEN resistance server 0.02, client 0.02\n"), out);
    }

    public static final class Client {

        public static void main(String[] args) throws Exception {
            HostExample host = new HostExample();
            ServerPlayer player = host.getPlayer();
            PlayerGreedTreeData.get(player.m_183503_()).setGreedTier(player, 20);
            // Both messages are handled as if this player sent them to the server, with the same
            // context from each supplier.
            NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
            GreedUnlockNodeMessage.handle(new GreedUnlockNodeMessage("defensive_root"), () -> context);
            GreedUnlockNodeMessage.handle(new GreedUnlockNodeMessage("def_t1_resistance"), () -> context);
            // Twenty ticks make one second, so the 21st tick passes that age.
            for (int i = 0; i < 21; i++) { // the client builds its snapshot again once it is a second old
                host.tick();
            }
            System.out.println("SEEN resistance server " + PlayerHeadlineStats.of(player).resistance()
                    + ", client " + PlayerHeadlineStats.of(Minecraft.m_91087_().f_91074_).resistance());
            // The parent requires exit code 0, so the host is stopped before main returns.
            host.stop();
        }
    }
}

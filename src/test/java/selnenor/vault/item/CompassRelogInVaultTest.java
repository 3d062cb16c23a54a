/*
 * Runs the relog scenario in a separate JVM started as the client dist, because it needs a
 * client-side player and client compass data. The test checks only the child's exit code and one
 * printed line. The nested main starts its own host, grants the compass research and puts the
 * player as runner into an impossible vault. It switches compass mode twice from the client side,
 * waiting out the free switch's cooldown between the two. It then removes and re-places the player
 * with the client's compass info reset. Finally it prints the client's mode, its switch flag and
 * the server player's max health.
 */
package selnenor.vault.item;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.Test;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.network.message.ServerboundCompassModeSelectMessage;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.PlayerResearchesData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultPlayerCompassData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player who relogs in an impossible vault after a paid compass switch: his client has his compass data, and the max-health loss stays. */
class CompassRelogInVaultTest {

    @Test
    void relogKeepsCompassDataAndPenalty() throws Exception {
        // The child runs with this folder as its working directory, and its game directory "run"
        // is relative to it.
        Path dir = Files.createDirectories(Path.of("target/compass-relog").toAbsolutePath());
        // Each class path entry is made absolute because the child's working directory differs
        // from this one.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        // Uses the same Java installation as this JVM; the mixin agent path is resolved against
        // the current directory before the child starts.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dforge.dist=CLIENT", "-Dforge.gameDir=run", "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(),
                "-cp", classPath, Client.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor so the child can't block on a full pipe; stderr is
        // merged into the same stream.
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), out);
        // The paid second switch must leave max health at 18.0 after the relog, and the client
        // must again know the mode and the switch.
        assertTrue(out.contains("RELOGGED client GOD_ALTAR true, max health 18.0"), out);
    }

    public static final class Client {

        public static void main(String[] args) throws Exception {
            HostExample host = new HostExample();
            ServerPlayer player = host.getPlayer();
            // The compass research is granted first, since mode switching depends on it.
            PlayerResearchesData.get(player.m_183503_()).research(player, ModConfigs.RESEARCHES.getByName(CompassAccess.RESEARCH), false);
            Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
            vault.set(Vault.DIFFICULTY, VaultDifficulty.IMPOSSIBLE);
            ServerVaults.add(vault);
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            host.tick();
            // Sent as the client side would send it, so the switch goes through the network
            // message to the server.
            EffectiveSide.runAs(LogicalSide.CLIENT, () -> ServerboundCompassModeSelectMessage.send(VaultCompassMode.TREASURE_DOOR));
            for (int i = 0; i < 2402; i++) host.tick(); // the free first switch's cooldown runs out
            EffectiveSide.runAs(LogicalSide.CLIENT, () -> ServerboundCompassModeSelectMessage.send(VaultCompassMode.GOD_ALTAR));
            host.tick();
            // He leaves (saved) and starts his game again (its compass data fresh), then joins where he left.
            host.getServer().m_6846_().m_11286_(player);
            // With the client copy reset, any compass data seen after the rejoin must have been
            // sent again by the server.
            VaultPlayerCompassData.CLIENT.saveToPlayer(player.m_142081_(), new VaultPlayerCompassData.CompassInfo());
            host.getServer().m_6846_().placeNewPlayer(HostExample.PLAYER, host.getServer().m_129783_());
            host.tick();
            // Looked up by the client player's UUID in the client's own compass data, not the
            // server's.
            VaultPlayerCompassData.CompassInfo seen = VaultPlayerCompassData.CLIENT.get(Minecraft.m_91087_().f_91074_.m_142081_());
            System.out.println("RELOGGED client " + seen.getMode() + " " + seen.hasSwitchedInVault() + ", max health " + host.getPlayer().m_21233_());
            host.stop();
        }
    }
}

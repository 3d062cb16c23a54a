/*
 * Runs the nested Client main in a second JVM with -Dforge.dist=CLIENT and the mixin agent, then
 * checks its exit code and output. The child registers an extra vault modifier worth 0.05
 * resistance, creates a vault for the host player, registers it with its world, adds the player as
 * a runner and places them there. It then applies the modifier by command, ticks the host and
 * prints the resistance computed for the server player and the client player.
 */
package selnenor.vault.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.Test;
import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.modifier.modifier.VaultGearAttributeModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.util.calc.PlayerHeadlineStats;
import selnenor.vault.world.data.ServerVaults;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With the client joined (a JVM of its own, -Dforge.dist=CLIENT), a vault modifier's gear stat shows on the client's stats screen. */
class ClientStatsShowVaultGearModifiersTest {

    @Test
    void aVaultResistanceModifierShowsTheSameResistanceOnTheClient() throws Exception {
        // Its own directory keeps this child's game directory apart from the other client tests.
        Path dir = Files.createDirectories(Path.of("target/client-stats-gear-modifiers").toAbsolutePath());
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dforge.dist=CLIENT", "-Dforge.gameDir=.", "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(),
                "-cp", classPath, Client.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor so a full pipe cannot stall the child;
        // stderr is merged in, so a stack trace from the child shows in the assertion message.
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), out);
        // One stack of the 0.05 modifier gives 0.05 on both sides; the trailing newline keeps a
        // longer number such as 0.055 from matching.
        assertTrue(out.contains("SEEN resistance server 0.05, client 0.05\n"), out);
    }

    public static final class Client {

        public static void main(String[] args) throws Exception {
            HostExample host = new HostExample();
            ServerPlayer player = host.getPlayer();
            // Concatenating with getAll keeps every existing modifier registered while adding the
            // new one, which the command below names the_vault:test_resistance.
            VaultModifierRegistry.reload(Stream.concat(VaultModifierRegistry.getAll(), Stream.of(new VaultGearAttributeModifier(VaultMod.id("test_resistance"),
                    new VaultGearAttributeModifier.Properties(ModGearAttributes.RESISTANCE, 0.05F, null),
                    new VaultModifier.Display("Resistance", TextColor.m_131266_(0xFFFFFF), "Resistance")))).collect(Collectors.toList()));
            Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new ChaosCrystalObjective()), player);
            // The vault is added before its world is looked up; if no world is found, orElseThrow
            // ends main with an exception and a nonzero exit.
            ServerVaults.add(vault);
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            // A Runner carrying the player's id is added to the vault's listeners with the world
            // and vault.
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            // One tick runs between placing the player and issuing the command.
            host.tick();
            // The command adds one stack of the test modifier to the player named HostPlayer.
            host.getServer().m_129892_().m_82117_(player.m_20203_().m_81325_(2), "/the_vault vault addModifier HostPlayer the_vault:test_resistance 1");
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

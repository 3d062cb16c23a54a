/*
 * Runs the host twice, each time in a fresh child JVM on the same temporary game folder, and
 * checks the second start's printed line against what the first start did. Start.main is the
 * child's entry point. It builds a HostExample, applies the action named by its first argument,
 * and prints the player's dimension, position, first inventory slot and number of finished runs,
 * plus the client level's dimension when running as a client. It then stops the host. In each test
 * the first start changes state and the second, with "stay", only reports.
 */
package selnenor.vault.host;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultSnapshots;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The player, saved as he leaves on stop, joins the next start on the same folder as he left. */
class PlayerRestartTest {

    static String start(Path gameDir, String action) throws Exception {
        // Defaults to a dedicated server; the vault test passes the client dist instead.
        return start(gameDir, action, "-Dforge.dist=DEDICATED_SERVER");
    }

    static String start(Path gameDir, String action, String dist) throws Exception {
        // The child uses the same java and classpath with game dir "run" under gameDir; the agent
        // path is made absolute because the child's working directory is gameDir.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dforge.gameDir=run", dist,
                "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(), "-cp", System.getProperty("java.class.path"),
                Start.class.getName(), action).directory(gameDir.toFile()).redirectErrorStream(true).start();
        // Reading to end of output before waiting keeps a full pipe from blocking the child;
        // stderr is merged into the same stream.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is not checked, so the tests judge only by the printed line.
        process.waitFor();
        return output;
    }

    @Test
    void theInventoryAndPositionSurviveARestart(@TempDir Path gameDir) throws Exception {
        start(gameDir, "move");
        String output = start(gameDir, "stay");
        // The position and the three items are the ones the "move" action set in the first start.
        assertTrue(output.contains("in minecraft:overworld at 40.5 71.0 -12.5 holding 3 diamond"), output);
    }

    @Test
    void aRunnerLeftInAVaultIsBackInItsResumedLevel(@TempDir Path gameDir) throws Exception {
        start(gameDir, "vault");
        // Started as a client so the line also reports the client level's dimension.
        String output = start(gameDir, "stay", "-Dforge.dist=CLIENT");
        assertTrue(output.contains("in the_vault:vault_") && output.contains("client in the_vault:vault_"), output); // his client joins there too
    }

    @Test
    void aFinishedRunIsStillInTheHistoryAfterARestart(@TempDir Path gameDir) throws Exception {
        start(gameDir, "vault finished");
        String output = start(gameDir, "stay");
        assertTrue(output.contains("finished runs 1"), output);
    }

    public static final class Start {
        public static void main(String[] args) throws Exception {
            HostExample host = new HostExample();
            ServerPlayer player = host.getPlayer();
            // Only the first argument is read; "vault" and "vault finished" both take the vault
            // branch.
            if (args[0].equals("move")) {
                player.m_150109_().m_36054_(new ItemStack(Items.f_42415_, 3));
                player.m_8999_(player.m_183503_(), 40.5, 71.0, -12.5, 0, 0);
            } else if (args[0].startsWith("vault")) {
                // A new vault with empty crystal data for this player is registered; orElseThrow
                // ends the child with an error if it has no world.
                Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
                ServerVaults.add(vault);
                VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
                Runner runner = new Runner();
                runner.set(Runner.ID, player.m_142081_());
                // The runner carrying the player's UUID is added to the vault's listeners before
                // the player is moved into its world.
                vault.get(Vault.LISTENERS).add(world, vault, runner);
                player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
                // One tick runs with the player inside the vault before the optional kick and the
                // stop.
                host.tick();
                if (args[0].endsWith("finished")) {
                    // A kick with true is what the finished-runs test expects to leave one
                    // finished run in the history.
                    host.run("/the_vault vault kick HostPlayer true");
                }
            }
            System.out.println("in " + player.f_19853_.m_46472_().m_135782_() + " at " + player.m_20185_() + " " + player.m_20186_() + " "
                    + player.m_20189_() + " holding " + player.m_150109_().m_8020_(0)
                    + " finished runs " + VaultSnapshots.getNewestFinished(Set.copyOf(VaultSnapshots.getStoredVaultIds()), 5).size()
                    + (FMLEnvironment.dist == Dist.CLIENT ? " client in " + Minecraft.m_91087_().f_91073_.m_46472_().m_135782_() : ""));
            // Stopping comes last, after the line is printed, because it is what saves the player
            // for the next start.
            host.stop();
        }
    }
}

/*
 * Starts the host's MixinLauncher twice as child JVMs in one temporary folder, feeding each a
 * batch of commands on standard input. The second start's output must show the team and greed
 * reputation the first start set.
 */
package selnenor.vault.host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Two starts on one game folder, as the README's start runs them: what the first changed, the second reads back. */
class RestartTest {

    static String start(Path gameDir, String commands) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dforge.gameDir=run", "-cp", System.getProperty("java.class.path"), "net.minecraftforge.host.MixinLauncher")
                .directory(gameDir.toFile()).redirectErrorStream(true).start();
        // Closing standard input after the commands marks their end; the test then waits for the
        // launcher to finish.
        process.getOutputStream().write(commands.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    @Test
    void teamAndReputationSurviveARestart(@TempDir Path gameDir) throws Exception {
        // Both commands write state: a team named Keepers and a reputation of 40 for HostPlayer.
        start(gameDir, "/the_vault team create Keepers\n/the_vault greed set_reputation HostPlayer 40\n");
        // The second start only reads, so anything it reports must have been saved by the first.
        String output = start(gameDir, "/the_vault team list\n/the_vault greed info HostPlayer\n");
        assertTrue(output.contains("Keepers") && output.contains("Reputation: 40"), output);
    }
}

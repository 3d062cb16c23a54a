/*
 * Edits the pvp_damage config file on disk, runs the reload command and reads the loaded
 * damageReduction. A valid edit is picked up, while a truncated file is named in INVALID_CONFIGS,
 * the value falls back to 0.65 and the file is left as written. The original text is written back
 * and reloaded in finally so later tests see the usual config.
 */
package selnenor.vault.command;

import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.init.ModConfigs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /the_vault client reloadcfg: config files edited on disk are read again; a broken one falls back to defaults. */
class ConfigReloadTest {

    @Test
    void editedFilesAreReadAgainAndBrokenOnesFallBackToDefaults() throws Exception {
        TestHost.get();
        Path file = ModConfigs.PVP_DAMAGE.getConfigFile().toPath();
        String original = Files.readString(file, StandardCharsets.UTF_8);
        try {
            // Only the first damageReduction number is replaced by 0.25; if the pattern did not
            // match, the file would be written unchanged and the value check below would fail.
            Files.writeString(file, original.replaceFirst("\"damageReduction\": [0-9.]+", "\"damageReduction\": 0.25"), StandardCharsets.UTF_8);
            String out = TestHost.run("/the_vault client reloadcfg");
            assertTrue(out.contains("Configs reloaded"), out);
            assertEquals(0.25F, ModConfigs.PVP_DAMAGE.damageReduction);

            // A file cut off after the key is not valid JSON, so this reload must fail to parse
            // it.
            Files.writeString(file, "{ \"damageReduction\": ", StandardCharsets.UTF_8);
            String broken = TestHost.run("/the_vault client reloadcfg");
            assertTrue(broken.contains("Configs reloaded, with errors!"), broken);
            assertTrue(ModConfigs.INVALID_CONFIGS.stream().anyMatch(line -> line.startsWith("pvp_damage.json")), ModConfigs.INVALID_CONFIGS.toString());
            // The value the loaded config falls back to once its file cannot be parsed.
            assertEquals(0.65F, ModConfigs.PVP_DAMAGE.damageReduction);
            // The broken file is left for its owner to mend.
            assertEquals("{ \"damageReduction\": ", Files.readString(file, StandardCharsets.UTF_8));
        } finally {
            // Runs even after a failed assertion, and the reload that follows brings the loaded
            // values back in line with the restored file.
            Files.writeString(file, original, StandardCharsets.UTF_8);
            TestHost.run("/the_vault client reloadcfg");
        }
    }
}

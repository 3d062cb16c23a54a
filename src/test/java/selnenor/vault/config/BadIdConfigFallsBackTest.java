/*
 * Writes a necklace config whose models list holds an id with a space and a '!' in it, then reads
 * it through a fresh VaultNecklaceConfig. The test checks that the config serves the default
 * necklace model and leaves a vault_necklace.json line in Config.INVALID_CONFIGS. The file's
 * previous text is saved first and written back afterwards, or the file is deleted if none
 * existed.
 */
package selnenor.vault.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import selnenor.vault.TestHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;

class BadIdConfigFallsBackTest {

    /** A config file holding an id with illegal characters is read as the defaults instead of stopping the load. */
    @Test
    void illegalIdFallsBackToTheDefaults() throws Exception {
        TestHost.get();
        Path file = new VaultNecklaceConfig().getConfigFile().toPath();
        String original = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{ \"models\": [\"Bad Id!\"] }", StandardCharsets.UTF_8);
            VaultNecklaceConfig config = new VaultNecklaceConfig().readConfig();
            // Taken out of Config.CONFIGS so this throwaway instance is not left in the shared
            // list.
            Config.CONFIGS.remove(config);
            assertEquals(new ResourceLocation("the_vault", "gear/necklace/default"), config.getRandomModel(new Random(1)));
            assertTrue(Config.INVALID_CONFIGS.stream().anyMatch(line -> line.startsWith("vault_necklace.json")), Config.INVALID_CONFIGS.toString());
        } finally {
            if (original != null) {
                Files.writeString(file, original, StandardCharsets.UTF_8);
            } else {
                Files.deleteIfExists(file);
            }
        }
    }
}

/*
 * Writes a palette JSON that names the old spawner block under the gen root, runs the
 * convert_palettes command, and reads the converted copy. The copy lands in a sibling
 * converted_spawner_palettes folder that repeats the test_spawners subfolder. The checks are that
 * the old id is gone, the target is rewritten, the powered variant maps to a champion spawner and
 * the source text is unchanged.
 */
package selnenor.vault.command;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.VaultGenLoader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 13 (cmd-net-world): /the_vault spawners convert_palettes writes the upgraded copy of a gen palette that
 * still names the old spawner block, mirroring its folder, and leaves the source as it was.
 */
class SpawnersCommandTest {

    @Test
    void aLegacySpawnerPaletteIsWrittenConvertedAndTheSourceKept() throws Exception {
        TestHost.get();
        Path source = VaultGenLoader.getRoot().resolve("test_spawners").resolve("legacy.json");
        // The output keeps the source's relative folder and file name, only under a sibling root,
        // so each side can be removed as a folder.
        Path output = VaultGenLoader.getRoot().resolveSibling("converted_spawner_palettes").resolve("test_spawners").resolve("legacy.json");
        String json = "{\"target\":\"ispawner:spawner\",\"output\":{\"ispawner:spawner[powered=true]\":1}}";
        Files.createDirectories(source.getParent());
        Files.writeString(source, json, StandardCharsets.UTF_8);

        try {
            String out = TestHost.run("/the_vault spawners convert_palettes");
            assertTrue(out.contains("converted"), out);

            String converted = Files.readString(output, StandardCharsets.UTF_8);
            assertFalse(converted.contains("ispawner:spawner"), converted);
            // The expected text has a space after the colon, so the converted copy is written in a
            // spaced layout, not in the compact layout of the source.
            assertTrue(converted.contains("\"target\": \"the_vault:vault_spawner\""), converted);
            // A powered old spawner becomes a champion spawner.
            assertTrue(converted.contains("the_vault:vault_spawner{champion_spawner:1b}"), converted);
            assertEquals(json, Files.readString(source, StandardCharsets.UTF_8));
        } finally {
            FileUtils.deleteDirectory(source.getParent().toFile());
            // output.getParent().getParent() is the converted_spawner_palettes root, so the whole
            // output tree is removed, not just test_spawners.
            FileUtils.deleteDirectory(output.getParent().getParent().toFile());
        }
    }
}

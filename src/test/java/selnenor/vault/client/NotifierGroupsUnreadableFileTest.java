/*
 * Writes a cut-off groups JSON into the client's vault-settings folder and loads
 * NotifierGroupManager from it. It then creates and deletes a group so a save happens, and checks
 * that the .bak file holds the cut-off text exactly. The finally block writes back the earlier
 * file or removes the test's file, deletes the backup, and reloads the manager so later tests see
 * the restored state. It removes the folder only if this test created it.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.pickupnotifier.NotifierGroupManager;
import selnenor.vault.client.gui.overlay.pickupnotifier.data.NotifierGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A pickup notifier groups file that cannot be read is kept next to it before the next save writes over it. */
class NotifierGroupsUnreadableFileTest {

    @Test
    void aTruncatedGroupsFileIsKeptWhenANewGroupIsSaved() throws IOException {
        TestHost.get();
        // The vault-settings folder under the directory the client instance reports.
        Path settings = Minecraft.m_91087_().f_91069_.toPath().resolve("vault-settings");
        boolean settingsThere = Files.exists(settings);
        Path file = settings.resolve("pickup_notifier_groups.json");
        Path backup = settings.resolve("pickup_notifier_groups.json.bak");
        // Null means no file existed, so cleanup deletes the test's file instead of writing one
        // back.
        String before = Files.exists(file) ? Files.readString(file) : null;
        // The JSON stops partway through the second group's object, so it cannot be parsed.
        String truncated = "{\"version\":1,\"groups\":[{\"id\":\"a\",\"name\":\"Gems\",\"items\":[\"the_vault:gem\"]},{\"id\":";
        try {
            Files.createDirectories(settings);
            Files.writeString(file, truncated);
            NotifierGroupManager groups = NotifierGroupManager.getInstance();
            groups.load();
            // Creating and then deleting leaves the group list as it was, but runs at least one
            // save, and the save is when the unreadable file is kept.
            NotifierGroup made = groups.createGroup("Ores");
            groups.deleteGroup(made.getId());
            assertEquals(truncated, Files.readString(backup));
        } finally {
            if (before != null) {
                Files.writeString(file, before);
            } else {
                Files.deleteIfExists(file);
            }
            Files.deleteIfExists(backup);
            NotifierGroupManager.getInstance().load();
            if (!settingsThere) {
                try (var paths = Files.walk(settings)) {
                    // Reverse order deletes files before the folders that hold them.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
    }
}

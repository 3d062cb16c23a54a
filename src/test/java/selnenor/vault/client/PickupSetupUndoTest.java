/*
 * Uses the PickupCategories singleton to export a setup that counts only gem, then widens the
 * setup to gem and ore with totals of 5 and 7. It imports the export and runs the Runnable that
 * importSetup returns. The checks show that the import drops the ore total and that undo brings
 * both totals back. The finally block restores the counted items and totals from a snapshot taken
 * first and saves them. If the test created vault-settings, it also registers a shutdown hook to
 * delete the folder.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupCategories;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Undoing an imported pickup setup brings back the counted items it dropped, with their totals. */
class PickupSetupUndoTest {

    private static final ResourceLocation GEM = new ResourceLocation("the_vault", "gem");
    private static final ResourceLocation ORE = new ResourceLocation("the_vault", "ore");

    @Test
    void undoingAnImportBringsBackTheDroppedCounts() {
        TestHost.get();
        Path settings = Path.of("vault-settings");
        boolean settingsThere = Files.exists(settings);
        PickupCategories categories = PickupCategories.get();
        // Copy of the counters at the start: its keys are the counted items to restore and its
        // values are their totals.
        Map<ResourceLocation, Long> before = new LinkedHashMap<>(categories.counters());
        try {
            categories.setCountedItems(List.of(GEM));
            // Exported while only gem is counted, so importing it later drops ore.
            String onlyGem = categories.exportSetup();
            categories.setCountedItems(List.of(GEM, ORE));
            categories.count(GEM, 5);
            categories.count(ORE, 7);

            Runnable undo = categories.importSetup(onlyGem);
            // Gem keeps its total of 5 through the import; only ore is gone.
            assertEquals(Map.of(GEM, 5L), categories.counters());
            undo.run();
            assertEquals(Map.of(GEM, 5L, ORE, 7L), categories.counters());
        } finally {
            // Empties the counted list first, so the restore below starts from no items before the
            // old ones and their totals are set back.
            categories.setCountedItems(List.of());
            categories.setCountedItems(before.keySet());
            // Each saved total is counted back onto its item.
            before.forEach((item, total) -> categories.count(item, total.intValue()));
            PickupCategories.saveIfChanged();
            if (!settingsThere) {
                // The folder is removed when the JVM exits, after the save above has written into
                // it.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try (var paths = Files.walk(settings)) {
                        paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                    } catch (IOException ignored) {
                        // nothing to remove
                    }
                }));
            }
        }
    }
}

/*
 * Places a living chest in its STORAGE state, opens it and toggles slot filters while it holds
 * nothing. The captured output must contain the request in plain words.
 */
package selnenor.vault.block;

import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A message the mod names by its key reaches the player in words. */
class MessageWordsTest {

    @Test
    void slotFiltersOfAnEmptyChestAskForItemsInWords() {
        BlockTestKit kit = new BlockTestKit();
        try {
            BlockPos pos = kit.place(ModBlocks.LIVING_CHEST.m_49966_().m_61124_(VaultChestBlock.STORAGE, true));
            kit.use(pos);
            VaultStorageChestContainer menu = (VaultStorageChestContainer) kit.player().f_36096_;
            // captured expects a value back, so the lambda returns null.
            kit.captured(() -> {
                menu.toggleSlotFilters(kit.player());
                return null;
            });
            assertTrue(kit.output().contains("Put items in the chest's slots"), kit.output());
        } finally {
            kit.clear();
        }
    }
}

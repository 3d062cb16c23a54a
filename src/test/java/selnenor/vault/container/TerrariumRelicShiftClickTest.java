/*
 * Builds a terrarium holding one level-2 companion with a relic set at index 0, and opens a
 * CompanionTerrariumContainer on it directly. It then shift-clicks menu slot 0 and checks that the
 * slot, the companion's relic entry and the player's relic count all show the relic moved into the
 * inventory.
 */
package selnenor.vault.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionRelicItem;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

class TerrariumRelicShiftClickTest {

    /** Shift-clicking a companion's relic in its terrarium tab takes the relic off into the inventory. */
    @Test
    void shiftClickTakesTheRelicOff() {
        BlockTestKit kit = new BlockTestKit();
        // The try block makes kit.clear run even when an assertion fails.
        try {
            BlockPos pos = kit.place(ModBlocks.COMPANION_TERRARIUM);
            CompanionTerrariumTileEntity tile = (CompanionTerrariumTileEntity) kit.tile(pos);
            ItemStack companion = new ItemStack(ModItems.COMPANION);
            CompanionItem.setCompanionLevel(companion, 2);
            CompanionItem.setRelic(companion, 0, 1, new ResourceLocation("the_vault", "relic_test"));
            tile.setCompanion(0, companion);
            // This relic stack is built only to learn its item for counting and is never inserted
            // anywhere.
            ItemStack relic = CompanionRelicItem.create(new ResourceLocation("the_vault", "relic_test"), 1);
            // The menu is constructed directly, with the arguments as they stand, instead of by
            // using the block.
            CompanionTerrariumContainer menu = new CompanionTerrariumContainer(1, kit.level(), pos, kit.player().m_150109_(), 1);
            // The count before the click lets the check tolerate relics the player already holds.
            int before = kit.count(relic.m_41720_());

            menu.m_150399_(0, 0, ClickType.QUICK_MOVE, kit.player());

            assertTrue(menu.m_38853_(0).m_7993_().m_41619_());
            assertTrue(CompanionItem.getRelic(tile.getCompanion(0), 0).isEmpty());
            assertEquals(before + 1, kit.count(relic.m_41720_()));
        } finally {
            kit.clear();
        }
    }
}

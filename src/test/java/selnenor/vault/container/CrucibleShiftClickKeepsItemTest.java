/*
 * Places a void crucible and opens its blacklist menu with one entry already listed, after putting
 * a stack of 16 into inventory slot 9. It then quick-moves a menu slot and requires the player's
 * count of that item to be unchanged and the blacklist to still hold exactly one entry. The stack
 * must neither be lost nor become a second entry.
 */
package selnenor.vault.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class CrucibleShiftClickKeepsItemTest {

    /** Shift-clicking a stack the blacklist already holds moves it between the player's rows and keeps it. */
    @Test
    void shiftClickingAListedBlockKeepsTheStack() {
        BlockTestKit kit = new BlockTestKit();
        try {
            BlockPos pos = kit.place(ModBlocks.VOID_CRUCIBLE);
            kit.player().m_150109_().m_6836_(9, new ItemStack(Items.f_41837_, 16));
            // Copied into an ArrayList because a List.of list cannot be changed, and the menu is
            // handed this list.
            List<ResourceLocation> listed = new ArrayList<>(List.of(new ResourceLocation("minecraft", "cobblestone")));
            VoidCrucibleContainer.Blacklist menu = new VoidCrucibleContainer.Blacklist(1, kit.player().m_150109_(), pos, listed);
            int before = kit.count(Items.f_41837_);

            // QUICK_MOVE is the shift-click, and the count read just before it is the baseline for
            // the first assertion.
            menu.m_150399_(54, 0, ClickType.QUICK_MOVE, kit.player());

            assertEquals(before, kit.count(Items.f_41837_));
            assertEquals(1, menu.getBlacklistSize());
        } finally {
            kit.clear();
        }
    }
}

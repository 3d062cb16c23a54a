/*
 * Opens a transmog table, writes a diamond straight into its inventory's output slot and closes
 * the player's menu. The output slot must then be empty, which shows that closing the menu clears
 * that slot on the table's own inventory.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.TransmogTableTileEntity;
import selnenor.vault.container.TransmogTableContainer;
import selnenor.vault.container.inventory.TransmogTableInventory;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/** Job 13: closing the transmog table's menu runs the menu's close step, so no restyled copy stays on the table. */
class MenuCloseTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void closingTheTransmogMenuDropsTheUntakenOutput() {
        BlockPos pos = kit.place(ModBlocks.TRANSMOG_TABLE);
        kit.use(pos);
        assertInstanceOf(TransmogTableContainer.class, kit.player().f_36096_);
        TransmogTableInventory table = ((TransmogTableTileEntity) kit.tile(pos)).getInternalInventory();
        // The item goes into the block entity's inventory directly, not through the menu, so only
        // the close step can remove it.
        table.m_6836_(table.outputSlotIndex(), new ItemStack(Items.f_42415_));

        kit.player().m_6915_();

        assertTrue(table.m_8020_(table.outputSlotIndex()).m_41619_());
    }
}

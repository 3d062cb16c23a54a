/*
 * Drives the recycler through its menu and ticks. openWithInput opens the menu, puts the given
 * stack in player inventory slot 9, and shift-clicks it into the recycler. A jewel that carries
 * its gear data turns into one or two scrap in the first output slot on exactly the
 * RECYCLE_TICKS-th tick. A second jewel put in while that scrap lies uncollected is still in the
 * input after two more cycles. Diamonds are refused: a shift-click leaves all 128 with the player,
 * and every output slot stays empty.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.VaultRecyclerTileEntity;
import selnenor.vault.container.VaultRecyclerContainer;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 11: an item shift-clicked into the recycler's input is recycled after its working time into scrap; outputs left
 * uncollected hold the next item back.
 */
class VaultRecyclerTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    private VaultRecyclerTileEntity openWithInput(BlockPos pos, ItemStack input) {
        kit.use(pos);
        VaultRecyclerContainer menu = (VaultRecyclerContainer) kit.player().f_36096_;
        kit.player().m_150109_().m_6836_(9, input);
        // The menu lists the recycler's slots first, so the index equal to its slot count is the
        // first player slot, and that slot holds inventory slot 9, where the input was placed.
        int playerFirstSlot = ((VaultRecyclerTileEntity) kit.tile(pos)).getInventory().m_6643_();
        menu.m_150399_(playerFirstSlot, 0, ClickType.QUICK_MOVE, kit.player());
        return (VaultRecyclerTileEntity) kit.tile(pos);
    }

    private void tickTimes(BlockPos pos, int times) {
        for (int i = 0; i < times; i++) {
            kit.tick(pos);
        }
    }

    @Test
    void inputIsRecycledIntoScrapAfterItsWorkingTime() {
        BlockPos pos = kit.place(ModBlocks.VAULT_RECYCLER);
        ItemStack jewel = new ItemStack(ModItems.JEWEL);
        VaultGearData.read(jewel).write(jewel); // a jewel as it drops, carrying its gear data
        VaultRecyclerTileEntity recycler = openWithInput(pos, jewel.m_41777_());
        // No jewel is left with the player, so the shift-click moved it into the recycler.
        assertEquals(0, kit.count(ModItems.JEWEL));

        // One tick short of a cycle the output is still empty, and the next tick must produce
        // scrap; the result appears on tick RECYCLE_TICKS and not earlier.
        tickTimes(pos, VaultRecyclerTileEntity.RECYCLE_TICKS - 1);
        assertTrue(recycler.getInventory().m_8020_(VaultRecyclerTileEntity.FIRST_OUTPUT_SLOT).m_41619_());
        kit.tick(pos);

        ItemStack scrap = recycler.getInventory().m_8020_(VaultRecyclerTileEntity.FIRST_OUTPUT_SLOT);
        assertTrue(scrap.m_150930_(ModItems.VAULT_SCRAP), scrap.toString());
        // The scrap count is rolled, from 1 to 2 inclusive.
        assertTrue(scrap.m_41613_() >= 1 && scrap.m_41613_() <= 2, scrap.toString());
        assertTrue(recycler.getInventory().m_8020_(VaultRecyclerTileEntity.INPUT_SLOT).m_41619_());

        // Puts the input straight into the slot, past the menu, while the first scrap still sits
        // in the output.
        recycler.getInventory().m_6836_(VaultRecyclerTileEntity.INPUT_SLOT, jewel.m_41777_());
        // Two full cycles would be enough to recycle the jewel if the output did not hold it back.
        tickTimes(pos, 2 * VaultRecyclerTileEntity.RECYCLE_TICKS);
        assertEquals(1, recycler.getInventory().m_8020_(VaultRecyclerTileEntity.INPUT_SLOT).m_41613_(),
                "uncollected output holds the next item back");
    }

    @Test
    void outputSlotsTakeNothingFromThePlayer() {
        BlockPos pos = kit.place(ModBlocks.VAULT_RECYCLER);
        VaultRecyclerTileEntity recycler = openWithInput(pos, new ItemStack(Items.f_42415_, 64));
        // A second stack of 64 diamonds goes into inventory slot 10, which is one menu index past
        // the first player slot.
        kit.player().m_150109_().m_6836_(10, new ItemStack(Items.f_42415_, 64));
        VaultRecyclerContainer menu = (VaultRecyclerContainer) kit.player().f_36096_;
        // Shift-clicks the slot holding the slot-10 diamonds, after the first 64 were already
        // refused by openWithInput.
        menu.m_150399_(recycler.getInventory().m_6643_() + 1, 0, ClickType.QUICK_MOVE, kit.player());
        assertEquals(128, kit.count(Items.f_42415_)); // diamonds are no recyclable: neither input nor outputs take them
        // The output slots run from FIRST_OUTPUT_SLOT up to the container's size.
        for (int slot = VaultRecyclerTileEntity.FIRST_OUTPUT_SLOT; slot < recycler.getInventory().m_6643_(); slot++) {
            assertTrue(recycler.getInventory().m_8020_(slot).m_41619_());
        }
    }
}

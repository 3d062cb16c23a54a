/*
 * Places a royale crate, adds 100 diamonds to its block entity's item list as one oversized stack,
 * and steps the crate through OPEN_STATE by clicking it. A plain click must leave it at DECOR, and
 * each sneak-click moves it on. Diamonds appear only at the second sneak-click. droppedDiamonds
 * sums the diamond stacks that the kit reports at the position.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.RoyaleCrateBlock.ItemCategory;
import selnenor.vault.block.entity.RoyaleCrateBlockEntity;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 31: each sneak-click on a royale crate drops the next item category in normal stack sizes, and the crate is gone
 * after the last one; a plain click does nothing.
 */
class RoyaleCrateTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.player().m_20260_(false);
        kit.clear();
    }

    private int droppedDiamonds(BlockPos pos) {
        return kit.drops(pos).stream().filter(s -> s.m_150930_(Items.f_42415_)).mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void sneakClicksOpenCategoryAfterCategoryThenTheCrateIsGone() {
        BlockPos pos = kit.place(ModBlocks.ROYALE_CRATE_BLOCK);
        RoyaleCrateBlockEntity crate = (RoyaleCrateBlockEntity) kit.tile(pos);
        crate.getItems().add(new OverSizedItemStack(new ItemStack(Items.f_42415_), 100));

        kit.use(pos);
        assertEquals(ItemCategory.DECOR, kit.level().m_8055_(pos).m_61143_(RoyaleCrateBlock.OPEN_STATE));

        kit.player().m_20260_(true);
        kit.use(pos);
        assertEquals(ItemCategory.LOOT_EXCEPT_GEMS, kit.level().m_8055_(pos).m_61143_(RoyaleCrateBlock.OPEN_STATE));
        assertEquals(0, droppedDiamonds(pos));
        kit.use(pos);
        assertEquals(100, droppedDiamonds(pos));
        // The 100 diamonds come out as stacks of at most 64, such as 64 and 36, not as one
        // oversized stack.
        assertTrue(kit.drops(pos).stream().allMatch(s -> s.m_41613_() <= 64));

        // Three more sneak-clicks pass the remaining categories; after them the block is gone and
        // no extra diamonds have appeared.
        for (int i = 0; i < 3; i++) {
            kit.use(pos);
        }
        assertTrue(kit.level().m_8055_(pos).m_60795_());
        assertEquals(100, droppedDiamonds(pos));
    }
}

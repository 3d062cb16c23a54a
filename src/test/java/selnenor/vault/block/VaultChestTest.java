/*
 * Places a vault chest and puts five diamonds in its slot 0 directly through its Container view,
 * then opens it by using the block. The menu that opens must show those diamonds in its own slot
 * 0. A quick-move click on that slot must move all five into the player's inventory and leave the
 * chest slot empty.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/** Job 28: a placed vault chest opens like a chest, and what it holds can be taken out. */
class VaultChestTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void placedChestOpensAndItsItemIsTaken() {
        BlockPos pos = kit.place(ModBlocks.WOODEN_CHEST_PLACEABLE);
        Container chest = (Container) kit.tile(pos);
        chest.m_6836_(0, new ItemStack(Items.f_42415_, 5));

        kit.use(pos);
        AbstractContainerMenu menu = kit.player().f_36096_;
        // The open menu differing from f_36095_ is how the test tells that the chest opened.
        assertNotSame(kit.player().f_36095_, menu, "the chest did not open");
        assertTrue(menu.m_38853_(0).m_7993_().m_150930_(Items.f_42415_));

        // One quick-move click moves the whole stack to the player's side of the menu.
        menu.m_150399_(0, 0, ClickType.QUICK_MOVE, kit.player());
        assertEquals(5, kit.count(Items.f_42415_));
        // The chest itself must be empty afterwards, not just the menu's view of it.
        assertTrue(chest.m_8020_(0).m_41619_());
    }
}

/*
 * Uses a BlockTestKit to place a companion home and act as its player. A companion owned by a
 * random other id is refused, while one owned by the kit's player moves into the home and leaves
 * the hand. An empty-hand use then opens the occupied home's menu, so the steps must run in this
 * order.
 */
package selnenor.vault.core;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.CompanionHomeTileEntity;
import selnenor.vault.container.CompanionHomeContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionItem;

import static org.junit.jupiter.api.Assertions.*;

/** An owner puts their companion into an empty home by using it with the companion in hand. */
class CompanionHomeTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        // Clears what the kit set up after each test.
        kit.clear();
    }

    @Test
    void anOwnerHousesTheirCompanionAndAFullHomeOpens() {
        BlockPos pos = kit.place(ModBlocks.COMPANION_HOME);
        CompanionHomeTileEntity home = (CompanionHomeTileEntity) kit.tile(pos);
        ItemStack stray = new ItemStack(ModItems.COMPANION);
        // A random UUID will not match the kit player's id, so this companion counts as someone
        // else's.
        CompanionItem.setOwner(stray, java.util.UUID.randomUUID());
        kit.hold(stray);
        kit.use(pos);
        assertTrue(home.getCompanion().m_41619_(), "someone else's companion stays in hand");
        kit.player().m_6915_();

        ItemStack companion = new ItemStack(ModItems.COMPANION);
        CompanionItem.setOwner(companion, kit.player().m_142081_());
        kit.hold(companion);
        // Only the owned companion's use must return SUCCESS; the refused use's result is not
        // checked.
        assertEquals(InteractionResult.SUCCESS, kit.use(pos));
        assertTrue(home.getCompanion().m_41720_() instanceof CompanionItem);
        assertTrue(kit.held().m_41619_(), "the companion left the hand");

        // With an empty hand there is nothing to house, so the use on the full home is expected to
        // open its menu.
        kit.hold(ItemStack.f_41583_);
        kit.use(pos);
        assertInstanceOf(CompanionHomeContainer.class, kit.player().f_36096_, "a housed home opens its menu");
    }
}

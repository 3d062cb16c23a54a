/*
 * Puts a companion egg with no time left into a placed incubator by using the block while holding
 * the egg. The kit then advances the incubator one tick. Slot 0 of the incubator's inventory must
 * then hold a companion item with a temporal modifier.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.CompanionIncubatorTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionEggItem;
import selnenor.vault.item.CompanionItem;

import static org.junit.jupiter.api.Assertions.*;

/** Companion job 5: an egg put into the incubator hatches into a companion carrying a temporal modifier. */
class CompanionHatchTest {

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
    void eggHatchesIntoACompanionWithATemporalModifier() {
        BlockPos pos = kit.place(ModBlocks.COMPANION_INCUBATOR);
        ItemStack egg = new ItemStack(ModItems.COMPANION_EGG);
        // Zero remaining time lets the single tick below finish the hatch instead of waiting out a
        // timer.
        CompanionEggItem.setRemainingTime(egg, 0);
        kit.hold(egg);
        kit.use(pos);

        kit.tick(pos);

        // Slot 0 is where the hatched item is expected; the item's text is shown if the check
        // fails.
        ItemStack hatched = ((CompanionIncubatorTileEntity) kit.tile(pos)).getInventory().m_8020_(0);
        assertTrue(hatched.m_150930_(ModItems.COMPANION), hatched.toString());
        assertTrue(CompanionItem.getTemporalModifier(hatched).isPresent());
    }
}

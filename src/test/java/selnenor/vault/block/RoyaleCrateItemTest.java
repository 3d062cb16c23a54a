package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 31: the crate item a royale runner carries (the royale_crate_block item, filled as they pick items up) keeps its
 * loot once placed while its categories are opened one sneak-click after another.
 */
class RoyaleCrateItemTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.player().m_20260_(false);
        kit.clear();
    }

    @Test
    void placedRunnerCrateKeepsItsLootAcrossOpens() {
        ItemStack crate = new ItemStack(ModBlocks.ROYALE_CRATE_BLOCK);
        assertTrue(RoyaleCrateBlock.addItem(crate, new ItemStack(Items.f_42415_, 5)));
        BlockPos pos = kit.placeFrom(crate);

        kit.player().m_20260_(true);
        kit.use(pos);
        kit.use(pos);

        int diamonds = kit.drops(pos).stream().filter(s -> s.m_150930_(Items.f_42415_)).mapToInt(ItemStack::m_41613_).sum();
        assertEquals(5, diamonds);
    }
}

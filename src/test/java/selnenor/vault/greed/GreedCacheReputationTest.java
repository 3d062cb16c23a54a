/*
 * Places a greed cache built with a reputation amount of 17 and one loot stack, then opens it
 * empty-handed. The test checks that the player's greed reputation rose by exactly 17 and that the
 * position yields drops; tearDown writes the recorded reputation back.
 */
package selnenor.vault.greed;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Greed rush cash-out: a greed cache placed and opened pays the greed reputation its item carries, once. */
class GreedCacheReputationTest {

    private final BlockTestKit kit = new BlockTestKit();
    private int before;

    @AfterEach
    void tearDown() {
        PlayerGreedTreeData.get(kit.level()).setGreedReputation(kit.player(), before);
        kit.clear();
    }

    @Test
    void openingAGreedCachePaysItsReputation() {
        PlayerGreedTreeData data = PlayerGreedTreeData.get(kit.level());
        // before is a field so that tearDown can restore it even when an assertion fails.
        before = data.getGreedReputation(kit.player());
        ItemStack cache = VaultCrateBlock.getGreedCacheWithLoot(3, false, 17, List.of(new ItemStack(Items.f_42415_)));

        BlockPos pos = kit.placeFrom(cache);
        kit.hold(ItemStack.f_41583_);
        kit.use(pos);

        assertEquals(before + 17, data.getGreedReputation(kit.player()));
        assertFalse(kit.drops(pos).isEmpty());
    }
}

/*
 * Places coin piles with a chosen SIZE through the kit and drives them two ways. breakAsPlayer
 * calls the block's own player-destroy hook directly. The placement test asks the block for the
 * state it would take when a coin pile item is placed onto an existing pile.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/** Job 29: breaking a coin pile takes off one layer at a time and the last removes it; placing onto one adds a layer. */
class CoinPileTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    /**
     * Reads the current state on each call, so the second break acts on the shrunk pile; passes
     * true and the position's fluid state as the hook's arguments.
     */
    private void breakAsPlayer(BlockPos pos) {
        BlockState state = kit.level().m_8055_(pos);
        state.m_60734_().onDestroyedByPlayer(state, kit.level(), pos, kit.player(), true, kit.level().m_6425_(pos));
    }

    @Test
    void eachBreakRemovesOneLayer() {
        // Starting at SIZE 2, the first break should leave 1 and the second should empty the
        // position.
        BlockPos pos = kit.place(ModBlocks.COIN_PILE.m_49966_().m_61124_(CoinPileBlock.SIZE, 2));
        breakAsPlayer(pos);
        assertEquals(1, kit.level().m_8055_(pos).m_61143_(CoinPileBlock.SIZE));
        breakAsPlayer(pos);
        assertTrue(kit.level().m_8055_(pos).m_60795_());
    }

    @Test
    void placingOntoAPileAddsALayerUpToSeven() {
        BlockPos pos = kit.place(ModBlocks.COIN_PILE.m_49966_().m_61124_(CoinPileBlock.SIZE, 6));
        // The hit is on the pile's up face and marked as inside the block.
        BlockHitResult onPile = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, true);
        BlockPlaceContext context = new BlockPlaceContext(kit.player(), InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.COIN_PILE), onPile);
        // m_5573_ is only asked for a state here and nothing is placed until the next line; a pile
        // of 6 becomes 7.
        BlockState grown = ModBlocks.COIN_PILE.m_5573_(context);
        assertEquals(7, grown.m_61143_(CoinPileBlock.SIZE));
        kit.level().m_7731_(pos, grown, 3);
        // With the pile now at 7, the same context must still give 7, so the layer count stops
        // there.
        assertEquals(7, ModBlocks.COIN_PILE.m_5573_(context).m_61143_(CoinPileBlock.SIZE));
    }
}

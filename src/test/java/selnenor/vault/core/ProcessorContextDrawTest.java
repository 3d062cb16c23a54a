/*
 * Checks that ProcessorContext.getRandom hands out per-position random sources whose two draws on
 * one tile act as independent chances, yet repeat when the same tiles are drawn again. Both tests
 * seed the context with 42 and pass a null vault.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.processor.ProcessorContext;

class ProcessorContextDrawTest {

    @Test
    void twoProcessorsOnOneTileDrawIndependentChances() {
        // With a fixed seed, the count comes out the same on each run as long as the context is
        // deterministic, which the second test checks.
        ProcessorContext context = new ProcessorContext(null, JavaRandom.ofInternal(42L));
        int passedThenFailed = 0;

        for (int x = 0; x < 200; x++) {
            BlockPos pos = new BlockPos(x, 64, 0);
            boolean first = context.getRandom(pos).nextDouble() < 0.5;
            boolean second = context.getRandom(pos).nextDouble() < 0.5;
            // Only the pass-then-fail order is counted. If the second draw replayed the first,
            // first && !second could never hold and the count would stay at 0.
            if (first && !second) {
                passedThenFailed++;
            }
        }

        // Independent halves give about 50 of 200.
        assertTrue(passedThenFailed > 25, "a tile that passed the first chance nearly always passed the second: " + passedThenFailed);
    }

    @Test
    void processingTheSameTilesAgainGivesTheSameRolls() {
        ProcessorContext context = new ProcessorContext(null, JavaRandom.ofInternal(42L));
        // Both lists come from one context with no reset between them, so equal lists mean earlier
        // draws do not change later rolls for the same tiles.
        assertEquals(rollTwice(context), rollTwice(context));
    }

    /**
     * Draws two longs per tile for x from 0 to 19 at y 64, giving 40 values in tile-then-draw
     * order.
     */
    private static List<Long> rollTwice(ProcessorContext context) {
        List<Long> rolls = new ArrayList<>();
        for (int x = 0; x < 20; x++) {
            BlockPos pos = new BlockPos(x, 64, 0);
            rolls.add(context.getRandom(pos).nextLong());
            rolls.add(context.getRandom(pos).nextLong());
        }
        return rolls;
    }
}

/*
 * Checks that expectationOver averages the cap over each roll value instead of capping the roll's
 * mean.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import selnenor.vault.core.world.loot.LootTableOdds;
import selnenor.vault.core.world.roll.IntRoll;

class LootTableOddsCappedDrawsTest {

    @Test
    void rollsAboveTheCapCountOnlyUpToTheCap() {
        // Rolls 0 to 4 capped at 2 draw 0, 1, 2, 2 and 2 times: 1.4 on average, not min(2, 2).
        LootTableOdds.ItemExpectation expectation = LootTableOdds.expectationOver(
                IntRoll.ofUniform(0, 4), 0.0F, 2, new LootTableOdds.PickShare(1.0, 1.0));
        // The 1e-9 tolerance leaves room only for floating-point rounding.
        assertEquals(1.4, expectation.expectedCount(), 1e-9);
    }
}

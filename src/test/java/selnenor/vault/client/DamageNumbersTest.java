/*
 * Sets the floored-damage option and checks the text formatDamage gives for several values; the
 * option is saved before and restored after each test.
 */
package selnenor.vault.client;

import selnenor.vault.client.render.healthbar.DamageParticleSystem;
import selnenor.vault.init.ModOptions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Client job 28: how a damage number reads, following the player's rounding option. */
class DamageNumbersTest {

    private boolean flooredBefore;

    @BeforeEach
    void keep() {
        ClientSide.clientSetup();
        // Kept so restore() can put back the value found at the start.
        flooredBefore = ModOptions.FLOORED_DAMAGE_NUMBERS.getValue();
    }

    @AfterEach
    void restore() {
        ModOptions.FLOORED_DAMAGE_NUMBERS.setValue(flooredBefore);
    }

    @Test
    void damageRoundsToWholeNumbersAndAnyHitShowsAtLeastOne() {
        ModOptions.FLOORED_DAMAGE_NUMBERS.setValue(false);
        // With flooring off, a half goes to the even neighbour: 2.5 gives 2, 3.5 gives 4.
        assertEquals("2", DamageParticleSystem.formatDamage(2.5));
        assertEquals("4", DamageParticleSystem.formatDamage(3.5));
        assertEquals("3", DamageParticleSystem.formatDamage(2.9));
        // Any positive hit shows at least 1 (0.2 gives 1), while exactly 0 shows 0.
        assertEquals("1", DamageParticleSystem.formatDamage(0.2));
        assertEquals("0", DamageParticleSystem.formatDamage(0.0));
        // Thousands are shortened to one decimal: 12,345 gives 12.3k.
        assertEquals("12.3k", DamageParticleSystem.formatDamage(12_345.0));

        ModOptions.FLOORED_DAMAGE_NUMBERS.setValue(true);
        // With flooring on, 2.9 drops to 2, yet 0.7 still shows 1 by the at-least-one rule.
        assertEquals("2", DamageParticleSystem.formatDamage(2.9));
        assertEquals("1", DamageParticleSystem.formatDamage(0.7));
    }
}

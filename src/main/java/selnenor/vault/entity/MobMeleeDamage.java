/*
 * Maps a mob's attack damage to the expected melee hit for each difficulty.
 */
package selnenor.vault.entity;

import net.minecraft.world.Difficulty;

/**
 * Computes the melee damage a mob is expected to deal on each difficulty.
 * 
 */
public final class MobMeleeDamage {

    private static final double EASY_FLAT_BONUS = 1D;

    private static final double HARD_MULTIPLIER = 1.5D;

    private MobMeleeDamage() {}

    /**
     * The expected melee hit for the given attack damage and difficulty.
     */
    public static double expectedMeleeHit(double attackDamage, Difficulty difficulty) {
        return switch (difficulty) {
            case PEACEFUL -> 0D;
            // On EASY the result is half the damage plus 1, but never more than the damage itself:
            // 6 gives 4, while 1 gives min(1.5, 1) = 1.
            case EASY -> Math.min(attackDamage / 2D + EASY_FLAT_BONUS, attackDamage);
            case NORMAL -> attackDamage;
            // On HARD, 6 becomes 9.
            case HARD -> attackDamage * HARD_MULTIPLIER;
        };
    }
}

/*
 * Derives the base damage of a mob's arrow from its attack damage attribute, a flat 1, and 0.11
 * per unit of the difficulty's m_19028_ value. A Power enchantment on the shooter then adds to
 * that. expectedBowShotHit reuses the same base formula, scaled by the arrow speed, so the two
 * stay consistent.
 */
package selnenor.vault.entity;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Sets the base damage of a mob's bow shot from its attack damage, the difficulty
 * and its Power enchantment level.
 *
 */
public final class MobArrowDamage {

    private static final double FLAT_BONUS = 1D;
    private static final double BONUS_PER_DIFFICULTY = 0.11D;

    private static final double POWER_BONUS_PER_LEVEL = 0.5D;

    private static final double SKELETON_ARROW_SPEED = 1.6D;

    private MobArrowDamage() {}

    public static void applyBowShot(Mob shooter, AbstractArrow arrow) {
        double attackDamage = shooter.m_21133_(Attributes.f_22281_);
        // With attack damage 4 and an m_19028_ value of 2, the base is 4 + 1 + 0.22 = 5.22.
        arrow.m_36781_(bowShotBaseDamage(attackDamage, shooter.m_20193_().m_46791_()));

        int power = EnchantmentHelper.m_44836_(Enchantments.f_44988_, shooter);
        if (0 < power) {
            // The Power bonus is (level + 1) × 0.5, so level 1 adds 1.0 and level 3 adds 2.0.
            // Level 0 adds nothing.
            arrow.m_36781_(arrow.m_36789_() + (power + 1) * POWER_BONUS_PER_LEVEL);
        }
    }

    /**
     * The expected hit of a bow shot: the base damage computed here times the
     * skeleton arrow speed, rounded up.
     */
    public static double expectedBowShotHit(double attackDamage, Difficulty difficulty) {
        // Continuing the example, 5.22 × 1.6 = 8.352, which rounds up to 9. This estimate leaves
        // out the Power bonus.
        return Math.ceil(bowShotBaseDamage(attackDamage, difficulty) * SKELETON_ARROW_SPEED);
    }

    private static double bowShotBaseDamage(double attackDamage, Difficulty difficulty) {
        return attackDamage + FLAT_BONUS + difficulty.m_19028_() * BONUS_PER_DIFFICULTY;
    }
}

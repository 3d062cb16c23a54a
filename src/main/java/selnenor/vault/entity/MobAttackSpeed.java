/*
 * Stores a per-entity attack speed multiplier in persistent data and divides attack delays by it.
 * A value at or below 1 clears the key, and reading treats anything at or below 1 as 1, so delays
 * are never lengthened.
 */
package selnenor.vault.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Scales a mob's attack delay by a multiplier stored in its persistent data.
 * Multipliers of 1 or less are not stored.
 *
 */
public final class MobAttackSpeed {

    private static final String KEY = "the_vault:attack_speed_multiplier";

    private MobAttackSpeed() {}

    public static void set(LivingEntity entity, float multiplier) {
        if (multiplier <= 1F) {
            entity.getPersistentData().m_128473_(KEY);
        } else {
            entity.getPersistentData().m_128350_(KEY, multiplier);
        }
    }

    public static float of(LivingEntity entity) {
        float multiplier = entity.getPersistentData().m_128457_(KEY);
        return multiplier > 1F ? multiplier : 1F;
    }

    /**
     * Rounded up, but never below one tick.
     */
    public static int scaleDelay(LivingEntity entity, int ticks) {
        float multiplier = of(entity);
        if (multiplier <= 1F) {
            return ticks;
        }
        // For example, 20 ticks at multiplier 1.5 gives 13.33, rounded up to 14. Both 1 tick at
        // multiplier 3 and 0 ticks are raised to the minimum of 1.
        return Math.max(1, Mth.m_14167_(ticks / multiplier));
    }
}

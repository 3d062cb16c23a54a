package selnenor.vault.util.calc;

import net.minecraft.world.entity.LivingEntity;

/**
 * The upper limits that capped player values are clamped to. Resistance stays below full immunity;
 * a chance is at most certain.
 */
public class AttributeLimitHelper {

    public static final float RESISTANCE_LIMIT = 0.8F;
    public static final float LUCKY_HIT_CHANCE_LIMIT = 1.0F;

    public static float getResistanceLimit(LivingEntity entity) {
        return RESISTANCE_LIMIT;
    }

    public static float getLuckyHitChanceLimit(LivingEntity entity) {
        return LUCKY_HIT_CHANCE_LIMIT;
    }
}

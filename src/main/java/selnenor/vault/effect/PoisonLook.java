/*
 * Treats ModEffects.POISON and ModEffects.CHAMPION_POISONOUS as one group, tested either against
 * an entity's active effects or against a single effect. Both methods list the same two effects,
 * so adding another poison-like effect means updating both.
 */
package selnenor.vault.effect;

import selnenor.vault.init.ModEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

/**
 * Checks for Poison-like effects.
 */
public final class PoisonLook {

    private PoisonLook() {}

    /**
     * Whether the entity has a Poison-like effect active.
     */
    public static boolean looksPoisoned(LivingEntity entity) {
        return entity.m_21023_(ModEffects.POISON) || entity.m_21023_(ModEffects.CHAMPION_POISONOUS);
    }

    /**
     * {@link #looksPoisoned} checks active status effects. This one checks a single effect.
     */
    public static boolean isPoisonLike(MobEffect effect) {
        return effect == ModEffects.POISON || effect == ModEffects.CHAMPION_POISONOUS;
    }
}

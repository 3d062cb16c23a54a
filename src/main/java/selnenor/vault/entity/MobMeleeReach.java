/*
 * Reads a mob's ModAttributes.REACH value and returns it squared, or nothing when the mob has no
 * usable reach.
 */
package selnenor.vault.entity;

import selnenor.vault.init.ModAttributes;

import java.util.OptionalDouble;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Reads a mob's melee reach.
 *
 */
public final class MobMeleeReach {

    private MobMeleeReach() {}

    /**
     * The squared reach of the mob.
     * Empty when the mob has no reach attribute, or it isn't positive.
     */
    public static OptionalDouble squaredOf(LivingEntity mob) {
        AttributeInstance reach = mob.m_21051_(ModAttributes.REACH);
        if (reach == null) {
            return OptionalDouble.empty();
        }
        double reachInBlocks = reach.m_22135_();
        // A reach of 3 gives 9.0. Zero or negative reach is treated as absent rather than squared
        // into a positive number.
        return reachInBlocks > 0D
            ? OptionalDouble.of(reachInBlocks * reachInBlocks)
            : OptionalDouble.empty();
    }
}

/*
 * A generic effect that runs a supplied Pulse at a tick interval that shrinks as the amplifier
 * rises. healWhenHurt, witherDamage and drainFood are ready-made pulses to pass in when instances
 * are constructed.
 */
package selnenor.vault.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PeriodicEffect extends MobEffect {

    private static final float REGENERATION_HEAL = 1;
    private static final float WITHER_DAMAGE = 1;
    private static final float HUNGER_EXHAUSTION_PER_LEVEL = 0.005f;

    /**
     * The interval between pulses at amplifier 0, checked against the remaining duration.
     */
    private final int baseIntervalTicks;
    private final Pulse pulse;

    public PeriodicEffect(
            ResourceLocation id,
            MobEffectCategory category,
            int color,
            int baseIntervalTicks,
            Pulse pulse
    ) {
        super(category, color);
        this.baseIntervalTicks = baseIntervalTicks;
        this.pulse = pulse;
        this.setRegistryName(id);
    }

    // Each amplifier level halves the interval between pulses
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        int intervalTicks = this.baseIntervalTicks >> amplifier;
        // E.g. with base 50, amplifier 1 gives 25 and amplifier 6 shifts down to 0, which pulses
        // every tick instead of dividing by zero.
        return intervalTicks <= 0 || duration % intervalTicks == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        this.pulse.apply(entity, amplifier);
    }

    public static void healWhenHurt(LivingEntity entity, int amplifier) {
        // Heals a fixed 1 per pulse only while m_21223_ is below m_21233_; the amplifier matters
        // only through the interval.
        if (entity.m_21223_() < entity.m_21233_()) {
            entity.m_5634_(REGENERATION_HEAL);
        }
    }

    public static void witherDamage(LivingEntity entity, int amplifier) {
        // Deals a fixed 1 damage per pulse; the amplifier makes pulses more frequent rather than
        // raising the damage.
        entity.m_6469_(DamageSource.f_19320_, WITHER_DAMAGE);
    }

    public static void drainFood(LivingEntity entity, int amplifier) {
        if (entity instanceof Player player) {
            // Exhaustion grows with level, e.g. amplifier 2 adds 0.015 per pulse; entities that
            // are not players are unaffected.
            player.m_36399_(HUNGER_EXHAUSTION_PER_LEVEL * (amplifier + 1));
        }
    }

    @FunctionalInterface
    public interface Pulse {
        void apply(LivingEntity entity, int amplifier);
    }
}

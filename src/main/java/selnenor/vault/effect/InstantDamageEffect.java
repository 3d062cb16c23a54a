/*
 * An instant effect that damages targets by BASE_DAMAGE, doubled per amplifier level, or heals
 * entities passing m_21222_ by BASE_HEAL_FOR_UNDEAD, doubled the same way. The m_19461_ path
 * scales the damage by proximity and credits the source entities.
 */
package selnenor.vault.effect;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.InstantenousMobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class InstantDamageEffect extends InstantenousMobEffect {

    private static final int BASE_DAMAGE = 6;
    private static final int BASE_HEAL_FOR_UNDEAD = 4;

    public InstantDamageEffect(ResourceLocation id, int color) {
        super(MobEffectCategory.HARMFUL, color);
        this.setRegistryName(id);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_21222_()) {
            // The left shift doubles the amount per level: amplifier 0 heals 4 and amplifier 2
            // heals 16, while damage goes 6, 12, 24.
            entity.m_5634_(BASE_HEAL_FOR_UNDEAD << amplifier);
        } else {
            entity.m_6469_(DamageSource.f_19319_, BASE_DAMAGE << amplifier);
        }
    }

    @Override
    public void m_19461_(
            @Nullable Entity source,
            @Nullable Entity indirectSource,
            LivingEntity target,
            int amplifier,
            double proximity
    ) {
        if (target.m_21222_()) {
            // These entities always get the full heal, whatever the proximity.
            this.m_6742_(target, amplifier);
            return;
        }

        // Proximity scales the damage, rounded half up: amplifier 1 at proximity 0.5 gives
        // (int)(0.5*12+0.5) = 6.
        int damage = (int) (proximity * (BASE_DAMAGE << amplifier) + 0.5);
        // Without a source entity the f_19319_ source is used, the same one m_6742_ uses.
        target.m_6469_(
                source == null ? DamageSource.f_19319_ : DamageSource.m_19367_(source, indirectSource),
                damage
        );
    }
}

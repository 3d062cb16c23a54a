package selnenor.vault.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * An effect that stays until it is removed: it is added with the longest duration and hidden
 * particles.
 */
public class InfiniteDurationEffect extends BasicEffect {

    public InfiniteDurationEffect(MobEffectCategory category, int color, ResourceLocation id) {
        super(category, color, id);
    }

    public void addTo(LivingEntity entity, int amplifier) {
        entity.m_7292_(new MobEffectInstance(this, Integer.MAX_VALUE, amplifier, false, false, true));
    }
}

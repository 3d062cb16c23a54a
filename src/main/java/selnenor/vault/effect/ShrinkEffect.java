/*
 * Shrinks a living entity and later returns it to normal size, using the ENTITY_SCALE capability.
 * m_6385_ first removes ModEffects.GROW and then sets a smaller target scale. m_6386_ sets the
 * scale back to 1.0. Both pass a transition of 10 to setScale. When f_46443_ is false, both send
 * the new target to tracking players and to the entity itself. Entities without the capability are
 * left unchanged.
 */
package selnenor.vault.effect;

import selnenor.vault.entity.scale.EntityScaleData;
import selnenor.vault.init.ModCapabilities;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ScaleDataSyncMessage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class ShrinkEffect extends MobEffect {
   private static final double SHRINK_PER_LEVEL = 0.5;

   public ShrinkEffect(MobEffectCategory category, int color, ResourceLocation id) {
      super(category, color);
      this.setRegistryName(id);
   }

   public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
      entity.m_21195_(ModEffects.GROW);
      // Scale is 1 / (1 + 0.5 × (amplifier + 1)). Amplifier 0 gives 1/1.5 ≈ 0.667 and amplifier 1
      // gives 0.5, so for non-negative amplifiers the scale stays above zero.
      final float targetScale = (float) (1.0 / (1.0 + SHRINK_PER_LEVEL * (amplifier + 1)));
      entity.getCapability(ModCapabilities.ENTITY_SCALE).ifPresent(cap -> {
         EntityScaleData data = cap;
         data.setScale(targetScale, 10);
         if (!entity.f_19853_.f_46443_) {
            // The message reads the target and duration back from the capability, so it carries
            // the values setScale stored.
            ModNetwork.sendTrackingAndSelf(
               new ScaleDataSyncMessage(entity, data.getTargetScale(), data.getTransitionDuration()), entity
            );
         }
      });
   }

   public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
      entity.getCapability(ModCapabilities.ENTITY_SCALE).ifPresent(cap -> {
         EntityScaleData data = cap;
         data.setScale(1.0F, 10);
         if (!entity.f_19853_.f_46443_) {
            ModNetwork.sendTrackingAndSelf(new ScaleDataSyncMessage(entity, 1.0F, 10), entity);
         }
      });
   }
}

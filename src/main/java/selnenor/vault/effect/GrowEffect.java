/*
 * Resizes an entity while the effect is active, through its entity-scale capability. Applying the
 * effect removes SHRINK, sets a larger target scale and syncs it. Removing the effect resets the
 * scale to 1.0. Entities without the capability are left untouched.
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

public class GrowEffect extends MobEffect {
	private static final double GROW_PER_LEVEL = 0.5D;
	
	public GrowEffect(MobEffectCategory category, int color, ResourceLocation id) {
		super(category, color);
		this.setRegistryName(id);
	}
	
	@Override
	public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// Clears SHRINK first so the two opposing scale effects are never active together.
		entity.m_21195_(ModEffects.SHRINK);
		// Amplifier 0 gives 1.0 + 0.5 × 1 = 1.5, and amplifier 1 gives 2.0.
		float targetScale = (float) (1.0D + GROW_PER_LEVEL * (amplifier + 1));
		entity.getCapability(ModCapabilities.ENTITY_SCALE).ifPresent(cap -> {
			EntityScaleData data = cap;
			data.setScale(targetScale, 10);
			// Only the server sends the sync, to tracking players and the entity itself.
			if (!entity.f_19853_.f_46443_) {
				ModNetwork.sendTrackingAndSelf(new ScaleDataSyncMessage(entity, data.getTargetScale(), data.getTransitionDuration()), entity);
			}
		});
	}
	
	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		entity.getCapability(ModCapabilities.ENTITY_SCALE).ifPresent(cap -> {
			EntityScaleData data = cap;
			// Resets to 1.0 whatever the amplifier was, with the same transition length of 10.
			data.setScale(1.0F, 10);
			if (!entity.f_19853_.f_46443_) {
				ModNetwork.sendTrackingAndSelf(new ScaleDataSyncMessage(entity, 1.0F, 10), entity);
			}
		});
	}
}

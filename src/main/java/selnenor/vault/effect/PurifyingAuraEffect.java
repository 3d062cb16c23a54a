/*
 * Removes every harmful effect from an entity and then grants a ward. While the ward lasts, the
 * event handler denies any new harmful effect. The ward is this effect itself, which is
 * beneficial, so the cleanse never strips it.
 */
package selnenor.vault.effect;

import selnenor.vault.init.ModEffects;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.PotionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class PurifyingAuraEffect extends MobEffect {
	public PurifyingAuraEffect(ResourceLocation key, int color) {
		super(MobEffectCategory.BENEFICIAL, color);
		this.setRegistryName(key);
	}
	
	public static void cleanseAndWard(LivingEntity entity, int wardTicks) {
		// Effects are collected first and removed afterwards, so the active-effect collection is
		// not changed while it is being iterated.
		Set<MobEffect> effectsToRemove = new HashSet<>();
		
		entity.m_21220_().forEach(effectInstance -> {
			if (effectInstance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
				effectsToRemove.add(effectInstance.m_19544_());
			}
		});
		
		effectsToRemove.forEach(entity::m_21195_);
		
		// The ward is added after the cleanse with amplifier 0, not ambient, no particles, but
		// with an icon shown.
		entity.m_7292_(new MobEffectInstance(ModEffects.PURIFYING_AURA, wardTicks, 0, false, false, true));
	}
	
	@SubscribeEvent
	public static void onPotionApplicable(PotionEvent.PotionApplicableEvent event) {
		// Only harmful effects are denied; beneficial and neutral ones still apply during the
		// ward.
		if (event.getEntityLiving().m_21023_(ModEffects.PURIFYING_AURA) && event.getPotionEffect().m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
			event.setResult(Event.Result.DENY);
		}
	}
}

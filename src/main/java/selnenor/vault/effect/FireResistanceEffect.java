/*
 * Cancels attacks whose source passes m_19384_ when the target holds the mod's FIRE_RESISTANCE
 * effect. It also exposes resistsFire for callers that accept either that effect or
 * MobEffects.f_19607_.
 */
package selnenor.vault.effect;

import selnenor.vault.init.ModEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class FireResistanceEffect extends BasicEffect {

    public FireResistanceEffect(int color, ResourceLocation id) {
        super(MobEffectCategory.BENEFICIAL, color, id);
    }

    /**
     * This check is broader than onAttack, which tests only the mod's effect, so f_19607_ alone
     * satisfies this check but does not cancel attacks here.
     */
    public static boolean resistsFire(LivingEntity entity) {
        return entity.m_21023_(ModEffects.FIRE_RESISTANCE)
                || entity.m_21023_(MobEffects.f_19607_);
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (event.getSource().m_19384_()
                && event.getEntityLiving().m_21023_(ModEffects.FIRE_RESISTANCE)) {
            // Cancelling at the attack stage stops the hit before any damage is applied.
            event.setCanceled(true);
        }
    }
}

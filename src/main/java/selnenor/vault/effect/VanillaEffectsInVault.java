/*
 * Listens for effects being applied and, on the server side in a vault level, denies any effect
 * from the minecraft namespace that is not in the allowed set. The handler runs at HIGHEST
 * priority, so the denial is in place before lower-priority listeners see the event.
 */
package selnenor.vault.effect;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModEffects;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.PotionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Denies vanilla mob effects in Vaults, except for an allowed subset.
 *
 * A denied harmful effect that has an own version is replaced by that own version,
 * keeping the instance's duration, amplifier and flags.
 */
@Mod.EventBusSubscriber
public final class VanillaEffectsInVault {

    private static final String VANILLA_NAMESPACE = "minecraft";

    /**
     * Only these vanilla effects pass through unchanged in a vault; every other vanilla effect is
     * denied there.
     */
    private static final Set<MobEffect> ALLOWED_IN_VAULT = Set.of(
        MobEffects.f_19619_,
        MobEffects.f_19620_,
        MobEffects.f_19591_,
        MobEffects.f_19610_,
        MobEffects.f_19611_,
        MobEffects.f_19608_,
        MobEffects.f_19604_,
        MobEffects.f_19609_
    );

    private VanillaEffectsInVault() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectApplicable(PotionEvent.PotionApplicableEvent event) {
        LivingEntity entity = event.getEntityLiving();
        MobEffectInstance vanillaInstance = event.getPotionEffect();
        MobEffect effect = vanillaInstance.m_19544_();

        // Client-side levels and non-vault levels are never filtered, and non-vanilla effects
        // always pass.
        if (!entity.f_19853_.f_46443_
            && isVanilla(effect)
            && !ALLOWED_IN_VAULT.contains(effect)
            && VaultUtils.isVaultLevel(entity.f_19853_)
        ) {
            event.setResult(Event.Result.DENY);

            MobEffect ownEffect = ModEffects.ownVersionOf(effect);
            // When ownVersionOf returns the same effect, nothing is added in its place. A
            // beneficial or neutral vanilla effect is only denied, never replaced.
            if (ownEffect != effect && effect.m_19483_() == MobEffectCategory.HARMFUL) {
                // The replacement copies the denied instance's duration, amplifier and the three
                // flag values in the same constructor order.
                entity.m_7292_(new MobEffectInstance(ownEffect,
                    vanillaInstance.m_19557_(),
                    vanillaInstance.m_19564_(),
                    vanillaInstance.m_19571_(),
                    vanillaInstance.m_19572_(),
                    vanillaInstance.m_19575_()
                ));
            }
        }
    }

    private static boolean isVanilla(MobEffect effect) {
        // An effect with no registry name counts as non-vanilla and is never denied.
        ResourceLocation id = effect.getRegistryName();
        return id != null && VANILLA_NAMESPACE.equals(id.m_135827_());
    }
}

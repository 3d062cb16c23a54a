/*
 * Opens a bleed on a target struck directly with a sword by a player carrying the Deep Wounds
 * etching. A hurt listener at lowest priority first checks that the hit qualifies. It then scales
 * the pre-listener hit amount by the etching's value and hands the result to the damage-over-time
 * helper under a fixed spell id and duration.
 */
package selnenor.vault.gear.etching;

import selnenor.vault.event.ActiveFlags;
import selnenor.vault.skill.ability.effect.RampageAbility;
import selnenor.vault.util.damage.DamageOverTimeHelper;
import selnenor.vault.util.damage.HurtAmountBeforeListeners;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The melee etchings: Deep Wounds, a bleed opened by direct sword hits.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeleeEtchings {
    public static final String DEEP_WOUND_SPELL_ID = "deep_wound";

    // How long the bleed lasts.
    private static final int DEEP_WOUND_TICKS = 80;

    private MeleeEtchings() {}

    // The bleed is a share of the hit's amount before the other listeners changed it.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void openDeepWound(LivingHurtEvent event) {
        if (!isDeepWoundHit(event)) {
            return;
        }

        // The cast holds because isDeepWoundHit passes only hits whose causing entity is a
        // ServerPlayer.
        ServerPlayer attacker = (ServerPlayer) event.getSource().m_7639_();
        float hitBeforeMultipliers = HurtAmountBeforeListeners.of(event);
        EtchingHelper.getBestEtchingValue(attacker, EtchingGearAttributes.SWORD_DEEP_WOUNDS)
                .ifPresent(bleedShare -> {
                    // For example, a hit of 10 with a share of 0.3 gives a bleed of 3, applied for
                    // 80 ticks.
                    float bleedDamage = hitBeforeMultipliers * bleedShare;

                    // A zero or negative share yields no bleed, so nothing is applied.
                    if (bleedDamage > 0.0F) {
                        DamageOverTimeHelper.applyDamageOverTime(
                                event.getEntityLiving(),
                                DamageSource.m_19344_(attacker),
                                bleedDamage,
                                DEEP_WOUND_TICKS,
                                ActiveFlags.IS_EFFECT_ATTACKING,
                                DEEP_WOUND_SPELL_ID);
                    }
                });
    }

    private static boolean isDeepWoundHit(LivingHurtEvent event) {
        // The conditions short-circuit, so the etching lookup runs only for a positive direct
        // melee hit by a player whose item is a sword.
        return event.getAmount() > 0.0F
                && RampageAbility.isDirectMeleeHit(event)
                && event.getSource().m_7639_() instanceof ServerPlayer attacker
                && (attacker.m_21205_().m_41720_() instanceof SwordItem
                        && EtchingHelper.hasEtching(attacker, EtchingGearAttributes.SWORD_DEEP_WOUNDS));
    }
}

/*
 * Forge event listeners that apply elite-only rules to LabElite entities: control effects become
 * stagger meter, hits are ignored while the elite rises, knockback is cancelled, and its
 * auto-swings on players are scaled by the fight's share. Every handler first checks for a
 * LabElite and returns without changes for any other entity, so ordinary mobs and players are
 * unaffected.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.boss.fight.BossDamageRules;
import selnenor.vault.entity.boss.fight.BossStagger;
import selnenor.vault.init.ModEffects;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.PotionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Global event rules that only affect {@link LabElite} entities.
 */
@Mod.EventBusSubscriber
public final class EliteFightRules {

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private EliteFightRules() {
    }

    /**
     * Control effects are denied and turned into stagger meter instead (see
     * {@link selnenor.vault.entity.boss.fight.BossStagger}); other effects pass through.
     */
    @SubscribeEvent
    public static void turnControlEffectsIntoStagger(PotionEvent.PotionApplicableEvent event) {
        // Effects on any entity other than a LabElite are left to the normal rules.
        if (!(event.getEntityLiving() instanceof LabElite labElite)) {
            return;
        }

        // Effects with no stagger source are left alone and apply normally.
        BossStagger.Source source = staggerSourceOf(event.getPotionEffect().m_19544_());

        if (source == null) {
            return;
        }

        // The effect is refused whenever it maps to a source, but the meter is fed only when the
        // level's f_46443_ flag is false.
        event.setResult(Event.Result.DENY);

        if (!event.getEntityLiving().f_19853_.f_46443_) {
            labElite.onStaggerSource(source);
        }
    }

    private static @Nullable BossStagger.Source staggerSourceOf(MobEffect effect) {
        // NO_AI is mapped to STUN here before the general lookup, so it counts as a stun even if
        // sourceOfEffect does not map it.
        if (effect == ModEffects.NO_AI) {
            return BossStagger.Source.STUN;
        }

        return BossStagger.sourceOfEffect(effect);
    }

    /**
     * Elites cannot be attacked while rising.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ignoreHitsWhileRising(LivingAttackEvent event) {
        // HIGHEST priority cancels the attack before lower-priority listeners see it.
        if (event.getEntityLiving() instanceof LabElite labElite && labElite.isRising()) {
            event.setCanceled(true);
        }
    }

    /**
     * Elite auto attacks on players scale by the kit's share. Boss move damage is already
     * calibrated per move and is left untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void softenAutoAttacks(LivingHurtEvent event) {
        if (!(event.getEntityLiving() instanceof Player)) {
            return;
        }

        // Only damage whose m_7639_ entity is a LabElite and that is not boss-move damage is
        // scaled; move hits already carry their own tuning.
        if (!(event.getSource().m_7639_() instanceof LabElite labElite)
                || BossDamageRules.isBossMoveDamage(event.getSource())) {
            return;
        }

        EliteFight fight = labElite.getFight();

        if (fight != null) {
            // With no fight attached the amount is unchanged; with a fight, a 10 damage swing
            // under the husk's 0.5 share lands as 5.
            event.setAmount((float) (event.getAmount() * fight.autoAttackShare()));
        }
    }

    /**
     * Elites are never knocked back.
     */
    @SubscribeEvent
    public static void ignoreKnockback(LivingKnockBackEvent event) {
        if (event.getEntityLiving() instanceof LabElite) {
            event.setCanceled(true);
        }
    }
}

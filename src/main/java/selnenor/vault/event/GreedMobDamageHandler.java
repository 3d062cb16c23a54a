/*
 * Changes how greed mob hits land on their targets. Hits from acid-faction mobs bypass absorption.
 * The hurt handler runs last and stores the source, target and absorption in a thread-local. The
 * damage handler then runs first, restores the absorption used and adds that amount to the damage.
 * Hits from other factions on players stack an armor shattering effect.
 */
package selnenor.vault.event;

import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.init.ModEffects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class GreedMobDamageHandler {
    private static final int SHATTERING_DURATION_TICKS = 600;
    private static final int SHATTERING_MOST_LEVELS = 5;
    /**
     * Holds at most one pending hit per thread between the hurt and damage events of the same hit.
     */
    private static final ThreadLocal<PiercingHit> PIERCING_HIT = new ThreadLocal<>();

    private record PiercingHit(DamageSource source, LivingEntity target, float absorptionBefore) {}

    /**
     * LOWEST priority makes this run after other hurt listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof GreedEntity greedMob)) {
            return;
        }

        LivingEntity target = event.getEntityLiving();
        if (greedMob.getFaction() == GreedNatives.Faction.ACID) {
            rememberAbsorption(event.getSource(), target);
        } else if (target instanceof Player player) {
            applyArmorShattering(player);
        }
    }

    /**
     * HIGHEST priority and receiveCanceled make this see every damage event first, even a
     * cancelled one, so the pending entry is always consumed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingDamage(LivingDamageEvent event) {
        PiercingHit hit = PIERCING_HIT.get();
        if (hit == null) {
            return;
        }
        // The entry is removed before the match check, so one left by a hit that never reached
        // this event is dropped here rather than applied.
        PIERCING_HIT.remove();

        // The identity comparison limits the change to the exact source and target stored at hurt
        // time.
        if (hit.source() != event.getSource() || hit.target() != event.getEntityLiving()) {
            return;
        }

        // Restore the absorption consumed by this hit and deal that amount as damage instead
        float absorbed = hit.absorptionBefore() - hit.target().m_6103_();
        // Example: 6 absorption before and 2 after gives absorbed 4, so absorption goes back to 6
        // and the damage amount grows by 4.
        if (absorbed > 0) {
            hit.target().m_7911_(hit.absorptionBefore());
            event.setAmount(event.getAmount() + absorbed);
        }
    }

    private static void rememberAbsorption(DamageSource source, LivingEntity target) {
        float absorption = target.m_6103_();
        // Targets with no absorption store nothing, so the damage event returns at once.
        if (absorption <= 0) {
            return;
        }
        PIERCING_HIT.set(new PiercingHit(source, target, absorption));
    }

    private static void applyArmorShattering(Player player) {
        MobEffectInstance existing = player.m_21124_(ModEffects.ARMOR_SHATTERING);
        // The first hit gives amplifier 0, and each later hit while active raises it by one up to
        // 4, giving five levels in all.
        int newAmplifier = existing != null ? Math.min(existing.m_19564_() + 1, SHATTERING_MOST_LEVELS - 1) : 0;
        player.m_21195_(ModEffects.ARMOR_SHATTERING);
        // The effect is replaced rather than updated, so every hit also restarts the 600-tick
        // duration.
        player.m_7292_(new MobEffectInstance(ModEffects.ARMOR_SHATTERING, SHATTERING_DURATION_TICKS, newAmplifier, false, false, true));
    }
}

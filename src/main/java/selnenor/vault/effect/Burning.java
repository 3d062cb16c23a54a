/*
 * Tracks a damage-over-time fire set by a player. ignite stores the owner and damage per second in
 * the target's persistent data and adds the BURNING effect. burnWhenDue, run on every living
 * update from MobStatusTicks, deals one burn each time the stored next-burn tick is reached. Each
 * burn goes through DamageUtil.shotgunAttack with the AP, AOE and burning flags pushed, so other
 * handlers can tell these hits apart. All state lives in the three persistent-data keys and in the
 * effect instance itself.
 */
package selnenor.vault.effect;

import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModEffects;
import selnenor.vault.util.damage.DamageUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class Burning {

    public static final int TICKS_BETWEEN_BURNS = 20;
    private static final int LAST_BURN_GRACE_TICKS = 1;

    private static final String OWNER_KEY = "the_vault:burning_owner";
    private static final String DAMAGE_PER_SECOND_KEY = "the_vault:burning_damage_per_second";
    private static final String NEXT_BURN_TICK_KEY = "the_vault:burning_next_burn_tick";

    private Burning() {
    }

    public static boolean isBurning(LivingEntity entity) {
        return entity.m_21023_(ModEffects.BURNING);
    }

    /**
     * The duration that fits the given number of burns, e.g. 3 burns give 3*20+1 = 61 ticks, which
     * covers burns at 20, 40 and 60 ticks after a fresh ignition.
     */
    public static int ticksForBurns(int burns) {
        return burns * TICKS_BETWEEN_BURNS + LAST_BURN_GRACE_TICKS;
    }

    public static void ignite(LivingEntity target, ServerPlayer owner, float damagePerSecond, int durationTicks) {
        // The call is ignored for non-positive damage or duration, or when the target fails
        // m_6084_.
        if (damagePerSecond <= 0 || durationTicks <= 0 || !target.m_6084_()) {
            return;
        }

        MobEffectInstance fire = new MobEffectInstance(
                ModEffects.BURNING, durationTicks, 0, false, false, false
        );

        // The target's m_7301_ check on the new instance can refuse ignition before any data is
        // written.
        if (!target.m_7301_(fire)) {
            return;
        }

        CompoundTag fireData = target.getPersistentData();
        MobEffectInstance current = target.m_21124_(ModEffects.BURNING);

        if (current == null) {
            // A fresh fire schedules its first burn one interval out, so no damage lands on the
            // ignition tick; a refreshed fire keeps its existing schedule.
            fireData.m_128356_(NEXT_BURN_TICK_KEY, target.f_19853_.m_46467_()
                    + TICKS_BETWEEN_BURNS);
        } else {
            // Keep the stronger fire, measured as total damage over its remaining duration.
            if (damagePerSecond * durationTicks
                    < fireData.m_128457_(DAMAGE_PER_SECOND_KEY) * current.m_19557_()) {
                // A tie goes to the new fire; e.g. 4 dps for 40 ticks (160) loses to 2 dps with
                // 100 ticks left (200), and the call returns with nothing changed.
                return;
            }

            if (durationTicks < current.m_19557_()) {
                // A stronger but shorter fire removes the old effect first, so the new, shorter
                // duration replaces the old one instead of being merged into it.
                target.m_21195_(ModEffects.BURNING);
            }
        }

        // Owner and damage are overwritten only after the stronger-fire test passes, so the stored
        // values always match the fire being applied.
        fireData.m_128362_(OWNER_KEY, owner.m_142081_());
        fireData.m_128350_(DAMAGE_PER_SECOND_KEY, damagePerSecond);

        target.m_7292_(fire);
    }

    static void burnWhenDue(LivingEntity burning, ServerLevel level) {
        if (!burning.m_21023_(ModEffects.BURNING) || !burning.m_6084_()) {
            return;
        }

        CompoundTag fireData = burning.getPersistentData();
        long now = level.m_46467_();
        if (now < fireData.m_128454_(NEXT_BURN_TICK_KEY)) {
            return;
        }

        // The next burn is rescheduled before the owner lookup, so a fire whose owner is not found
        // in the level still moves its schedule forward but deals no damage.
        fireData.m_128356_(NEXT_BURN_TICK_KEY, now + TICKS_BETWEEN_BURNS);

        if (fireData.m_128403_(OWNER_KEY)
                && level.m_46003_(fireData.m_128342_(OWNER_KEY)) instanceof ServerPlayer owner) {
            burn(burning, owner, fireData.m_128457_(DAMAGE_PER_SECOND_KEY));
        }
    }

    private static void burn(LivingEntity burning, ServerPlayer owner, float damage) {
        DamageSource source = DamageSource.m_19344_(owner);
        // Flags are pushed before the hit and popped in reverse order in finally, so they stay
        // balanced even if a damage handler throws.
        ActiveFlags.IS_AP_ATTACKING.push();
        ActiveFlags.IS_AOE_ATTACKING.push();
        ActiveFlags.IS_BURNING_ATTACKING.push();

        try {
            DamageUtil.shotgunAttack(burning, target -> EtchingHitShare.ECHO.hurt(
                    target, source, damage
            ));
        } finally {
            ActiveFlags.IS_BURNING_ATTACKING.pop();
            ActiveFlags.IS_AOE_ATTACKING.pop();
            ActiveFlags.IS_AP_ATTACKING.pop();
        }
    }
}

/*
 * Tracks Ember Orbit stacks on mobs: a worn etching makes Fireshot hits append an end tick to a
 * per-mob list, and a Meteor hit reads the stack count back as extra damage share. The list in the
 * mob's persistent data is the record of when each orbit expires, while the Ember Orbit effect
 * only displays the count through its amplifier. Every change to the list goes through keepOrbits,
 * which writes the list and brings the effect in line. dropEndedOrbits must be called
 * periodically, because the effect is held longer than any orbit and will not expire on its own
 * while orbits change.
 */
package selnenor.vault.gear.etching;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.NovaParticleMessage;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Ember Orbit etching: while it is worn, Fireshot deals a reduced share of its damage and puts an
 * orbit on the non-player mob it hits. Orbits last {@link #ORBIT_SECONDS} each and pile up to
 * {@link #MAX_ORBITS} (shown as the effect amplifier). Every orbit on a mob adds the caster's
 * per-orbit Ember Orbit share to a Meteor hit on it.
 *
 * <p>Orbit expiry is tracked as a list of end ticks in the mob's persistent data; the Ember Orbit
 * effect is kept in step with that list.
 */
public final class EmberOrbit {
    /** Fireshot damage multiplier while the etching is worn. */
    public static final float FIRESHOT_DAMAGE_SHARE = 0.4F;
    /** Lifetime of one orbit in seconds. */
    public static final int ORBIT_SECONDS = 20;
    /** Cap on piled orbits (the applied effect's max amplifier is one less than this). */
    public static final int MAX_ORBITS = 3;
    /**
     * 20 seconds at 20 ticks per second gives 400 ticks.
     */
    private static final int ORBIT_TICKS = ORBIT_SECONDS * 20;
    /**
     * (20 + 20) * 20 = 800 ticks, twice an orbit's lifetime, so the effect outlasts every stored
     * end tick and expiry is decided by the list, not by the effect timing out.
     */
    private static final int EFFECT_HOLD_TICKS = (ORBIT_SECONDS + 20) * 20;
    private static final String ORBIT_ENDS_KEY = "the_vault:ember_orbit_ends";

    private EmberOrbit() {
    }

    /** How many Ember Orbits are currently piled on the mob (0 when none). */
    public static int orbitsOn(LivingEntity orbited) {
        MobEffectInstance orbits = orbited.m_21124_(ModEffects.EMBER_ORBIT);
        // Count is amplifier + 1, matching orbitEffect(n), which stores n - 1; the min guards
        // against an amplifier set above the cap elsewhere.
        return orbits == null ? 0 : Math.min(MAX_ORBITS, orbits.m_19564_() + 1);
    }

    /** The Fireshot damage multiplier for the shooter: reduced while the etching is worn. */
    public static float fireshotDamageShare(ServerPlayer shooter) {
        return isWorn(shooter) ? FIRESHOT_DAMAGE_SHARE : 1.0F;
    }

    /**
     * Adds an orbit to a living non-player mob hit by Fireshot, dropping the oldest one past
     * {@link #MAX_ORBITS}; no-op when the etching is not worn or the mob can't take the effect.
     */
    public static void orbitAfterFireshotHit(ServerPlayer shooter, LivingEntity hit) {
        // The trial effect built with one orbit is used only for the check and is never applied.
        if (hit instanceof Player || !hit.m_6084_() || !isWorn(shooter) || !hit.m_7301_(orbitEffect(1))) {
            return;
        }
        long now = hit.f_19853_.m_46467_();
        // Expired ends are dropped before counting, so a full stack whose oldest orbit just ran
        // out grows by appending rather than by evicting.
        long[] liveEnds = liveOrbitEnds(hit, now);
        // Ends are appended in time order, so the list is ascending and the oldest orbit is first;
        // at the cap, e.g. three live ends [a, b, c], copyOfRange(ends, 1, 4) yields [b, c, 0],
        // dropping a and leaving a zero slot at the end.
        long[] endsWithNewOrbit = liveEnds.length < MAX_ORBITS
            ? Arrays.copyOf(liveEnds, liveEnds.length + 1)
            : Arrays.copyOfRange(liveEnds, liveEnds.length - MAX_ORBITS + 1, liveEnds.length + 1);
        // Fills the last slot, the padded zero in both branches, with the new orbit's end 400
        // ticks from now.
        endsWithNewOrbit[endsWithNewOrbit.length - 1] = now + ORBIT_TICKS;
        keepOrbits(hit, endsWithNewOrbit);
    }

    /**
     * Adds the caster's per-orbit Ember Orbit share for every orbit on the hit mob and shows a
     * flare. Returns the input untouched when the mob carries no orbit, the cast is an echo or
     * the caster has no Ember Orbit value.
     */
    public static EtchingHitShare meteorHitShare(ServerPlayer caster, LivingEntity hit, EtchingHitShare castHitShare) {
        int orbits = orbitsOn(hit);
        // Echo casts return before the etching is looked up, so they get no orbit bonus and send
        // no flare.
        if (orbits == 0 || castHitShare.echo()) {
            return castHitShare;
        }
        Optional<Float> sharePerOrbit = EtchingHelper.getBestEtchingValue(caster, EtchingGearAttributes.EMBER_ORBIT);
        if (sharePerOrbit.isEmpty()) {
            return castHitShare;
        }
        ModNetwork.sendTrackingAndSelf(
            NovaParticleMessage.onEntity(NovaParticleMessage.Kind.EMBER_ORBIT_FLARE, hit, orbits), hit);
        // Example: 3 orbits and a per-orbit value of 0.25 add 0.75 to the cast's share.
        return castHitShare.plus(orbits * sharePerOrbit.get());
    }

    /** Drops the expired orbits, or the orbit effect when none remain. */
    public static void dropEndedOrbits(LivingEntity orbited, ServerLevel level) {
        if (!orbited.m_21023_(ModEffects.EMBER_ORBIT)) {
            return;
        }
        long now = level.m_46467_();
        long[] ends = orbited.getPersistentData().m_128467_(ORBIT_ENDS_KEY);
        // Because ends are ascending, a first end still in the future means nothing has expired,
        // so the filtering and rewrite are skipped; an empty list falls through and removes the
        // effect.
        if (ends.length > 0 && now < ends[0]) {
            return;
        }
        keepOrbits(orbited, liveOrbitEnds(orbited, now));
    }

    private static boolean isWorn(ServerPlayer player) {
        return EtchingHelper.hasEtching(player, EtchingGearAttributes.EMBER_ORBIT);
    }

    private static long[] liveOrbitEnds(LivingEntity orbited, long now) {
        return Arrays.stream(orbited.getPersistentData().m_128467_(ORBIT_ENDS_KEY))
            .filter(end -> end > now)
            .toArray();
    }

    /**
     * Stores the orbit end ticks and keeps the effect's amplifier matching the orbit count. An
     * effect already showing the right count is only refreshed once its remaining duration drops
     * below one orbit lifetime.
     */
    private static void keepOrbits(LivingEntity orbited, long[] ends) {
        CompoundTag orbitData = orbited.getPersistentData();
        if (ends.length == 0) {
            orbitData.m_128473_(ORBIT_ENDS_KEY);
            orbited.m_21195_(ModEffects.EMBER_ORBIT);
            return;
        }
        orbitData.m_128388_(ORBIT_ENDS_KEY, ends);
        MobEffectInstance shownOrbits = orbited.m_21124_(ModEffects.EMBER_ORBIT);
        // A different count removes the effect first, because re-adding a lower amplifier would
        // not replace a higher one in the game's effect merging.
        if (shownOrbits == null || shownOrbits.m_19564_() + 1 != ends.length) {
            orbited.m_21195_(ModEffects.EMBER_ORBIT);
            orbited.m_7292_(orbitEffect(ends.length));
        } else if (shownOrbits.m_19557_() < ORBIT_TICKS) {
            orbited.m_7292_(orbitEffect(ends.length));
        }
    }

    private static MobEffectInstance orbitEffect(int orbits) {
        // Ambient, particles and icon are all turned off.
        return new MobEffectInstance(ModEffects.EMBER_ORBIT, EFFECT_HOLD_TICKS, orbits - 1, false, false, false);
    }
}

/*
 * Computes three lightning etching effects: a damage share while the player stands inside one of
 * their own live storms, a bonus share scaled by the target's stagger state, and a static charge
 * that storm strikes build on a target and that later detonates. Two static maps hold the shared
 * state. STORM_STANDING_BY_PLAYER caches the storm-coverage probe per player for one game tick,
 * and STATIC_CHARGES keys accumulated damage by player UUID and target entity id. chargeStatic has
 * to run before dischargeStatic can find anything, and discharge removes the entry, so each charge
 * detonates at most once.
 */
package selnenor.vault.gear.etching;

import selnenor.vault.entity.boss.fight.StaggerableBoss;
import selnenor.vault.entity.entity.VaultStormEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.util.damage.DamageUtil;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Lightning etching runtime — One with the Storm, Stormbreaker, and Static Bloom. */
public final class LightningEtchings
{
    /** Stagger share a chilled target contributes to {@code stormbreaker}. */
    private static final float CHILLED_STAGGER_SHARE = 0.5f;

    /** Stagger share a frozen, shattered or AI-less target contributes to {@code stormbreaker}. */
    private static final float FULL_STAGGER_SHARE = 1f;

    /** How long after the latest storm strike a static charge lingers before fading (10 s). */
    public static final long STATIC_CHARGE_TICKS = 200L;

    /** Hard cap on how many strikes a static charge accumulates before further strikes stop stacking. */
    public static final int STATIC_MAX_STRIKES_STORED = 8;

    /** Base radius of the discharge burst, in blocks. */
    private static final float STATIC_BLOOM_BASE_BURST_RADIUS = 2f;

    /** Extra radius per accumulated strike. */
    private static final float STATIC_BLOOM_BURST_RADIUS_PER_STRIKE = 0.6f;

    /**
     * These are the volumes of the impact and thunder sounds played on discharge; the pitches 1.4
     * and 1.2 are passed inline.
     */
    private static final float STATIC_BLOOM_SOUND_VOLUME = 0.9f;
    private static final float STATIC_BLOOM_THUNDER_VOLUME = 0.6f;

    /** (player, target entity id) → accumulated static charge. */
    private static final Map<StaticKey, StaticCharge> STATIC_CHARGES = new ConcurrentHashMap<>();

    private LightningEtchings()
    {
    }

    /** The etched share while the player stands inside one of their own storms. Zero without
     *  the etching, or while outside every storm of theirs. */
    public static float oneWithTheStormShare(Player player)
    {
        // This takes the best etched value across the player's gear. The storm probe only runs
        // when such a value exists. For example, a 0.2 share returns 0.2 inside an own storm and 0
        // outside it.
        Optional<Float> share = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.ONE_WITH_THE_STORM);
        if (share.isEmpty() || !standsInOwnStorm(player)) return 0f;

        return share.get();
    }

    /** Storm coverage probed at most once per tick per player; entries older than
     *  {@code STORM_STANDING_KEPT_TICKS} are evicted. */
    private static final long STORM_STANDING_KEPT_TICKS = 20L;
    private static final Map<UUID, StormStanding> STORM_STANDING_BY_PLAYER = new ConcurrentHashMap<>();

    private static boolean standsInOwnStorm(Player player)
    {
        // Players without a live storm return false before the cache is touched, so they neither
        // read nor write an entry.
        if (!VaultStormEntity.ownsLiveStorm(player)) return false;

        long now = player.f_19853_.m_46467_();
        StormStanding remembered = STORM_STANDING_BY_PLAYER.get(player.m_142081_());
        // A cached answer for the current game time is reused, so repeated calls within one tick
        // probe coverage only once.
        if (remembered != null && remembered.gameTime() == now) return remembered.inside();

        // Before storing a fresh probe, entries more than 20 ticks away from now in either
        // direction are dropped. This bounds the map to recently active players.
        STORM_STANDING_BY_PLAYER.values().removeIf(standing -> Math.abs(now - standing.gameTime()) > 20L);
        boolean inside = VaultStormEntity.anyOwnStormCovers(player);
        // The entry is overwritten with this tick's result, so the next tick always probes again.
        STORM_STANDING_BY_PLAYER.put(player.m_142081_(), new StormStanding(now, inside));

        return inside;
    }

    /** The extra share of base damage dealt to {@code target} by {@code stormbreaker}, scaled by
     *  how staggered the target currently is. Zero without the etching or any stagger state. */
    public static float stormbreakerShare(Player player, LivingEntity target)
    {
        // For example, a 0.4 etched share against a chilled target gives 0.4 × 0.5 = 0.2, against
        // a frozen one 0.4, and without the etching 0.
        return EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.STORMBREAKER)
            .map(share -> share * staggerShareOf(target))
            .orElse(0f);
    }

    /** The stagger share the target carries for the {@code stormbreaker} multiplier: bosses
     *  report their stagger bar, frozen, shattered or AI-less targets count fully, chilled
     *  ones by half. */
    public static float staggerShareOf(LivingEntity target)
    {
        // Bosses are checked first, so a staggerable boss always uses its bar share even if it
        // also carries freeze or chill effects.
        if (target instanceof StaggerableBoss boss) return (float) boss.getStaggerBarShare();
        // Freeze, glacial shatter and no-AI are checked before chilled, so a target that is both
        // frozen and chilled counts fully.
        if (target.m_21023_(ModEffects.FREEZE)
            || target.m_21023_(ModEffects.GLACIAL_SHATTER)
            || target.m_21023_(ModEffects.NO_AI)) return FULL_STAGGER_SHARE;
        if (target.m_21023_(ModEffects.CHILLED)) return CHILLED_STAGGER_SHARE;

        return 0f;
    }

    /** Records one storm strike's unetched damage against {@code target}, resetting that player's
     *  per-target timer so the charge keeps growing as long as the storm is striking them. */
    public static void chargeStatic(ServerPlayer player, LivingEntity target, float unetchedStrikeDamage)
    {
        // Without the static bloom etching, nothing is stored and no particle message is sent.
        if (!EtchingHelper.hasEtching(player, EtchingGearAttributes.STATIC_BLOOM)) return;

        long gameTime = player.f_19853_.m_46467_();
        // Expired charges of every player are pruned on each new strike. This keeps undischarged
        // targets from piling up, and it means an expired charge restarts from one strike instead
        // of growing.
        STATIC_CHARGES.values().removeIf(existing -> existing.isExpiredAt(gameTime));

        // The damage cap comes from the current strike. At 10 damage per strike the cap is 80, so
        // a ninth strike of 10 is clamped to 80 and the strike count stays at 8.
        float storedCap = unetchedStrikeDamage * STATIC_MAX_STRIKES_STORED;
        // merge either inserts a fresh one-strike charge or combines it with the existing one. In
        // both cases lastChargeTime becomes now, which restarts the STATIC_CHARGE_TICKS window.
        StaticCharge charge = STATIC_CHARGES.merge(
            new StaticKey(player.m_142081_(), target.m_142049_()),
            new StaticCharge(unetchedStrikeDamage, 1, gameTime),
            (earlier, added) -> new StaticCharge(
                Math.min(storedCap, earlier.unetchedDamage() + added.unetchedDamage()),
                Math.min(STATIC_MAX_STRIKES_STORED, earlier.strikes() + 1),
                gameTime));
        // Only the striking player is sent this message, and it carries the updated strike count.
        ModNetwork.sendTo(
            NovaParticleMessage.onEntity(
                NovaParticleMessage.Kind.STATIC_CHARGE, target, charge.strikes()),
            player);
    }

    /** Detonates the player's static charge on {@code target}, if one is alive. Safe to call
     *  unconditionally from the strike's discharge hook. */
    public static void dischargeStatic(ServerPlayer player, LivingEntity target)
    {
        // The charge is removed before any check runs, so an expired charge or one on a target
        // failing m_6084_ is still consumed.
        StaticCharge charge = STATIC_CHARGES.remove(new StaticKey(player.m_142081_(), target.m_142049_()));
        // A present charge always sends a zero-strike message to the player, even when the
        // detonation below is skipped.
        if (charge != null) ModNetwork.sendTo(
            NovaParticleMessage.onEntity(NovaParticleMessage.Kind.STATIC_CHARGE, target, 0f),
            player);
        // Expiry is checked again here, because a charge can outlive its window when no
        // chargeStatic call has pruned it since.
        if (charge == null
            || charge.isExpiredAt(player.f_19853_.m_46467_())
            || !target.m_6084_()) return;

        // For example, static bloom 0.5 plus stormbreaker 0.4 × 1 on a frozen target gives 0.9, so
        // 40 stored damage deals 36. Without static bloom, only the stormbreaker part remains.
        float dischargeShare = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.STATIC_BLOOM).orElse(0f)
            + stormbreakerShare(player, target);
        float dischargeDamage = charge.unetchedDamage() * dischargeShare;
        // A zero share ends the discharge before any damage, particles, bolt or sounds.
        if (dischargeDamage <= 0f) return;

        // Damage goes through the shared etching echo pool.
        DamageSource source = DamageSource.m_19344_(player);
        ActiveFlags.IS_AP_ATTACKING.runIfNotSet(
            () -> DamageUtil.shotgunAttack(
                target, p -> EtchingDamagePool.hurtAsEcho(p, source, dischargeDamage)));

        // A burst around the target, sized by the stored strikes.
        float burstRadius = STATIC_BLOOM_BASE_BURST_RADIUS + STATIC_BLOOM_BURST_RADIUS_PER_STRIKE * charge.strikes();
        // The burst radius is 2 + 0.6 × strikes: 2.6 blocks for one strike and 6.8 at the
        // eight-strike cap. The burst is centred 0.6 × target.m_20206_() above the target's
        // position and sent to trackers and the target.
        ModNetwork.sendTrackingAndSelf(
            new NovaParticleMessage(
                NovaParticleMessage.Kind.STATIC_BLOOM,
                target.m_20182_().m_82520_(0D, target.m_20206_() * 0.6D, 0D),
                burstRadius),
            target);

        // A smite bolt drawn down onto the target.
        Entity skyBolt = ModEntities.SMITE_ABILITY_BOLT.m_20615_(target.f_19853_);
        // The bolt is only added when the entity type returns one; the sounds play either way.
        if (skyBolt != null) {
            skyBolt.m_20219_(target.m_20182_());
            target.f_19853_.m_7967_(skyBolt);
        }

        target.f_19853_.m_6263_(
            null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
            ModSounds.STATIC_BLOOM_IMPACT, SoundSource.PLAYERS, STATIC_BLOOM_SOUND_VOLUME, 1.4f);
        target.f_19853_.m_6263_(
            null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
            ModSounds.STATIC_BLOOM_THUNDER, SoundSource.PLAYERS, STATIC_BLOOM_THUNDER_VOLUME, 1.2f);
    }

    /**
     * Keying on UUID plus entity id gives each player a separate charge on the same target.
     */
    private record StaticKey(UUID playerId, int targetId) {}

    /** One player's accumulated storm-strike damage on one target. */
    private record StaticCharge(float unetchedDamage, int strikes, long lastChargeTime)
    {
        private boolean isExpiredAt(long gameTime)
        {
            // The comparison is strict: a charge last fed at tick 1000 is still live at 1200 and
            // expired at 1201.
            return gameTime - lastChargeTime > STATIC_CHARGE_TICKS;
        }
    }

    /** Per-player cache of the storm-coverage probe so multi-strike ticks don't probe N times. */
    private record StormStanding(long gameTime, boolean inside) {}
}

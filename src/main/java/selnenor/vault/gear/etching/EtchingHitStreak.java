/*
 * Keeps per-player, per-target hit counts for four etchings that differ in their stack cap, in how
 * long stacks survive between hits, and in whether only the latest target keeps its stacks. Each
 * hit updates a map from target UUID to its count and the tick of its last hit. damageShare reads
 * the live count back. Expired stacks read as zero straight away but are removed from the map only
 * when the next hit is counted.
 */
package selnenor.vault.gear.etching;

import selnenor.vault.gear.attribute.VaultGearAttribute;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Counts a player's hits per target for a stacking etching. Each live stack on a target adds the
 * etching's best rolled value to the damage share against that target. Without the etching worn,
 * counting a hit only clears the player's stacks.
 */
public final class EtchingHitStreak {
    /**
     * With this limit, hasRunOut is never true for a non-negative tick gap, so stacks last until
     * they are cleared.
     */
    private static final long NO_TIME_LIMIT = Long.MAX_VALUE;
    private static final int MARKSMAN_MAX_STACKS = 5;
    private static final int HEAT_UP_MAX_STACKS = 10;

    public static final EtchingHitStreak MARKSMAN = inARowOnOneTarget(
            EtchingGearAttributes.RAIL_STREAK, MARKSMAN_MAX_STACKS);
    public static final EtchingHitStreak HEAT_UP = inARowOnOneTarget(
            EtchingGearAttributes.FIRESHOT_STREAK, HEAT_UP_MAX_STACKS);

    // Stacks are kept on every target and run out on a target left untouched too long
    private static final int STATIC_FIELD_MAX_STACKS = 5;
    private static final long STATIC_FIELD_MAX_TICKS_BETWEEN_HITS = 80; // 4s
    public static final EtchingHitStreak STATIC_FIELD = onEveryTargetWithin(
            EtchingGearAttributes.ORB_STATIC_FIELD, STATIC_FIELD_MAX_STACKS,
            STATIC_FIELD_MAX_TICKS_BETWEEN_HITS);

    /**
     * For RESONANCE, the cap is the hit count at which countHitUntilFull reports a burst and
     * clears the target's stacks.
     */
    private static final int RESONANCE_HITS_PER_BURST = 4;
    // 6s
    private static final long RESONANCE_MAX_TICKS_BETWEEN_HITS = 120;
    public static final EtchingHitStreak RESONANCE = onEveryTargetWithin(
            EtchingGearAttributes.RAIL_RESONANCE, RESONANCE_HITS_PER_BURST, RESONANCE_MAX_TICKS_BETWEEN_HITS);


    private final VaultGearAttribute<Float> etching;
    private final int maxStacks;
    private final long maxTicksBetweenHits;
    private final boolean followsOneTargetOnly;
    /**
     * Weak on the player, so the stacks of players no longer referenced are dropped.
     */
    private final Map<ServerPlayer, Map<UUID, TargetStacks>> stacksByTargetByPlayer =
            Collections.synchronizedMap(new WeakHashMap<>());

    private EtchingHitStreak(VaultGearAttribute<Float> etching, int maxStacks,
                             long maxTicksBetweenHits, boolean followsOneTargetOnly) {
        this.etching = etching;
        this.maxStacks = maxStacks;
        this.maxTicksBetweenHits = maxTicksBetweenHits;
        this.followsOneTargetOnly = followsOneTargetOnly;
    }

    /** Stacks never run out, but a hit on any other target drops them. */
    private static EtchingHitStreak inARowOnOneTarget(VaultGearAttribute<Float> etching,
                                                      int maxStacks) {
        return new EtchingHitStreak(etching, maxStacks, NO_TIME_LIMIT, true);
    }

    /**
     * Stacks are kept on every target, and run out on a target left untouched for more than
     * {@code maxTicksBetweenHits}.
     */
    private static EtchingHitStreak onEveryTargetWithin(VaultGearAttribute<Float> etching,
                                                        int maxStacks, long maxTicksBetweenHits) {
        return new EtchingHitStreak(etching, maxStacks, maxTicksBetweenHits, false);
    }

    /** Live stacks on {@code target} times the player's best rolled value of the etching. */
    public float damageShare(ServerPlayer player, Entity target) {
        // For example, 3 live stacks and a best roll of 0.05 give 0.15. Stacks count for nothing
        // while the etching is not worn, because the value then defaults to 0.
        int stacks = liveStacksOn(player, target);
        if (stacks == 0) {
            return 0;
        }

        return stacks * EtchingHelper.getBestEtchingValue(player, etching).orElse(0f);
    }

    /**
     * Counts another hit on {@code target}, up to the maximum stacks.
     */
    public void countHit(ServerPlayer player, Entity target) {
        // Taking the etching off clears every target's stacks for this player on the next counted
        // hit.
        if (!EtchingHelper.hasEtching(player, etching)) {
            reset(player);
            return;
        }

        long gameTime = player.f_19853_.m_46467_();
        // Read before any pruning; an expired entry already reads as 0, so a lapsed target starts
        // again at 1. Once at the cap, further hits keep the count at maxStacks.
        int stacksAfterHit = Math.min(maxStacks, liveStacksOn(player, target) + 1);

        Map<UUID, TargetStacks> stacksByTarget = stacksByTargetByPlayer.computeIfAbsent(player, streakOwner -> new HashMap<>());
        if (followsOneTargetOnly) {
            // Only the hit target's stacks are kept
            stacksByTarget.clear();
        } else {
            // Drops expired entries, so targets that are never hit again do not pile up in the
            // map.
            stacksByTarget.values().removeIf(stacks -> hasRunOut(stacks, gameTime));
        }
        // Each hit restarts the target's timer, with stacks keyed by target UUID.
        stacksByTarget.put(target.m_142081_(), new TargetStacks(stacksAfterHit, gameTime));
    }

    /**
     * Counts a hit on {@code target} and reports whether its stacks are full; full stacks are
     * cleared.
     */
    public boolean countHitUntilFull(ServerPlayer player, Entity target) {
        countHit(player, target);

        // Also false when countHit reset the player because the etching is not worn. For
        // RESONANCE, a fourth hit with no gap over 120 ticks reaches 4, returns true and removes
        // the entry, so the next hit starts at 1.
        if (liveStacksOn(player, target) < maxStacks) {
            return false;
        }

        Map<UUID, TargetStacks> stacksByTarget = stacksByTargetByPlayer.get(player);
        if (stacksByTarget != null) {
            stacksByTarget.remove(target.m_142081_());
        }
        return true;
    }

    /**
     * Counts one cast as a single hit: on the first target hit that already has stacks, otherwise
     * on the first target hit. A cast that hits nothing resets the player's stacks.
     */
    public void countCastHits(ServerPlayer player, List<Entity> targetsHitThisCast) {
        if (targetsHitThisCast.isEmpty()) {
            // Miss penalty
            reset(player);
            return;
        }

        // Prefers continuing a streak in progress. The list order decides between targets, and in
        // one-target mode at most one target can hold stacks.
        Entity continuedTarget = targetsHitThisCast.stream()
                .filter(target -> liveStacksOn(player, target) > 0)
                .findFirst()
                .orElse(targetsHitThisCast.get(0));
        countHit(player, continuedTarget);
    }

    public void reset(ServerPlayer player) {
        stacksByTargetByPlayer.remove(player);
    }

    private int liveStacksOn(ServerPlayer player, Entity target) {
        // Entries that have run out read as 0 but stay in the map until the next countHit prunes
        // or clears them.
        Map<UUID, TargetStacks> stacksByTarget = stacksByTargetByPlayer.get(player);
        if (stacksByTarget == null) {
            return 0;
        }

        TargetStacks stacks = stacksByTarget.get(target.m_142081_());
        if (stacks == null || hasRunOut(stacks, player.f_19853_.m_46467_())) {
            return 0;
        }

        return stacks.count();
    }

    private boolean hasRunOut(TargetStacks stacks, long gameTime) {
        // The comparison is strict: for STATIC_FIELD, a hit exactly 80 ticks later keeps the
        // stacks, while 81 ticks loses them.
        return gameTime - stacks.lastHitGameTime() > maxTicksBetweenHits;
    }

    public record TargetStacks(int count, long lastHitGameTime) {
    }
}

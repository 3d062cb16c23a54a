/*
 * Cancels attacks on champion mobs when a player hits them from a spot the champion cannot answer.
 * The static Forge handler filters for champion victims hit by a player. It then asks that
 * champion's own instance, reached through its logic holder, to decide, so each champion keeps its
 * own per-attacker watch map. The decision runs in a fixed order: closing-in check, melee reach,
 * current target already in melee, shoot-back check, and last a cached, throttled walking-path
 * search. Blocked hits are recorded as immune, and a particle-and-sound burst plays at a limited
 * rate.
 */
package selnenor.vault.entity.champion;

import selnenor.vault.entity.entity.VaultDamageNumberEntity;
import selnenor.vault.util.VaultDamageHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "Stoneskin" — a champion ignores player hits landed from a spot it cannot answer: the attacker is
 * out of melee reach, not closing in, cannot be shot back at, and cannot be reached on foot.
 */
@Mod.EventBusSubscriber
public class ChampionStoneskin {

    /** An attacker counts as "closing in" if its best distance improved within this many ticks. */
    private static final int CLOSING_IN_GRACE_TICKS = 12;
    /** Distance the attacker must close before the closing-in clock is reset (hysteresis). */
    private static final double CLOSING_IN_BLOCKS = 1.0D;
    /** Forget an attacker we haven't heard from in this long so the watch set stays small. */
    private static final int FORGET_ATTACKER_TICKS = 200;
    /** Only prune the watch map once it grows to this size. */
    private static final int WATCHED_ATTACKERS_BEFORE_PRUNE = 8;
    /** Maximum distance for the walking path search; farther targets count as unreachable. */
    private static final double PATH_SEARCH_BLOCKS = 64.0D;
    /** Cap on pathfinder nodes per check. */
    private static final int PATH_SEARCH_MAX_NODES = 1024;
    /** How many blocks past the search radius to snapshot for the pathfinder region. */
    private static final int PATH_REGION_MARGIN_BLOCKS = 8;
    /** Re-check walkability at most this often, even if the ground doesn't move. */
    private static final int PATH_RECHECK_TICKS = 20;
    /** Re-check sooner once the player's ground block changes. */
    private static final int PATH_RECHECK_AFTER_MOVING_TICKS = 5;
    /** How close to the destination the path must end to count as reaching it. */
    private static final int PATH_ACCURACY_BLOCKS = 1;
    /** How far below an airborne player to look for ground. */
    private static final int GROUND_SEARCH_BLOCKS = 6;
    /** Minimum ticks between crumble bursts so constant hits don't spam particles. */
    private static final int CRUMBLE_INTERVAL_TICKS = 5;

    /**
     * Keyed by the attacker's entity id. An entry is replaced after FORGET_ATTACKER_TICKS without
     * a hit, and idle entries are only pruned in bulk once the map holds
     * WATCHED_ATTACKERS_BEFORE_PRUNE entries.
     */
    private final Map<Integer, AttackerWatch> watchByAttackerId = new HashMap<>();
    /**
     * Earliest game tick at which showBlockedHit may play another burst; it starts at 0, so the
     * first blocked hit is not throttled.
     */
    private long nextCrumbleTick;

    /** Per-attacker progress and walkability-check throttling, kept on the champion. */
    public static final class AttackerWatch {
        /** Closest recorded range. */
        private double closestDistance;
        /** Tick {@link #closestDistance} was last improved. */
        private long closestDistanceTick;
        /** When {@link #pathReached} was last computed. */
        private long pathCheckedAtTick;
        /** Ground block the player was over at that check — a change invalidates the result. */
        private BlockPos pathCheckedGround;
        /** Cached: true if a walking path to the player exists. */
        private boolean pathReached;
        /** Tick of the most recent hit from them, for pruning idle entries. */
        private long lastHitTick;
    }

    /**
     * Highest priority makes this listener run before lower-priority listeners, so they see the
     * event already cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChampionAttacked(LivingAttackEvent event) {
        var victim = event.getEntityLiving();
        // Anything that is not a mob accepted by ChampionLogic.isChampion is ignored, and the
        // level check before it also ends the handler early.
        if (victim.f_19853_.m_5776_() || !(victim instanceof Mob champion) || !ChampionLogic.isChampion(champion)) {
            return;
        }
        // Only hits whose source entity is a player are considered, so mob and environmental
        // damage is never blocked here.
        if (!(event.getSource().m_7639_() instanceof Player attacker)) {
            return;
        }
        // The stoneskin state lives on the champion's logic holder, so a champion without one is
        // left alone even though isChampion accepted it.
        if (!(champion instanceof ChampionLogic.IChampionLogicHolder holder)) {
            return;
        }
        ChampionStoneskin stoneskin = holder.getChampionLogic().getStoneskin();
        // Feedback is only shown for hits that were actually cancelled.
        if (stoneskin.blocksHitFrom(champion, attacker)) {
            event.setCanceled(true);
            stoneskin.showBlockedHit(champion, attacker);
        }
    }

    /**
     * Whether this hit should be cancelled. Hits are only blocked from an attacker that is out of
     * melee reach, not closing in, cannot be shot back at, and cannot be reached by walking.
     */
    private boolean blocksHitFrom(Mob champion, Player attacker) {
        if (!champion.m_6084_()) {
            return false; // dying — leave the hit to normal handling
        }
        // Game time in ticks; every timestamp in AttackerWatch uses this clock.
        long now = champion.f_19853_.m_46467_();
        // Fetching the watch also stamps lastHitTick, so every hit, blocked or not, keeps the
        // attacker's entry alive.
        AttackerWatch watch = watchFor(champion, attacker, now);

        // Actively closing in — don't block.
        if (isClosingIn(watch, champion, attacker, now)) {
            return false;
        }

        // Outside melee range: block only if it can't be shot back at or walked to, and the
        // champion isn't already in melee with its current target.
        if (!isWithinMeleeReach(champion, attacker)) {
            // A champion already in melee with a different target is busy rather than helpless, so
            // the ranged hit goes through.
            LivingEntity target = champion.m_5448_();
            if (target != null && target != attacker && isWithinMeleeReach(champion, target)) {
                return false;
            }
            if (canShootBack(champion, attacker)) return false;
            // This is the only path that blocks: the attacker is out of reach, not closing in,
            // cannot be shot, and has no walking path.
            return !canWalkTo(watch, champion, attacker, now);
        }
        // Within melee reach the champion can answer directly, so the hit always lands.
        return false;
    }

    /** Finds (or starts) the watch for {@code attacker}, pruning attackers gone quiet. */
    private AttackerWatch watchFor(Mob champion, Player attacker, long now) {
        // Pruning can also drop the caller's own stale entry, and the lookup below then recreates
        // it.
        if (watchByAttackerId.size() >= WATCHED_ATTACKERS_BEFORE_PRUNE) {
            watchByAttackerId.values().removeIf(w ->
                    now - w.lastHitTick > FORGET_ATTACKER_TICKS);
        }
        AttackerWatch watch = watchByAttackerId.get(attacker.m_142049_());
        // A missing or stale entry is replaced with a fresh one whose closing-in clock starts now.
        // As a result, isClosingIn reports true for the next 12 ticks, and the first hit from a
        // new or returning attacker is never blocked.
        if (watch == null || now - watch.lastHitTick > FORGET_ATTACKER_TICKS) {
            watch = new AttackerWatch();
            // Seeded at the current distance, so later hits must beat it by more than
            // CLOSING_IN_BLOCKS to count as progress.
            watch.closestDistance = champion.m_20270_(attacker);
            watch.closestDistanceTick = now;
            watchByAttackerId.put(attacker.m_142049_(), watch);
        }
        watch.lastHitTick = now;
        return watch;
    }

    /** Updates the watch's closest-range and reports if the attacker is closing in right now. */
    private static boolean isClosingIn(AttackerWatch watch, Mob champion, Player attacker, long now) {
        double distance = champion.m_20270_(attacker);
        // Hysteresis: with a closest distance of 10.0, a hit from 8.9 records progress but one
        // from 9.5 does not, so jitter around one spot never resets the clock.
        if (distance < watch.closestDistance - CLOSING_IN_BLOCKS) {
            watch.closestDistance = distance;
            watch.closestDistanceTick = now;
        }
        // Progress recorded at tick 100 protects hits through tick 111; a hit at tick 112 gives
        // 12, which is not below 12, so the other checks decide.
        return now - watch.closestDistanceTick < CLOSING_IN_GRACE_TICKS;
    }

    /** True if the champion can strike the attacker on the spot: a projectile-dealer with line of sight. */
    private static boolean canShootBack(Mob champion, Player attacker) {
        // Witches and blazes count as shooters outright; other mobs qualify through the item
        // predicate, a projectile weapon or a trident.
        boolean shooter = champion instanceof Witch
                || champion instanceof Blaze
                || champion.m_21093_(s ->
                s.m_41720_() instanceof ProjectileWeaponItem || s.m_41720_() instanceof TridentItem);
        // Being a shooter is not enough: the sensing check against the attacker must also pass,
        // otherwise the hit can still be blocked.
        return shooter && champion.m_21574_().m_148306_(attacker);
    }

    /** Squared distance to the other's position against the champion's melee reach. */
    private static boolean isWithinMeleeReach(Mob champion, LivingEntity other) {
        // The left side is the squared distance to the other's exact coordinates; the right side
        // is the champion's reach value for that entity.
        return champion.m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_())
                <= champion.m_142593_(other);
    }

    /**
     * Cached check whether the champion has a walking path to the ground under {@code attacker}.
     * Recomputed every {@link #PATH_RECHECK_TICKS}, or after {@link #PATH_RECHECK_AFTER_MOVING_TICKS}
     * once the player's ground block changes.
     */
    private static boolean canWalkTo(AttackerWatch watch, Mob champion, Player attacker, long now) {
        // The destination is the ground under the player rather than the player, so a player who
        // is jumping still counts as reachable when the spot below can be walked to.
        BlockPos ground = groundBelow(attacker);
        // A null ground means no search has run yet, which forces the first search regardless of
        // timing.
        boolean firstCheck = watch.pathCheckedGround == null;
        long elapsed = now - watch.pathCheckedAtTick;
        boolean groundChanged = !ground.equals(watch.pathCheckedGround);
        // Suppose the last check ran at tick 100. With the same ground, the next check runs at
        // 120; with changed ground, a hit at 105 or later re-checks, while a changed ground at 103
        // still gets the cached answer.
        if (firstCheck || elapsed >= PATH_RECHECK_TICKS
                || (groundChanged && elapsed >= PATH_RECHECK_AFTER_MOVING_TICKS)) {
            watch.pathReached = hasWalkingPath(champion, ground);
            // The stored ground and tick define the next recheck window.
            watch.pathCheckedGround = ground;
            watch.pathCheckedAtTick = now;
        }
        // Between searches the cached answer is reused, even if blocks have changed since.
        return watch.pathReached;
    }

    /**
     * Runs a bounded walking search from the champion to {@code destination} against a snapshot
     * {@link PathNavigationRegion} of {@link #PATH_SEARCH_BLOCKS} plus {@link #PATH_REGION_MARGIN_BLOCKS}
     * around the champion, limited to {@link #PATH_SEARCH_MAX_NODES} nodes.
     */
    private static boolean hasWalkingPath(Mob champion, BlockPos destination) {
        BlockPos start = champion.m_142538_();
        // Beyond the search range — skip the search.
        if (start.m_123331_(destination) > PATH_SEARCH_BLOCKS * PATH_SEARCH_BLOCKS) {
            // The squared distance above is compared with 64 squared (4096). A false result here
            // means unreachable, which lets the hit be blocked without building a region.
            return false;
        }
        // With a margin of 72 blocks in every direction, the snapshot covers a 145-block cube
        // around the champion.
        int margin = (int) PATH_SEARCH_BLOCKS + PATH_REGION_MARGIN_BLOCKS;
        PathNavigationRegion region = new PathNavigationRegion(champion.f_19853_,
                start.m_142082_(-margin, -margin, -margin),
                start.m_142082_(margin, margin, margin));
        // A fresh finder is built for every search, and its 1024-node cap bounds the cost of one
        // check.
        PathFinder finder = new PathFinder(champion.m_21573_().m_26575_(), PATH_SEARCH_MAX_NODES);
        // Searches toward a single destination within the same 64-block range, with an accuracy of
        // 1 block.
        Path path = finder.m_77427_(region, champion, Set.of(destination),
                (float) PATH_SEARCH_BLOCKS, PATH_ACCURACY_BLOCKS, 1.0F);
        // No result is treated as reachable, so the hit is not blocked.
        return path == null || path.m_77403_();
    }

    /**
     * The player's block position when on the ground; when airborne, the spot above the first
     * block with collision within {@link #GROUND_SEARCH_BLOCKS} below. Falls back to the feet position.
     */
    private static BlockPos groundBelow(Player attacker) {
        BlockPos feet = attacker.m_142538_();
        if (attacker.m_20096_()) {
            return feet;
        }
        // Probes 1 to 6 blocks down. A player 3 blocks above stone finds collision at feet minus 3
        // and gets feet minus 2, the block resting on it.
        for (int i = 1; i <= GROUND_SEARCH_BLOCKS; i++) {
            BlockPos probe = feet.m_6625_(i);
            if (!attacker.f_19853_.m_8055_(probe).m_60812_(attacker.f_19853_, probe).m_83281_()) {
                return probe.m_7494_();
            }
        }
        // A player more than 6 blocks above any collision gets the feet position, so the path
        // search aims at that mid-air spot.
        return feet;
    }

    /** Records an immune hit and, at most every {@link #CRUMBLE_INTERVAL_TICKS}, plays a stone particle burst and sound. */
    private void showBlockedHit(Mob champion, Player attacker) {
        // The immune marker is recorded for every blocked hit; only the burst below is throttled.
        VaultDamageHelper.recordWordHit(champion, attacker, VaultDamageNumberEntity.DamageType.IMMUNE);

        long now = champion.f_19853_.m_46467_();
        // Throttled hits and non-server levels return before nextCrumbleTick is advanced.
        if (now < nextCrumbleTick || !(champion.f_19853_ instanceof ServerLevel level)) {
            return;
        }
        // A burst at tick 40 suppresses further bursts until tick 45.
        nextCrumbleTick = now + CRUMBLE_INTERVAL_TICKS;

        // Horizontal spread scales with the champion's width, so wider champions get a wider burst
        // of 12 particles centred at half height.
        double spread = champion.m_20205_() * 0.4D;
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                champion.m_20185_(), champion.m_20227_(0.5D), champion.m_20189_(),
                12, spread, champion.m_20206_() * 0.3D, spread, 0.05D);
        level.m_6263_(null, champion.m_20185_(), champion.m_20186_(), champion.m_20189_(),
                SoundEvents.f_12446_, SoundSource.HOSTILE, 1.0F, 0.6F);
    }
}

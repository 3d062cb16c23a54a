/*
 * Keeps one host's floor attacks on the server: telegraphs that impact after a delay, expanding
 * waves and timed hazard patches, each held in its own list. Callers build telegraphs through
 * TelegraphBuilder or add waves and hazards directly. Every change is sent to clients through
 * host.send, and all timing reads host.getTick(). The tick methods (tickTelegraphs, tickWaves,
 * tickPlayerHazards, tickHazards) are meant to run on each floor tick and are independent, so a
 * host may run only the ones it uses. Damage always goes through host.damagePlayer, and only to
 * players from host.getHittablePlayers.
 */
package selnenor.vault.entity.boss.floor;

import selnenor.vault.network.message.ClientboundBossFloorMessage;
import selnenor.vault.network.message.ClientboundBossWaveMessage;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Floor effects owned by one host: telegraphs, waves and hazards.
 *
 *   - Telegraph: a shape shown on the floor that impacts after impactInTicks,
 *     hitting the players inside the shape at that instant.
 *
 *   - Wave: a ring expanding from a point that hits each player it touches
 *     once.
 *
 *   - Hazard: a shape that damages players standing in it until it expires.
 */
public class BossFloor {

    /** Share of a hazard's per-second damage dealt on each damage interval. */
    public static final double HAZARD_DAMAGE_PER_INTERVAL_SHARE = 0.5;
    /**
     * Hazard damage lands when the ticks since the hazard's birth are a multiple of this;
     * tickPlayerHazards has a worked case.
     */
    private static final int HAZARD_DAMAGE_INTERVAL_TICKS = 10;
    /** Players whose feet are higher than this above the floor are out of reach of hazards. */
    private static final double HAZARD_MAX_FEET_HEIGHT = 0.6;
    /**
     * Ticks a telegraph stays after impact unless linger() is called.
     */
    private static final int DEFAULT_LINGER_TICKS = 24;
    /** Half-width of a player used when testing wave contact. */
    private static final double PLAYER_HALF_WIDTH = 0.3;
    /** Horizontal strength of wave knockback. */
    private static final double WAVE_KNOCK_STRENGTH = 0.5;
    /** Minimum upward push of wave knockback. */
    private static final double WAVE_KNOCK_VERTICAL = 0.35;
    /**
     * Below this horizontal distance the push direction is undefined, so knockAwayFrom uses a
     * length of 1.0 instead of dividing by a near-zero value.
     */
    private static final double KNOCK_MIN_DISTANCE = 0.0001;
    /**
     * Heights above the host's floor Y for the lock and impact sounds, passed as the low argument
     * of host.playSound.
     */
    private static final double LOCK_SOUND_HEIGHT = 0.2;
    private static final double IMPACT_SOUND_HEIGHT = 0.3;

    /**
     * Static and shared by every BossFloor, so telegraph, hazard-surface and wave ids never repeat
     * across floors in the same process; it starts at 1, and the atomic increment allows calls
     * from several threads.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private static int nextId() {
        return NEXT_ID.getAndIncrement();
    }

    /**
     * Fluent builder bound to its enclosing BossFloor; nothing is registered or sent until add().
     * Options that are never set keep the defaults below: DANGER style, OUT fill, no follow,
     * impact on the creation tick, 24 ticks of linger, no follow deadline and no damage.
     */
    public final class TelegraphBuilder {
        private FloorShape shape;

        @Nullable
        private FloorDamage damage;
        private FloorTelegraph.Style style = FloorTelegraph.Style.DANGER;
        private FloorTelegraph.Fill fill = FloorTelegraph.Fill.OUT;
        private FloorTelegraph.Follow follow = FloorTelegraph.Follow.NONE;

        @Nullable
        private Entity followEntity;
        private int impactInTicks;
        private int lingerTicks = DEFAULT_LINGER_TICKS;
        /**
         * -1 means no follow deadline, and add() then passes -1 as the follow-until tick.
         */
        private int followDurationTicks = -1;
        private boolean echo;

        private TelegraphBuilder(FloorShape shape) {
            this.shape = shape;
        }

        /**
         * Picks the style. The default is Style.DANGER.
         */
        public TelegraphBuilder style(FloorTelegraph.Style style) {
            this.style = style;
            return this;
        }

        /**
         * Damage dealt to players inside the shape at impact.
         */
        public TelegraphBuilder damage(FloorDamage damage) {
            this.damage = damage;
            return this;
        }

        /**
         * How the shape is filled. Default OUT.
         */
        public TelegraphBuilder fill(FloorTelegraph.Fill fill) {
            this.fill = fill;
            return this;
        }

        /**
         * How many ticks until the impact.
         */
        public TelegraphBuilder impactIn(int ticks) {
            this.impactInTicks = ticks;
            return this;
        }

        /**
         * How long the shape stays after the impact.
         */
        public TelegraphBuilder linger(int ticks) {
            this.lingerTicks = ticks;
            return this;
        }

        /**
         * Follows the given player for this many ticks, then locks in place.
         */
        public TelegraphBuilder followPlayerFor(Entity target, int ticks) {
            this.follow = FloorTelegraph.Follow.PLAYER;
            this.followEntity = target;
            this.followDurationTicks = ticks;
            return this;
        }

        public TelegraphBuilder aim() {
            // Switches to Follow.AIM and drops any entity set by followPlayerFor, so add() neither
            // re-centres the shape nor records a follower, which stays -1.
            this.follow = FloorTelegraph.Follow.AIM;
            this.followEntity = null;
            return this;
        }

        /**
         * Keeps the shape anchored to the boss and facing the boss's yaw every tick.
         */
        public TelegraphBuilder followBoss() {
            // add() records ownerId() as the follower, and tickTelegraphs calls host.getBoss()
            // every tick for this mode, so the host must supply a boss. RoomFloorHost throws from
            // getBoss.
            this.follow = FloorTelegraph.Follow.BOSS;
            this.followEntity = null;
            return this;
        }

        /**
         * Marks this telegraph as an echo.
         */
        public TelegraphBuilder echo() {
            this.echo = true;
            return this;
        }

        /**
         * Registers the telegraph and sends it to the clients.
         */
        public FloorTelegraph add() {
            // All times are absolute floor ticks. With now = 100, impactIn(20) and
            // followPlayerFor(p, 15), the telegraph is created at 100, stops following at 115 and
            // impacts at 120. The follower stays -1 unless the mode is PLAYER with an entity set,
            // or BOSS.
            int now = host.getTick();
            int follower = -1;
            if (follow == FloorTelegraph.Follow.PLAYER && followEntity != null) {
                // A chase starts where the player is standing now.
                shape = shape.movedTo(followEntity.m_20185_(), followEntity.m_20189_());
                // The follower id lets tickTelegraphs look the entity up again through the level
                // on each tick.
                follower = followEntity.m_142049_();
            } else if (follow == FloorTelegraph.Follow.BOSS) {
                follower = ownerId();
            }

            int followUntil =
                followDurationTicks == -1 ? -1 : now + followDurationTicks;
            // The last argument is -1 here; addHazard fills the same slot with the hazard's end
            // tick.
            FloorTelegraph telegraph = new FloorTelegraph(
                nextId(),
                ownerId(),
                shape,
                style,
                fill,
                echo,
                damage,
                follow,
                follower,
                now,
                now + impactInTicks,
                lingerTicks,
                followUntil,
                -1
            );
            // Registered before the created message and the hook, so it is already in the list
            // when onTelegraphAdded runs. From here tickTelegraphs moves it and drops it once
            // isExpired is true.
            telegraphs.add(telegraph);
            host.send(selnenor.vault.network.message.ClientboundBossFloorMessage.created(telegraph, now));
            host.onTelegraphAdded(telegraph);
            return telegraph;
        }
    }

    /**
     * Start a telegraph builder for the given shape.
     */
    public TelegraphBuilder telegraph(FloorShape shape) {
        return new TelegraphBuilder(shape);
    }

    /**
     * Changes the telegraph's shape on the server only.
     */
    public void moveTelegraph(FloorTelegraph t, FloorShape newShape) {
        // Unlike retarget, nothing is sent, so clients keep the old shape while server hit tests
        // use the new one.
        t.setShape(newShape);
    }

    /**
     * Changes the telegraph's shape and sends the move to the clients.
     */
    public void retarget(FloorTelegraph t, FloorShape newShape) {
        t.setShape(newShape);
        host.send(selnenor.vault.network.message.ClientboundBossFloorMessage.moved(t));
    }

    /**
     * Locks the telegraph in place.
     */
    public void lock(FloorTelegraph t) {
        // The lock tick comes from the floor clock. tickTelegraphs calls this when a player chase
        // reaches its follow-until tick.
        t.lock(host.getTick());
        host.send(selnenor.vault.network.message.ClientboundBossFloorMessage.locked(t));
    }

    /**
     * Resolves the telegraph and damages every hittable player inside its shape.
     * Returns whether any player was hit.
     */
    public boolean resolveHit(FloorTelegraph t, String source, float strength) {
        // Read before strike, so the damage is fetched before the telegraph is resolved, announced
        // or passed to onTelegraphStruck.
        FloorDamage damage = t.requireDamage();
        strike(t, source, strength);
        boolean hit = false;
        // Players are tested against the shape as it stands after strike, using only the two
        // horizontal coordinates, so height is not checked. Every player inside is damaged, and
        // hit stays true once any player is.
        for (ServerPlayer p : host.getHittablePlayers()) {
            if (t.getShape().contains(p.m_20185_(), p.m_20189_())) {
                host.damagePlayer(p, damage, source);
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Resolves the telegraph with its hit and plays the impact sound (the host's
     * default when no cue is given).
     */
    public boolean impact(FloorTelegraph t, String source, @Nullable FloorSoundCue cue, float strength) {
        boolean hit = resolveHit(t, source, strength);
        // The sound plays whether or not anyone was hit, at the shape's x and z.
        FloorSoundCue landingCue = cue == null ? host.getImpactSound() : cue;
        host.playSound(landingCue, t.getShape().x(), IMPACT_SOUND_HEIGHT, t.getShape().z());
        return hit;
    }

    /**
     * Resolves several telegraphs together; a player inside any of them is damaged
     * once, with the first telegraph's damage. The sound plays at the first shape.
     */
    public boolean impactOncePerPlayer(List<FloorTelegraph> struck, String source, @Nullable FloorSoundCue cue,
                                       float strength) {
        // An empty list returns false with no message, no damage and no sound.
        if (struck.isEmpty()) {
            return false;
        }
        FloorDamage damage = struck.get(0).requireDamage();
        // All telegraphs are resolved first, so every resolved message and onTelegraphStruck hook
        // fires before any damage is dealt.
        for (FloorTelegraph t : struck) {
            strike(t, source, strength);
        }
        boolean hit = false;
        for (ServerPlayer p : host.getHittablePlayers()) {
            // anyMatch stops at the first shape that contains the player, so a player where three
            // shapes overlap is damaged once, not three times.
            if (struck.stream().anyMatch(t -> t.getShape().contains(p.m_20185_(), p.m_20189_()))) {
                host.damagePlayer(p, damage, source);
                hit = true;
            }
        }
        FloorShape first = struck.get(0).getShape();
        host.playSound(cue == null ? host.getImpactSound() : cue, first.x(), IMPACT_SOUND_HEIGHT, first.z());
        return hit;
    }

    /**
     * Shared by both impact paths, always in this order: resolve at the current tick, send the
     * resolved message with strength, then call the struck hook.
     */
    private void strike(FloorTelegraph t, String source, float strength) {
        t.resolve(host.getTick());
        host.send(selnenor.vault.network.message.ClientboundBossFloorMessage.resolved(t, strength));
        host.onTelegraphStruck(t, source);
    }

    /**
     * Shorthand that resolves with strength 0.
     */
    public void resolveWithoutHit(FloorTelegraph t) {
        resolveWithoutHit(t, 0.0F);
    }

    /**
     * Resolves the telegraph on the clients without damaging anyone.
     */
    public void resolveWithoutHit(FloorTelegraph t, float strength) {
        // Unlike strike, this never reads the damage and never calls onTelegraphStruck, so it also
        // works on telegraphs built without damage.
        t.resolve(host.getTick());
        host.send(selnenor.vault.network.message.ClientboundBossFloorMessage.resolved(t, strength));
    }

    /**
     * Non-echo shorthand for the full addWave.
     */
    public void addWave(
        double x,
        double z,
        float startRadius,
        float endRadius,
        float blocksPerTick,
        float band,
        float height,
        FloorDamage damage,
        String source
    ) {
        addWave(x, z, startRadius, endRadius, blocksPerTick, band, height, damage, source, false);
    }

    public void addWave(
        double x,
        double z,
        float startRadius,
        float endRadius,
        float blocksPerTick,
        float band,
        float height,
        FloorDamage damage,
        String source,
        boolean echo
    ) {
        // The wave takes its start tick and heavy flag from here. Its radius on later ticks comes
        // from FloorWave.radiusAt, which tickWaves reads.
        FloorWave wave = new FloorWave(
            nextId(),
            ownerId(),
            x,
            z,
            startRadius,
            endRadius,
            blocksPerTick,
            band,
            height,
            echo,
            damage.isHeavy(),
            host.getTick()
        );
        // ActiveWave pairs the wave with the damage and source used when it hits, and starts with
        // no players hit.
        waves.add(new ActiveWave(wave, damage, source));
        host.send(new selnenor.vault.network.message.ClientboundBossWaveMessage(wave));
        host.onWaveAdded(wave, damage, source);
    }

    /**
     * A surface hazard: players standing in `shape` take a share of damagePerSecond
     * every HAZARD_DAMAGE_INTERVAL_TICKS ticks.
     */
    public void addHazard(FloorShape shape, FloorTelegraph.Style style, int durationTicks,
                          @Nullable FloorDamage damagePerSecond, String source) {
        // The Hazard record drives server damage and expiry. The surface telegraph below only
        // describes the patch to clients.
        int start = host.getTick();
        hazards.add(new Hazard(shape, style, start, start + durationTicks, damagePerSecond, source));
        // The surface uses FLAT fill, no damage and no follow, is born and impacts at start with 0
        // linger, and carries start + durationTicks as its last argument. It is sent but never
        // added to telegraphs, so tickTelegraphs and cancelAllLiveTelegraphs never see it.
        FloorTelegraph surface = new FloorTelegraph(
            nextId(),
            ownerId(),
            shape,
            style,
            FloorTelegraph.Fill.FLAT,
            false,
            null,
            FloorTelegraph.Follow.NONE,
            -1,
            start,
            start,
            0,
            -1,
            start + durationTicks
        );
        host.send(selnenor.vault.network.message.ClientboundBossFloorMessage.created(surface, start));
    }

    /**
     * Whether the player stands, low enough, in a live hazard of the given style.
     */
    public boolean isStandingInHazard(ServerPlayer p, FloorTelegraph.Style style) {
        // Uses the same 0.6 height cut-off as tickPlayerHazards. Hazards with a null
        // damagePerSecond still count here, because only style, time window and shape are checked.
        if (feet(p) > HAZARD_MAX_FEET_HEIGHT) {
            return false;
        }
        int now = host.getTick();
        for (Hazard h : hazards) {
            // The window is half-open: a hazard with untilTick 200 counts at tick 199 but not at
            // 200, the same bound tickHazards uses to drop it.
            if (h.style() == style && now < h.untilTick()
                && h.shape().contains(p.m_20185_(), p.m_20189_())) {
                return true;
            }
        }
        return false;
    }

    public void cancelAllLiveTelegraphs() {
        // Cancelled telegraphs stay in the list; only the isExpired check in tickTelegraphs
        // removes them.
        for (FloorTelegraph telegraph : telegraphs) {
            cancel(telegraph);
        }
    }

    /**
     * Cancels a live telegraph and tells the clients.
     */
    public void cancel(FloorTelegraph t) {
        // Returns without sending anything when isLive is false, which lets
        // cancelAllLiveTelegraphs pass every telegraph in the list.
        if (!t.isLive()) {
            return;
        }
        t.cancel(host.getTick());
        host.send(selnenor.vault.network.message.ClientboundBossFloorMessage.cancelled(t));
    }

    /**
     * Per-tick: hazard damage lands every HAZARD_DAMAGE_INTERVAL_TICKS since the hazard was born.
     */
    public void tickPlayerHazards() {
        // Each hazard keeps its own phase. One born at tick 103 with 8 damage per second hits the
        // players inside it for 8 * 0.5 = 4 at ticks 103, 113, 123 and so on, while now <
        // untilTick. A player inside two overlapping hazards is hit by each one, and hazards with
        // a null damagePerSecond never deal damage.
        int now = host.getTick();
        for (ServerPlayer p : host.getHittablePlayers()) {
            // The height cut-off is checked once per player, before the hazard loop.
            if (feet(p) > HAZARD_MAX_FEET_HEIGHT) {
                continue;
            }
            for (Hazard hazard : hazards) {
                FloorDamage dps = hazard.damagePerSecond();
                boolean overlaps = dps != null
                    && now < hazard.untilTick()
                    && hazard.shape().contains(p.m_20185_(), p.m_20189_())
                    && (now - hazard.bornTick()) % HAZARD_DAMAGE_INTERVAL_TICKS == 0;
                if (overlaps) {
                    // The new FloorDamage keeps the kind and scales only the amount, so a FLAT
                    // hazard also deals half its share per interval.
                    host
                        .damagePlayer(p, new FloorDamage(dps.amount() * HAZARD_DAMAGE_PER_INTERVAL_SHARE, dps.kind()), hazard.source());
                }
            }
        }
    }

    /**
     * Per-tick: moves following telegraphs, locks player chases when their follow
     * time runs out, and drops expired telegraphs.
     */
    public void tickTelegraphs() {
        // Each telegraph either chases a player or, with Follow.BOSS, tracks the boss. Moves here
        // only call setShape and send nothing.
        int now = host.getTick();
        for (FloorTelegraph t : telegraphs) {
            if (t.isFollowingPlayer(now)) {
                Entity target = host.getLevel().m_6815_(t.getFollowEntityId());
                if (target != null) {
                    // If the entity can no longer be found, the shape stays where it was, but the
                    // lock at the follow deadline still happens.
                    t.setShape(t.getShape().movedTo(target.m_20185_(), target.m_20189_()));
                }
                // The lock fires only on the tick exactly equal to followUntilTick, so this must
                // run on every floor tick. The move above runs first, so the lock uses the
                // player's final position.
                if (now == t.getFollowUntilTick()) {
                    lock(t);
                    host.playSound(
                        host.getLockSound(),
                        t.getShape().x(),
                        LOCK_SOUND_HEIGHT,
                        t.getShape().z()
                    );
                }
            } else if (t.getFollow() == FloorTelegraph.Follow.BOSS) {
                // Anchor pinned to the boss; the shape faces the boss's yaw.
                Entity boss = host.getBoss();
                // host.getBoss() is called on every tick for BOSS telegraphs, which throws under
                // RoomFloorHost.
                t.setShape(t.getShape().movedTo(boss.m_20185_(), boss.m_20189_()).facing(host.getBossYaw()));
            }
        }
        // Removal runs after the loop so the list is not changed while it is being iterated.
        telegraphs.removeIf(t -> t.isExpired(now));
    }

    /**
     * Per-tick wave pass: drops finished waves; damages and knocks back each
     * player on first contact.
     */
    public void tickWaves() {
        // A wave is dropped on the first tick its radius passes endRadius, before any hit test on
        // that tick, so a radius exactly equal to endRadius is still tested.
        int now = host.getTick();
        Iterator<ActiveWave> iterator = waves.iterator();
        while (iterator.hasNext()) {
            ActiveWave activeWave = iterator.next();
            FloorWave wave = activeWave.wave;
            float radius = wave.radiusAt(now);
            if (radius > wave.endRadius()) {
                iterator.remove();
                continue;
            }
            for (ServerPlayer player : host.getHittablePlayers()) {
                // The id set is checked first, so a player who stays in the band over several
                // ticks is damaged only on first contact. touches receives the feet height and
                // PLAYER_HALF_WIDTH, so waves test height and width, unlike telegraph hits.
                if (
                    activeWave.hitPlayerIds.contains(player.m_142049_()) || !wave.touches(
                        player.m_20185_(),
                        player.m_20189_(),
                        feet(player),
                        PLAYER_HALF_WIDTH,
                        now
                    )
                ) {
                    continue;
                }
                // The id is recorded before damage, so the player counts as hit even if
                // damagePlayer deals nothing.
                activeWave.hitPlayerIds.add(player.m_142049_());
                host.damagePlayer(player, activeWave.damage, activeWave.source);
                // Knockback depends on m_6084_, checked after damagePlayer has run.
                if (player.m_6084_()) {
                    knockAwayFrom(player, wave.x(), wave.z(), WAVE_KNOCK_STRENGTH, WAVE_KNOCK_VERTICAL);
                }
            }
        }
    }

    /**
     * Hazard expiry: drop hazards past their window.
     */
    public void tickHazards() {
        int now = host.getTick();
        // Uses now >= untilTick, the complement of the now < untilTick test used elsewhere, so a
        // hazard is removed on the first tick it stops counting.
        hazards.removeIf(h -> now >= h.untilTick());
    }

    /**
     * Drops every telegraph, wave and hazard and tells the clients to clear this owner's floor.
     */
    public void clearAll() {
        // The local lists are emptied without any cancel or resolve messages; one clearAll message
        // keyed by ownerId() is sent instead.
        telegraphs.clear();
        waves.clear();
        hazards.clear();
        host.send(selnenor.vault.network.message.ClientboundBossFloorMessage.clearAll(ownerId()));
    }

    /** Radially push an entity away from the given point. */
    public static void knockAwayFrom(Entity target, double sourceX, double sourceZ, double strength, double verticalPush) {
        // Worked case: dx 3 and dz 4 give len 5, so strength 0.5 adds 0.3 and 0.4 to the
        // horizontal motion. A target on the source point gets len 1.0 and an almost zero
        // horizontal push.
        double dx = target.m_20185_() - sourceX;
        double dz = target.m_20189_() - sourceZ;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < KNOCK_MIN_DISTANCE) {
            len = 1.0;
        }
        // Adds to the current motion; vertical motion is at least verticalPush.
        Vec3 dm = target.m_20184_();
        target.m_20334_(
            dm.f_82479_ + (dx / len) * strength,
            Math.max(dm.f_82480_, verticalPush),
            dm.f_82481_ + (dz / len) * strength
        );
        target.f_19864_ = true;
    }

    /**
     * Supplies the clock, players, damage, sounds and message sending, and is fixed for the
     * floor's lifetime.
     */
    private final BossFloorHost host;
    /**
     * Telegraphs added through the builder, pruned by tickTelegraphs once expired.
     */
    private final List<FloorTelegraph> telegraphs = new ArrayList<>();
    /**
     * Waves in flight, pruned by tickWaves once their radius passes endRadius.
     */
    private final List<ActiveWave> waves = new ArrayList<>();
    /**
     * Hazard records, pruned by tickHazards once their window ends.
     */
    private final List<Hazard> hazards = new ArrayList<>();

    public BossFloor(BossFloorHost host) {

        this.host = host;
    }

    /**
     * The owner id on every message, telegraph, wave and surface; it is read from the host on each
     * call.
     */
    private int ownerId() {
        return host.getOwnerId();
    }

    /**
     * Vertical offset from host.getFloorY(), compared with HAZARD_MAX_FEET_HEIGHT and passed to
     * FloorWave.touches.
     */
    private double feet(ServerPlayer p) {
        return p.m_20186_() - host.getFloorY();
    }

    /** A wave in flight, with its damage and the players it already hit. */
    private static final class ActiveWave {

        private final FloorWave wave;
        private final FloorDamage damage;
        private final String source;
        /**
         * Ids from m_142049_ of players this wave has already hit. The set only grows and is
         * discarded with the wave.
         */
        private final IntSet hitPlayerIds = new IntOpenHashSet();

        private ActiveWave(FloorWave wave, FloorDamage damage, String source) {
            this.wave = wave;
            this.damage = damage;
            this.source = source;
        }
    }

    /**
     * Immutable hazard entry: bornTick sets the damage phase and untilTick is exclusive. A null
     * damagePerSecond makes a style-only area that isStandingInHazard still reports.
     */
    private record Hazard(
        FloorShape shape,
        FloorTelegraph.Style style,
        int bornTick,
        int untilTick,
        @Nullable FloorDamage damagePerSecond,
        String source
    ) {}
}

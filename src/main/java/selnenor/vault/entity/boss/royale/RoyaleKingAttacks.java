/*
 * Registers the Royale King's four attacks in an id-keyed map filled once at class initialisation,
 * and defines each attack as a BossFightAttack. Each attack's start builds a State, length reports
 * its total ticks, and tick drives it each tick. Every attack works out its phase ticks up front
 * from BossAttackParams and compares elapsed against them, so each phase event fires on exactly
 * one tick. Area damage is carried by floor telegraphs made through host.getFloor(), which are
 * aimed, locked, impacted or resolved on those ticks; the fangs and skulls that are spawned are
 * marked or built as visuals. SpinToWin damages players directly at intervals, and AirStrike moves
 * the king along a scripted path.
 */
package selnenor.vault.entity.boss.royale;

import selnenor.vault.entity.boss.SkeletonGladiatorEntity;
import selnenor.vault.entity.boss.attack.gladiator.FallingSkullEntity;
import selnenor.vault.entity.boss.fight.BossAttackParams;
import selnenor.vault.entity.boss.fight.BossDamageRules;
import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.phys.Vec3;

/**
 * The Royale King's attacks, registered by id.
 */
public final class RoyaleKingAttacks {

    /**
     * Insertion-ordered map from id to attack. Only register writes to it, and only from the
     * static block, so once the class is initialised every lookup sees all four attacks.
     */
    private static final Map<String, BossFightAttack<RoyaleKingFightHost, ?>> ATTACKS = new LinkedHashMap<>();

    /** How far inside the arena edge telegraphed spots are pulled. */
    private static final double EDGE_MARGIN = 1.5;

    /**
     * Bounds used by animationSpeed, so playback speed stays between 0.25 and 4.0 however short or
     * long the phase it is fitted to.
     */
    private static final double MIN_ANIMATION_SPEED = 0.25;
    private static final double MAX_ANIMATION_SPEED = 4.0;

    static {
        // Each id must be unique: a second attack with the same id makes register throw, which
        // fails class initialisation.
        register(new Strike());
        register(new AirStrike());
        register(new SkullThrow());
        register(new SpinToWin());
    }

    private RoyaleKingAttacks() {
    }

    private static void register(BossFightAttack<RoyaleKingFightHost, ?> attack) {
        // Map.put returns the previous value for the key, so a non-null result means the id was
        // already taken.
        if (ATTACKS.put(attack.getId(), attack) != null) {
            throw new IllegalStateException("Royale boss attack registered twice: " + attack.getId());
        }
    }

    public static BossFightAttack<RoyaleKingFightHost, ?> require(String attackId) {
        // An unknown id throws instead of returning null, so callers get either a registered
        // attack or an exception.
        BossFightAttack<RoyaleKingFightHost, ?> attack = ATTACKS.get(attackId);
        if (attack == null) {
            throw new IllegalStateException("Unknown Royale boss attack: " + attackId);
        }

        return attack;
    }

    /** Playback speed that fits an animation's frames into the given ticks, clamped. */
    static double animationSpeed(double frameTicks, int ticks) {
        // Example: 12 frame ticks fitted into a 24-tick windup gives 0.5. Fitted into 2 ticks it
        // would be 6.0, which is clamped to 4.0. A tick count of 0 or less is treated as 1, so
        // there is no division by zero.
        return Math.max(MIN_ANIMATION_SPEED, Math.min(MAX_ANIMATION_SPEED, frameTicks / Math.max(1, ticks)));
    }

    // ---------------------------------------------------------------- strike

    /**
     * A frontal cone followed by a line of bone fangs; both follow the target's direction
     * until they are locked.
     */
    public static final class Strike extends BossFightAttack<RoyaleKingFightHost, Strike.State> {

        /**
         * Frame ticks passed to animationSpeed so the strike animation is stretched or squeezed to
         * fit the windup.
         */
        private static final double HIT_FRAME_TICKS = 12.0;

        private static final int CONE_LINGER = 14;
        private static final int FANG_LINGER = 14;
        /**
         * Fangs spawn this many ticks before the fang impact. start never lets fangTick fall below
         * windup plus this value, so the fangs never spawn before the cone impact.
         */
        private static final int FANG_BITE_AFTER_SPAWN = 8;
        private static final double FANG_SPACING = 1.1;
        private static final float CONE_STRENGTH = 1.2F;
        private static final float FANG_STRENGTH = 0.8F;

        private static final double KNOCK_HORIZONTAL = 0.9;
        private static final double KNOCK_VERTICAL = 0.35;
        /**
         * Cap applied to the angle parameter of the cone.
         */
        private static final double MAX_ANGLE = 180.0;

        /**
         * Timings and sizes fixed in start, plus the two telegraphs it creates. The telegraph
         * fields stay null until start assigns them.
         */
        public static final class State {
            private final BossAttackParams params;
            private final int windup;
            private final int lockTick;
            private final int fangTick;
            private final int length;
            private final float radius;
            private final float angle;
            private final float fangStart;
            private final float fangLength;
            private final float fangWidth;
            private FloorTelegraph cone;
            private FloorTelegraph fangs;

            private State(
                    BossAttackParams params,
                    int windup,
                    int lockTick,
                    int fangTick,
                    int length,
                    float radius,
                    float angle,
                    float fangStart,
                    float fangLength,
                    float fangWidth
            ) {
                this.params = params;
                this.windup = windup;
                this.lockTick = lockTick;
                this.fangTick = fangTick;
                this.length = length;
                this.radius = radius;
                this.angle = angle;
                this.fangStart = fangStart;
                this.fangLength = fangLength;
                this.fangWidth = fangWidth;
            }
        }

        public Strike() {
            super("royale_strike", "Strike");
        }

        @Override
        public State start(RoyaleKingFightHost host) {
            BossAttackParams params = host.params(getId());
            int windup = host.windupTicks(params, "windup");
            // The aim locks lockBefore ticks before the impact, but never earlier than tick 1. For
            // example, windup 20 with lockBefore 6 gives lockTick 14, while lockBefore 25 gives 1.
            int lockTick = Math.max(1, windup - params.getTicks("lockBefore"));
            // The fang impact comes at least FANG_BITE_AFTER_SPAWN ticks after the cone impact.
            // For example, windup 20 with a fangDelay of 5 gives 28, and with a fangDelay of 12
            // gives 32.
            int fangTick = windup + Math.max(FANG_BITE_AFTER_SPAWN, host.windupTicks(params, "fangDelay"));
            State state = new State(
                    params,
                    windup,
                    lockTick,
                    fangTick,
                    fangTick + params.getTicks("recover"),
                    host.sized(params, "radius"),
                    (float) Math.min(MAX_ANGLE, params.get("angle")),
                    params.getFloat("fangStart"),
                    host.sized(params, "fangLength"),
                    host.sized(params, "fangWidth")
            );

            // The boss turns to the target at once. After that, tick keeps turning it gradually
            // until the lock.
            ServerPlayer target = host.requireTarget();
            host.faceTowards(target.m_20185_(), target.m_20189_());
            host.playAnimation("strike", animationSpeed(HIT_FRAME_TICKS, windup));

            // Both telegraphs are created now, with impact times counted from the start of the
            // attack. They are built with aim(), so tick can reshape them until lockTick.
            state.cone = host.getFloor()
                    .telegraph(coneFor(host, state))
                    .aim()
                    .impactIn(windup)
                    .linger(CONE_LINGER)
                    .fill(FloorTelegraph.Fill.OUT)
                    .damage(FloorDamage.mech(params.get("damage")))
                    .add();

            // The fang line has its own damage parameter and impacts at fangTick rather than at
            // the windup.
            state.fangs = host.getFloor()
                    .telegraph(fangsFor(host, state))
                    .aim()
                    .impactIn(fangTick)
                    .linger(FANG_LINGER)
                    .fill(FloorTelegraph.Fill.OUT)
                    .damage(FloorDamage.mech(params.get("fangDamage")))
                    .add();
            host.sound(RoyaleKingSoundCue.STRIKE_WINDUP);
            return state;
        }

        private FloorShape coneFor(RoyaleKingFightHost host, State state) {
            // Built from the boss's current position and yaw, so rebuilding it each tick follows
            // the boss as it turns.
            return FloorShape.cone(host.bossX(), host.bossZ(), host.getBossYaw(), state.radius, state.angle);
        }

        private FloorShape fangsFor(RoyaleKingFightHost host, State state) {
            // The line starts fangStart blocks ahead of the boss along its forward vector and runs
            // along the boss's yaw for fangLength.
            return FloorShape.line(
                    host.bossX() + host.bossForwardX() * state.fangStart,
                    host.bossZ() + host.bossForwardZ() * state.fangStart,
                    host.getBossYaw(),
                    state.fangLength,
                    state.fangWidth
            );
        }

        @Override
        public int length(RoyaleKingFightHost host, State state) {
            return state.length;
        }

        @Override
        public void tick(RoyaleKingFightHost host, State state, int elapsed) {
            // Tick 0 is skipped because start already faced the target. From then until lockTick
            // the boss turns at turnRate and both shapes are rebuilt from its new yaw. A missing
            // target only stops the turning; the shapes are still refreshed.
            if (elapsed > 0 && elapsed < state.lockTick) {
                ServerPlayer target = host.getTarget();
                if (target != null) {
                    host.turnTowards(target.m_20185_(), target.m_20189_(), state.params.get("turnRate"));
                }

                host.getFloor().retarget(state.cone, coneFor(host, state));
                host.getFloor().retarget(state.fangs, fangsFor(host, state));
            }

            // After this tick the shapes are no longer rebuilt. The ticks between lockTick and the
            // impacts are what players have to step out of the fixed areas.
            if (elapsed == state.lockTick) {
                host.getFloor().lock(state.cone);
                host.getFloor().lock(state.fangs);
            }

            // The knockback check reuses the locked cone's shape, so players are pushed only from
            // the same area the floor damages.
            if (elapsed == state.windup) {
                host.getFloor().impact(state.cone, getName(), RoyaleKingSoundCue.STRIKE, CONE_STRENGTH);
                // Players caught in the cone are also knocked back.
                for (ServerPlayer player : host.getHittablePlayers()) {
                    if (state.cone.getShape().contains(player.m_20185_(), player.m_20189_())) {
                        BossFloor.knockAwayFrom(player, host.bossX(), host.bossZ(), KNOCK_HORIZONTAL, KNOCK_VERTICAL);
                    }
                }
            }

            // Fangs are spawned from the locked line's shape, so they appear exactly where the
            // fang telegraph will land.
            if (elapsed == state.fangTick - FANG_BITE_AFTER_SPAWN) {
                spawnFangs(host, state.fangs.getShape());
            }

            if (elapsed == state.fangTick) {
                // The fang impact is reported under the fixed name "Bone Fangs" rather than the
                // attack's name.
                host.getFloor().impact(state.fangs, "Bone Fangs", RoyaleKingSoundCue.FANGS, FANG_STRENGTH);
            }
        }

        /** Spawns fangs in two rows along the edges of the telegraphed line. */
        private void spawnFangs(RoyaleKingFightHost host, FloorShape line) {
            double forwardX = FloorShape.forwardX(line.yaw());
            double forwardZ = FloorShape.forwardZ(line.yaw());
            // The side vector is the forward vector turned a quarter turn in the XZ plane, (-fz,
            // fx), so offsets move across the line rather than along it.
            double sideX = -forwardZ;
            double sideZ = forwardX;
            // The rows sit 0.3 blocks inside each edge. For example, a width of 2.0 puts them at
            // ±0.7 from the centre line.
            double side = line.width() / 2.0 - 0.3;
            SkeletonGladiatorEntity king = host.getKing();

            // Fangs are placed every FANG_SPACING blocks from the line's start, up to and
            // including its length. For example, a length of 5 gives positions 0, 1.1, 2.2, 3.3
            // and 4.4, so ten fangs across the two rows.
            for (double along = 0; along <= line.length(); along += FANG_SPACING) {
                for (double offset : new double[]{-side, side}) {
                    double x = line.x() + forwardX * along + sideX * offset;
                    double z = line.z() + forwardZ * along + sideZ * offset;
                    // Each fang is set at the standing height of its own column, faces the boss's
                    // yaw, has zero warm-up delay and names the king as owner.
                    EvokerFangs fang = new EvokerFangs(
                            host.getLevel(),
                            x,
                            host.standingYOrFloor(x, z),
                            z,
                            host.getBossYaw(),
                            0,
                            king
                    );
                    // The floor deals the fang damage; the rendered entity must not add its own.
                    BossDamageRules.markVisualOnly(fang);
                    host.getLevel().m_7967_(fang);
                }
            }
        }

    }

    // ------------------------------------------------------------ air strike

    /**
     * Leap toward the target, hang while the landing spot is telegraphed, then slam down.
     * Aim and landing spots are pulled inside the arena.
     */
    public static final class AirStrike extends BossFightAttack<RoyaleKingFightHost, AirStrike.State> {

        /**
         * Frame ticks of the air_strike animation. start fits them over the whole time up to
         * landTick, not just the crouch.
         */
        private static final double ANIMATION_TICKS = 30.0;

        /** Share of the distance to the aim covered during the rise. */
        private static final double RISE_TOWARD_TARGET_SHARE = 0.6;

        /**
         * How long the landing telegraph lingers after impact.
         */
        private static final int LANDING_LINGER = 16;
        /**
         * Strength passed to the landing impact, along with the knockback values below.
         */
        private static final float LANDING_STRENGTH = 1.8F;
        private static final double KNOCK_HORIZONTAL = 0.8;
        private static final double KNOCK_VERTICAL = 0.45;

        /**
         * Fixed turn rate used only during the crouch before lift-off.
         */
        private static final double CROUCH_TURN_PER_TICK = 0.35;

        /**
         * Tick schedule fixed in start, plus positions captured during the leap. from* are
         * captured at lift-off, hangFrom* and hangY at the top of the rise, and land* when the
         * landing is locked. airborne tells finish whether it must undo the flight.
         */
        public static final class State {
            private final BossAttackParams params;
            private final int liftTick;
            private final int hangTick;
            private final int slamTick;
            private final int landTick;
            private final int length;
            private final float radius;
            private double aimX;
            private double aimZ;
            private double fromX;
            private double fromY;
            private double fromZ;
            private double hangFromX;
            private double hangFromZ;
            private double hangY;
            private double landX;
            private double landZ;
            private double landY;
            private boolean airborne;
            private FloorTelegraph landing;

            private State(BossAttackParams params, int liftTick, int hangTick, int slamTick, int landTick, int length,
                          float radius) {
                this.params = params;
                this.liftTick = liftTick;
                this.hangTick = hangTick;
                this.slamTick = slamTick;
                this.landTick = landTick;
                this.length = length;
                this.radius = radius;
            }
        }

        public AirStrike() {
            super("royale_air_strike", "Air Strike");
        }

        @Override
        public State start(RoyaleKingFightHost host) {
            BossAttackParams params = host.params(getId());
            float radius = host.sized(params, "radius");

            int slamTicks = params.getTicks("slam");

            // The hang lasts at least long enough, together with the slam, to dodge the landing circle.
            int liftTick = host.windupTicks(params, "crouch");
            int hangTick = liftTick + params.getTicks("rise");
            // For example, hang 10, dodgeTicks 30 and slam 8 give a hang of max(10, 22) = 22
            // ticks, so hang plus slam is 30 ticks.
            int slamTick = hangTick + Math.max(host.windupTicks(params, "hang"), host.dodgeTicks(radius) - slamTicks);
            // The phases run in order: crouch until liftTick, rise until hangTick, hang until
            // slamTick, fall until landTick, then recover until the length.
            int landTick = slamTick + slamTicks;

            State state = new State(params, liftTick, hangTick, slamTick, landTick, landTick + params.getTicks("recover"), radius);

            ServerPlayer target = host.requireTarget();
            // The aim is the target's spot pulled EDGE_MARGIN inside the arena. It stays fixed
            // through the rise; the real landing spot is chosen again at hangTick.
            double[] aim = host.getArena().pulledInside(target.m_20185_(), target.m_20189_(), EDGE_MARGIN);
            state.aimX = aim[0];
            state.aimZ = aim[1];
            host.faceTowards(state.aimX, state.aimZ);
            host.playAnimation("air_strike", animationSpeed(ANIMATION_TICKS, landTick));
            return state;
        }

        @Override
        public int length(RoyaleKingFightHost host, State state) {
            return state.length;
        }

        @Override
        public void tick(RoyaleKingFightHost host, State state, int elapsed) {
            SkeletonGladiatorEntity king = host.getKing();

            // During the crouch the king only turns toward the fixed aim. Nothing else runs.
            if (elapsed < state.liftTick) {
                host.turnTowards(state.aimX, state.aimZ, CROUCH_TURN_PER_TICK);
                return;
            }

            if (elapsed == state.liftTick) {
                // The start of the rise is captured once, on the lift-off tick. airborne is set so
                // that finish can end a cancelled flight.
                state.fromX = king.m_20185_();
                state.fromY = king.m_20186_();
                state.fromZ = king.m_20189_();
                state.airborne = true;
                king.m_20242_(true);
                host.sound(RoyaleKingSoundCue.LEAP);
            }

            double height = state.params.get("height");
            if (elapsed <= state.hangTick) {
                // Rise with ease-out while drifting part of the way toward the aim.
                double progress = (elapsed - state.liftTick) / (double) Math.max(1, state.hangTick - state.liftTick);
                double eased = 1 - (1 - progress) * (1 - progress);
                double closing = RISE_TOWARD_TARGET_SHARE * progress;
                place(king,
                        state.fromX + (state.aimX - state.fromX) * closing,
                        state.fromY + height * eased,
                        state.fromZ + (state.aimZ - state.fromZ) * closing
                );

                // The landing is chosen on the last rise tick, from where the king is at that
                // moment.
                if (elapsed == state.hangTick) {
                    lockLanding(host, state, king);
                }
                return;
            }

            if (elapsed <= state.slamTick) {
                // Drift over the landing spot at hang height.
                double progress = (elapsed - state.hangTick) / (double) Math.max(1, state.slamTick - state.hangTick);
                // Smoothstep p²(3-2p) is slow at both ends of the drift. For example, p=0.25 gives
                // 0.15625 and p=0.5 gives 0.5.
                double eased = progress * progress * (3 - 2 * progress);
                place(king,
                        state.hangFromX + (state.landX - state.hangFromX) * eased,
                        state.hangY,
                        state.hangFromZ + (state.landZ - state.hangFromZ) * eased
                );
                // The boss keeps facing the landing spot for the whole drift.
                host.faceTowards(state.landX, state.landZ);
                return;
            }

            if (elapsed < state.landTick) {
                // The fall speeds up because the drop follows progress squared: halfway through
                // the slam only a quarter of the drop is done. The landTick itself is left to
                // land.
                double progress = (elapsed - state.slamTick) / (double) Math.max(1, state.landTick - state.slamTick);
                place(king, state.landX, state.hangY + (state.landY - state.hangY) * progress * progress, state.landZ);
                return;
            }

            if (elapsed == state.landTick) {
                land(host, state, king);
            }
        }

        private void lockLanding(RoyaleKingFightHost host, State state, SkeletonGladiatorEntity king) {
            ServerPlayer target = host.getTarget();
            // The landing follows the target's current spot, pulled inside the arena. With no
            // target it falls back to the original aim.
            double[] land = target == null
                    ? new double[]{state.aimX, state.aimZ}
                    : host.getArena().pulledInside(target.m_20185_(), target.m_20189_(), EDGE_MARGIN);

            state.landX = land[0];
            state.landZ = land[1];
            // landY is the standing height at the landing spot. hangFrom* and hangY record the
            // king's position at the top, which the hang and fall phases interpolate from.
            state.landY = host.standingYOrFloor(state.landX, state.landZ);
            state.hangFromX = king.m_20185_();
            state.hangFromZ = king.m_20189_();
            state.hangY = king.m_20186_();

            // impactIn is counted from hangTick, which is now, so the circle impacts at landTick,
            // the same tick land runs.
            state.landing = host.getFloor()
                    .telegraph(FloorShape.circle(state.landX, state.landZ, state.radius))
                    .impactIn(state.landTick - state.hangTick)
                    .linger(LANDING_LINGER)
                    .fill(FloorTelegraph.Fill.IN)
                    .damage(FloorDamage.mech(state.params.get("damage")))
                    .add();
            host.sound(RoyaleKingSoundCue.HANG, state.landX, state.landZ);
        }

        private void land(RoyaleKingFightHost host, State state, SkeletonGladiatorEntity king) {
            // airborne is cleared first so finish does not teleport the king again after a normal
            // landing.
            state.airborne = false;
            king.m_20242_(false);
            host.teleportBoss(state.landX, state.landZ);

            // Impact and knockback are skipped if no landing telegraph was created.
            if (state.landing != null) {
                host.getFloor().impact(state.landing, getName(), RoyaleKingSoundCue.SLAM, LANDING_STRENGTH);

                for (ServerPlayer player : host.getHittablePlayers()) {
                    if (state.landing.getShape().contains(player.m_20185_(), player.m_20189_())) {
                        // Knockback pushes away from the landing centre, so players are thrown
                        // outward from the circle.
                        BossFloor.knockAwayFrom(player, state.landX, state.landZ, KNOCK_HORIZONTAL, KNOCK_VERTICAL);
                    }
                }
            }
        }

        /** Moves the king along the scripted path and clears its own motion. */
        private void place(Entity king, double x, double y, double z) {
            king.m_6034_(x, y, z);
            king.m_20334_(0.0, 0.0, 0.0);
        }

        @Override
        public void finish(RoyaleKingFightHost host, State state, boolean cancelled) {
            SkeletonGladiatorEntity king = host.getKing();
            // finish receives the cancelled flag, but this reset runs whether or not the attack
            // was cancelled.
            king.m_20242_(false);

            // A cancelled leap must not leave the king flying; a completed one already landed.
            if (state.airborne) {
                state.airborne = false;
                // teleportBoss is given only the king's current horizontal coordinates.
                host.teleportBoss(king.m_20185_(), king.m_20189_());
            }
        }
    }

    // ----------------------------------------------------------- skull throw

    /**
     * Waves of falling skulls: one near each hittable player plus extra ones scattered
     * around the boss, each landing on a telegraphed circle.
     */
    public static final class SkullThrow extends BossFightAttack<RoyaleKingFightHost, SkullThrow.State> {

        /**
         * Frame ticks of the skull_throw animation, fitted into the charge ticks.
         */
        private static final double RAIN_FRAME_TICKS = 144.0;
        private static final int SKULL_LINGER = 12;
        private static final float SKULL_STRENGTH = 0.9F;
        /**
         * Fixed turn rate toward the target, applied on every tick of the attack.
         */
        private static final double TURN_PER_TICK = 0.2;

        /**
         * waveTelegraphs holds one list per thrown wave, in throw order, so index w holds wave w's
         * skulls.
         */
        public static final class State {
            private final BossAttackParams params;
            private final int charge;
            private final int waves;
            private final int gap;
            private final int flight;
            private final float radius;
            private final int length;
            private final List<List<FloorTelegraph>> waveTelegraphs = new ArrayList<>();

            private State(BossAttackParams params, int charge, int waves, int gap, int flight, float radius,
                          int length) {
                this.params = params;
                this.charge = charge;
                this.waves = waves;
                this.gap = gap;
                this.flight = flight;
                this.radius = radius;
                this.length = length;
            }
        }

        public SkullThrow() {
            super("royale_skull_throw", "Skull Throw");
        }

        @Override
        public State start(RoyaleKingFightHost host) {
            BossAttackParams params = host.params(getId());
            int charge = host.windupTicks(params, "charge");
            // At least one wave is thrown, even if the parameter is zero or negative.
            int waves = Math.max(1, params.getTicks("waves"));
            int gap = params.getTicks("waveGap");
            int flight = params.getTicks("flight");
            // The last wave is thrown at charge + (waves-1)·gap and lands flight ticks later, then
            // recovery follows. For example, charge 20, 3 waves, gap 10, flight 15 and recover 10
            // give 20+20+15+10 = 65.
            State state = new State(
                    params,
                    charge,
                    waves,
                    gap,
                    flight,
                    host.sized(params, "radius"),
                    charge + (waves - 1) * gap + flight + params.getTicks("recover")
            );

            host.playAnimation("skull_throw", animationSpeed(RAIN_FRAME_TICKS, charge));
            host.sound(RoyaleKingSoundCue.SKULL_CHARGE);
            return state;
        }

        @Override
        public int length(RoyaleKingFightHost host, State state) {
            return state.length;
        }

        @Override
        public void tick(RoyaleKingFightHost host, State state, int elapsed) {
            ServerPlayer target = host.getTarget();
            if (target != null) {
                host.turnTowards(target.m_20185_(), target.m_20189_(), TURN_PER_TICK);
            }

            // Each wave is thrown at charge + wave·gap and impacts flight ticks later. When gap is
            // shorter than flight, the waves overlap in the air.
            for (int wave = 0; wave < state.waves; wave++) {
                int waveTick = state.charge + wave * state.gap;

                if (elapsed == waveTick) {
                    state.waveTelegraphs.add(throwWave(host, state));
                    host.sound(RoyaleKingSoundCue.SKULL_RAIN);
                }

                // The size check skips the impact of a wave whose list was never added.
                if (elapsed == waveTick + state.flight && wave < state.waveTelegraphs.size()) {
                    // All circles of one wave are passed together to impactOncePerPlayer.
                    host.getFloor().impactOncePerPlayer(
                            state.waveTelegraphs.get(wave), getName(), RoyaleKingSoundCue.SKULL_LAND, SKULL_STRENGTH
                    );
                }
            }
        }

        /**
         * Throws one skull near each hittable player, plus extraSkulls skulls around the boss. All
         * of them share the radius and flight time.
         */
        private List<FloorTelegraph> throwWave(RoyaleKingFightHost host, State state) {
            List<FloorTelegraph> telegraphs = new ArrayList<>();
            double spread = state.params.get("spread");

            for (ServerPlayer player : host.getHittablePlayers()) {
                double angle = host.random().nextDouble() * Math.PI * 2;
                // distance is uniform in [0, spread), so skulls gather toward the player instead
                // of spreading evenly over the disc.
                double distance = host.random().nextDouble() * spread;
                telegraphs.add(dropSkull(host, state,
                        player.m_20185_() + Math.cos(angle) * distance,
                        player.m_20189_() + Math.sin(angle) * distance
                ));
            }

            double extraRange = state.params.get("extraRange");
            for (int extra = 0; extra < state.params.getTicks("extraSkulls"); extra++) {
                double angle = host.random().nextDouble() * Math.PI * 2;
                // Extra skulls land in the ring from radius to extraRange around the boss. For
                // example, radius 2 and extraRange 8 give distances from 2 to 8. If extraRange is
                // not above radius, they all land exactly radius away.
                double distance = state.radius + host.random().nextDouble() * Math.max(0.0, extraRange - state.radius);
                telegraphs.add(dropSkull(host, state,
                        host.bossX() + Math.cos(angle) * distance,
                        host.bossZ() + Math.sin(angle) * distance
                ));
            }

            return telegraphs;
        }

        private FloorTelegraph dropSkull(RoyaleKingFightHost host, State state, double x, double z) {
            // The spot is pulled inside the arena before both the visual and the telegraph use it,
            // so they land in the same place.
            double[] spot = host.getArena().pulledInside(x, z, EDGE_MARGIN);
            double landY = host.standingYOrFloor(spot[0], spot[1]);
            // Visual-only: the floor telegraph carries the damage.
            Vec3 from = new Vec3(spot[0], landY + 0.6F * state.flight, spot[1]);
            host.getLevel().m_7967_(FallingSkullEntity.visual(host.getLevel(), from, state.params.getFloat("skullScale")));

            // The telegraph impacts after flight ticks, counted from the throw.
            return host.getFloor()
                    .telegraph(FloorShape.circle(spot[0], spot[1], state.radius))
                    .impactIn(state.flight)
                    .linger(SKULL_LINGER)
                    .fill(FloorTelegraph.Fill.IN)
                    .damage(FloorDamage.mech(state.params.get("damage")))
                    .add();
        }
    }

    // -------------------------------------------------------------- spin

    /**
     * Wind up around the boss, then spin and move toward the chased player, repeatedly
     * hurting anyone inside the radius.
     */
    public static final class SpinToWin extends BossFightAttack<RoyaleKingFightHost, SpinToWin.State> {

        /**
         * The same animation is played at WINDUP_SPIN_SPEED during the windup and at SPIN_SPEED
         * once the spin starts.
         */
        private static final String SPIN_ANIMATION = "spin";
        private static final double WINDUP_SPIN_SPEED = 0.5;
        private static final double SPIN_SPEED = 1.5;

        /**
         * Lingers of the windup circle and of the spin zone.
         */
        private static final int WINDUP_LINGER = 2;
        private static final int ZONE_LINGER = 4;
        private static final float WINDUP_STRENGTH = 0.6F;

        /** Distance from the arena edge a chase step must keep. */
        private static final double STEP_KEEP_FROM_EDGE = 1.2;
        /**
         * A spin sound plays every this many ticks during the spin.
         */
        private static final int SPIN_SOUND_INTERVAL = 6;
        private static final double KNOCK_VERTICAL = 0.2;
        /**
         * The boss stops stepping once it is within this flat distance of the chased player.
         */
        private static final double STOP_DISTANCE = 0.3;

        /**
         * chasedPlayerId is the entity id of the target at start. spinStep looks the player up by
         * this id on every spin tick.
         */
        public static final class State {
            private final BossAttackParams params;
            private final int windup;
            private final int duration;
            private final float radius;
            private final int hitInterval;
            private final double blocksPerTick;
            private final int length;
            private final int chasedPlayerId;
            private FloorTelegraph windupCircle;
            private FloorTelegraph zone;

            private State(
                    BossAttackParams params,
                    int windup,
                    int duration,
                    float radius,
                    int hitInterval,
                    double blocksPerTick,
                    int length,
                    int chasedPlayerId
            ) {
                this.params = params;
                this.windup = windup;
                this.duration = duration;
                this.radius = radius;
                this.hitInterval = hitInterval;
                this.blocksPerTick = blocksPerTick;
                this.length = length;
                this.chasedPlayerId = chasedPlayerId;
            }
        }

        public SpinToWin() {
            super("royale_spin", "Spin to Win");
        }

        @Override
        public State start(RoyaleKingFightHost host) {
            BossAttackParams params = host.params(getId());
            int windup = host.windupTicks(params, "windup");
            int duration = params.getTicks("duration");

            ServerPlayer chased = host.requireTarget();
            // hitInterval is at least 1, so the modulo in tick never divides by zero.
            // blocksPerTick divides the adjusted speed by 20, the server tick rate; for example, 6
            // gives 0.3.
            State state = new State(
                    params,
                    windup,
                    duration,
                    host.sized(params, "radius"),
                    Math.max(1, params.getTicks("hitInterval")),
                    host.sped(params.get("speed")) / 20.0,
                    windup + duration + params.getTicks("recover"),
                    chased.m_142049_()
            );

            host.playAnimation(SPIN_ANIMATION, WINDUP_SPIN_SPEED);
            // The windup circle follows the boss and is due at windup. Its damage is never
            // applied, because tick ends it with resolveWithoutHit on that same tick.
            state.windupCircle = host.getFloor()
                    .telegraph(FloorShape.circle(host.bossX(), host.bossZ(), state.radius))
                    .followBoss()
                    .impactIn(windup)
                    .linger(WINDUP_LINGER)
                    .fill(FloorTelegraph.Fill.OUT)
                    .damage(FloorDamage.mech(params.get("damage")))
                    .add();
            host.sound(RoyaleKingSoundCue.SPIN_WINDUP);
            return state;
        }

        @Override
        public int length(RoyaleKingFightHost host, State state) {
            return state.length;
        }

        @Override
        public void tick(RoyaleKingFightHost host, State state, int elapsed) {
            int spinEnd = state.windup + state.duration;

            // At the windup tick the windup circle is ended with resolveWithoutHit. A flat zone
            // that follows the boss replaces it for the length of the spin.
            if (elapsed == state.windup) {
                host.getFloor().resolveWithoutHit(state.windupCircle, WINDUP_STRENGTH);
                state.zone = host.getFloor()
                        .telegraph(FloorShape.circle(host.bossX(), host.bossZ(), state.radius))
                        .followBoss()
                        .impactIn(state.duration)
                        .linger(ZONE_LINGER)
                        .fill(FloorTelegraph.Fill.FLAT)
                        .damage(FloorDamage.mech(state.params.get("damage")))
                        .add();
                host.playAnimation(SPIN_ANIMATION, SPIN_SPEED);
            }

            // The spin covers ticks windup to spinEnd-1. spinTicks starts at 0, so the first sound
            // and the first hit both fall on the windup tick itself. With hitInterval 5, hits come
            // at spin ticks 0, 5, 10 and so on.
            if (elapsed >= state.windup && elapsed < spinEnd) {
                spinStep(host, state);

                int spinTicks = elapsed - state.windup;
                if (spinTicks % SPIN_SOUND_INTERVAL == 0) {
                    host.sound(RoyaleKingSoundCue.SPIN);
                }
                if (spinTicks % state.hitInterval == 0) {
                    hitAround(host, state);
                }
                return;
            }

            // At spinEnd the zone is ended with resolveWithoutHit. Damage during the spin comes
            // only from hitAround.
            if (elapsed == spinEnd && state.zone != null) {
                host.getFloor().resolveWithoutHit(state.zone);
                host.playAnimation("idle", 1.0);
            }
        }

        private void spinStep(RoyaleKingFightHost host, State state) {
            // The chased player is looked up by id on each tick. If that entity is missing, is not
            // a ServerPlayer or is not hittable, the current target is used instead; with neither,
            // the boss stays put.
            Entity chased = host.getLevel().m_6815_(state.chasedPlayerId);
            if (!(chased instanceof ServerPlayer player) || !host.getHittablePlayers().contains(player)) {
                chased = host.getTarget();
            }
            if (chased == null) {
                return;
            }

            double distance = host.flatDistanceToBoss(chased.m_20185_(), chased.m_20189_());
            if (distance <= STOP_DISTANCE) {
                return;
            }

            float yaw = host.yawTowards(host.bossX(), host.bossZ(), chased.m_20185_(), chased.m_20189_());
            // The step is capped at the remaining distance, so the boss never overshoots. For
            // example, with 0.5 blocks left and 0.8 blocks per tick, the step is 0.5.
            double step = Math.min(distance, state.blocksPerTick);
            double stepX = FloorShape.forwardX(yaw) * step;
            double stepZ = FloorShape.forwardZ(yaw) * step;
            host.turnTowards(chased.m_20185_(), chased.m_20189_(), state.params.get("turnRate"));

            // The move is made only if keepsInside accepts the step with STEP_KEEP_FROM_EDGE.
            // Otherwise the boss still turns this tick but does not move.
            if (host.getArena().keepsInside(host.bossX(), host.bossZ(), stepX, stepZ, STEP_KEEP_FROM_EDGE)) {
                host.getMob().m_6478_(MoverType.SELF, new Vec3(stepX, 0.0, stepZ));
            }
        }

        private void hitAround(RoyaleKingFightHost host, State state) {
            // A fresh circle is built at the boss's current position on each hit tick, separate
            // from the zone telegraph, so hits follow the boss as it moves.
            FloorShape around = FloorShape.circle(host.bossX(), host.bossZ(), state.radius);
            FloorDamage damage = FloorDamage.mech(state.params.get("damage"));

            for (ServerPlayer player : host.getHittablePlayers()) {
                if (around.contains(player.m_20185_(), player.m_20189_())) {
                    // Damage is dealt directly to each player inside the circle. Knockback uses
                    // the knock parameter horizontally and pushes away from the boss.
                    host.damagePlayer(player, damage, getName());
                    if (player.m_6084_()) {
                        BossFloor.knockAwayFrom(player, host.bossX(), host.bossZ(), state.params.get("knock"), KNOCK_VERTICAL);
                    }
                }
            }
        }
    }
}

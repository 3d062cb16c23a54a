/*
 * Defines the skeleton elite's fight kit and its two rotation moves, both run by an EliteFight
 * host. Kit gives the fight constants and an immutable rotation of Vanish then Fan of Knives. Each
 * move builds a fresh State in start, reports a fixed length and is ticked with the elapsed count.
 * Floor telegraphs placed in start or tick are resolved on the exact tick their warning ends.
 * Vanish also checks the skeleton's revealed-by-hit flag every tick and, when it is set, hands off
 * to the shared REVEALED daze through queueMove.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;
import selnenor.vault.entity.entity.elite.EliteSkeleton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * The skeleton elite's kit: {@link Vanish} (stealth, stalk behind the target, striking cone; a hit
 * mid-stalk reveals it for {@link #REVEALED_TICKS} ticks) and {@link FanOfKnives}.
 */
public final class SkeletonEliteMoves {

    /** Vulnerable window after the skeleton is struck mid-stalk. */
    private static final int REVEALED_TICKS = 30; // 1.5s

    /**
     * Shared move instances with no mutable fields of their own; everything a cast needs lives in
     * the State returned by start.
     */
    private static final Vanish VANISH = new Vanish();
    private static final FanOfKnives FAN_OF_KNIVES = new FanOfKnives();

    /**
     * Queued by Vanish when a hit lands mid-stalk; it lasts REVEALED_TICKS.
     */
    private static final EliteDaze REVEALED =
            new EliteDaze("elite_skeleton_revealed", "Revealed",
                    REVEALED_TICKS);

    /**
     * Holder for the kit and moves only, so it is never instantiated.
     */
    private SkeletonEliteMoves() {
    }

    /**
     * Holds no fields besides constants, so every answer is the same for every fight that uses it.
     */
    public static final class Kit implements EliteFightKit {

        private static final int ROTATION_GAP_TICKS = 90; // 4.5s
        private static final int IDENTITY_RGB = 0xF2F2F2; // pale bone
        private static final double AUTO_ATTACK_SHARE = 0.40;

        @Override
        public int identityRgb() {
            return IDENTITY_RGB;
        }

        @Override
        public double autoAttackShare() {
            return AUTO_ATTACK_SHARE;
        }

        @Override
        public List<BossFightAttack<EliteFight, ?>> rotation() {
            // List.of returns an immutable list, so the fight cannot add to or reorder the
            // rotation.
            return List.of(VANISH, FAN_OF_KNIVES);
        }

        @Override
        public int rotationGapTicks() {
            return ROTATION_GAP_TICKS;
        }

    }

    /**
     * Vanish → stalk to a point behind the target → striking cone. The skeleton vanishes when this
     * starts, re-steers toward a point behind the target every {@value #REPATH_TICKS} ticks, then
     * plants a {@value #STAB_WARNING_TICKS}-tick cone toward it. Taking a hit breaks the stalk and
     * queues the Revealed move instead of the strike.
     */
    static final class Vanish extends BossFightAttack<EliteFight, Vanish.State> {

        private static final int MAX_STALK_TICKS = 60; // 3s to find the target
        private static final int STAB_WARNING_TICKS = 12;
        private static final int SECOND_STAB_GAP_TICKS = 8;
        /**
         * Covers the longest enraged path: cone planted at the stalk timeout of 60, first impact
         * at 72, second cone at 80, second impact at 92, which is still under 100.
         */
        private static final int LENGTH_TICKS = 100;
        private static final int REPATH_TICKS = 8;
        private static final int FOOTPRINT_TICKS = 6;
        private static final double STALK_SPEED = 1.6;
        private static final double BEHIND_DISTANCE = 2.0;
        private static final double STRIKE_REACH = 2.5;
        private static final double ARENA_MARGIN = 1.0;
        private static final float STAB_RADIUS = 3.5f;
        private static final float STAB_ANGLE_DEGREES = 90f;
        private static final double DAMAGE = 1.5;

        static final class State {
            /**
             * Chosen once in start and never re-chosen; every later position and liveness check
             * reads this player.
             */
            private ServerPlayer target;
            /**
             * Index 0 is the first cone and index 1 the enraged second cone; strike reads them by
             * those indices.
             */
            private final List<FloorTelegraph> stabs = new ArrayList<>();
            /** Tick the FIRST cone was planted, or -1 while still stalking. */
            private int firstStabTick = -1;
            /**
             * Makes the second cone a one-time event and gates the second strike, which reads
             * stabs.get(1).
             */
            private boolean secondStabPlaced;
        }

        Vanish() {
            super("elite_skeleton_vanish", "Backstab");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            // castTarget is used without a null check here and in the stalk, so the move relies on
            // it returning a player.
            state.target = host.castTarget();
            // Only an EliteSkeleton vanishes; any other elite runs the move fully visible.
            if (host.getElite() instanceof EliteSkeleton skeleton) {
                skeleton.vanish();
            }
            host.getLevel().m_8767_(ParticleTypes.f_123759_,
                    host.bossX(), host.getElite().m_20186_() + 1.0, host.bossZ(), 16,
                    0.4, 0.8, 0.4, 0.02);
            host.sound(RuneBossSoundCue.VANISH);
            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            return LENGTH_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // Hit while stalking: end the move and queue the vulnerable Revealed window instead of
            // the strike.
            if (host.getElite() instanceof EliteSkeleton skeleton && skeleton.wasRevealedByHit()) {
                // The return below keeps the stalk and strike logic from running on the tick the
                // reveal is handled.
                host.interrupt(0);
                host.getLevel().m_8767_(ParticleTypes.f_123759_,
                        host.bossX(), host.getElite().m_20186_() + 1.0, host.bossZ(), 16,
                        0.4, 0.8, 0.4, 0.02);
                host.sound(RuneBossSoundCue.JAB);
                host.queueMove(REVEALED);
                return;
            }
            // A negative firstStabTick means no cone exists yet, so the move is still stalking.
            if (state.firstStabTick < 0) {
                stalk(host, state, elapsed);
                return;
            }
            // Example: a cone planted at elapsed 40 strikes at 52; when enraged the second cone
            // goes down at 60 and strikes at 72.
            int firstImpact = state.firstStabTick + STAB_WARNING_TICKS;
            if (elapsed == firstImpact) {
                strike(host, state.stabs.get(0));
            }
            // The second cone needs enrage, an m_6084_ check on the target and an unset flag, all
            // on exactly tick firstImpact + 8.
            if (host.isEnraged() && !state.secondStabPlaced
                    && elapsed == firstImpact + SECOND_STAB_GAP_TICKS && state.target.m_6084_()) {
                state.secondStabPlaced = true;
                state.stabs.add(placeStab(host, state.target, STAB_WARNING_TICKS));
            }
            if (state.secondStabPlaced
                    && elapsed == firstImpact + SECOND_STAB_GAP_TICKS + STAB_WARNING_TICKS) {
                strike(host, state.stabs.get(1));
            }
        }

        /** Steer toward a point behind the target; plant the strike cone on arrival (or timeout). */
        private void stalk(EliteFight host, State state, int elapsed) {
            // The spot is recomputed every tick so the reach test follows a moving target, while
            // the path is only reissued every REPATH_TICKS.
            Vec3 behind = behind(host, state.target);
            if (elapsed % REPATH_TICKS == 0) {
                host.getElite().m_21573_().m_26519_(behind.f_82479_, behind.f_82480_, behind.f_82481_,
                        STALK_SPEED);
            }
            if (elapsed % FOOTPRINT_TICKS == 0) {
                host.getLevel().m_8767_(ParticleTypes.f_123790_,
                        host.bossX(), host.getElite().m_20186_() + 0.1, host.bossZ(), 6,
                        0.2, 0, 0.2, 0);
            }
            // Reaching either the spot behind or the target itself counts, so running into the
            // target before the spot behind still triggers the strike.
            boolean inReach = host.flatDistanceToBoss(behind.f_82479_, behind.f_82481_) <= STRIKE_REACH
                    || host.flatDistanceToBoss(state.target.m_20185_(), state.target.m_20189_())
                    <= STRIKE_REACH;
            // A timeout at MAX_STALK_TICKS or a failed m_6084_ check also plants the cone, so the
            // move always leaves the stalk phase.
            if (inReach || elapsed >= MAX_STALK_TICKS || !state.target.m_6084_()) {
                host.getElite().m_21573_().m_26573_();
                // Recording elapsed switches tick out of the stalk for the rest of the cast.
                state.firstStabTick = elapsed;
                state.stabs.add(placeStab(host, state.target, STAB_WARNING_TICKS));
            }
        }

        private Vec3 behind(EliteFight host, ServerPlayer target) {
            // spotBehind returns an x and z pair; the height comes from the target.
            double[] spot = host.spotBehind(target, BEHIND_DISTANCE, ARENA_MARGIN);
            return new Vec3(spot[0], target.m_20186_(), spot[1]);
        }

        private FloorTelegraph placeStab(EliteFight host, ServerPlayer target,
                int warningTicks) {
            // The cone aims at where the target stands now and the elite is turned to face the
            // same way.
            float yaw = host.yawTowards(host.bossX(), host.bossZ(), target.m_20185_(), target.m_20189_());
            host.setBossYaw(yaw);
            host.sound(RuneBossSoundCue.BLADE_HISS);
            // The returned telegraph goes into State.stabs so the later strike can resolve the
            // same cone.
            return host.getFloor()
                    .telegraph(FloorShape.cone(host.bossX(), host.bossZ(), yaw, STAB_RADIUS,
                            STAB_ANGLE_DEGREES))
                    .impactIn(warningTicks)
                    .damage(FloorDamage.hit(DAMAGE))
                    .add();
        }

        private void strike(EliteFight host, FloorTelegraph stab) {
            if (host.getElite() instanceof EliteSkeleton skeleton) {
                // Runs on every strike, so the skeleton is visible for the swing and the impact.
                skeleton.reappear();
            }
            host.getElite().m_6674_(InteractionHand.MAIN_HAND); // visible melee swing
            host.getFloor().impact(stab, getName(), RuneBossSoundCue.SLICE, 0.8F);
        }

        @Override
        public void finish(EliteFight host, State state, boolean cancelled) {
            // Interrupted mid-stalk: never stay stealthed.
            if (host.getElite() instanceof EliteSkeleton skeleton) {
                // cancelled is not checked, so stealth never outlasts the move however it ends.
                skeleton.reappear();
            }
        }
    }

    /**
     * A ring of knife lines sweeping outward from the elite at a random rotation, each player hit
     * at most once.
     */
    static final class FanOfKnives extends BossFightAttack<EliteFight, FanOfKnives.State> {

        private static final int WINDUP_TICKS = 16;
        private static final int RECOVERY_TICKS = 6;
        private static final int KNIVES = 8;
        private static final float KNIFE_LENGTH = 9f;
        private static final float KNIFE_WIDTH = 1.1f;
        private static final double DAMAGE = 1.0;

        static final class State {
            private final List<FloorTelegraph> knives = new ArrayList<>();
        }

        FanOfKnives() {
            super("elite_skeleton_fan_of_knives", "Fan of Knives");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            // A random offset in [0, 2π/8) turns the whole fan by less than one knife spacing;
            // e.g. offset 0.3 gives knives at 0.3, about 1.085, about 1.871 rad and so on.
            double offset = host.random().nextDouble() * Math.PI * 2.0 / KNIVES;
            for (int knife = 0; knife < KNIVES; knife++) {
                // Knives sit 2π/8, about 0.785 rad, apart, so the eight lines cover a full turn.
                float yaw = (float) (offset + knife * Math.PI * 2.0 / KNIVES);
                state.knives.add(host.getFloor()
                        .telegraph(FloorShape.line(host.bossX(), host.bossZ(), yaw,
                                KNIFE_LENGTH, KNIFE_WIDTH))
                        .fill(FloorTelegraph.Fill.SWEEP)
                        .impactIn(WINDUP_TICKS)
                        .damage(FloorDamage.hit(DAMAGE))
                        .add());
            }
            host.sound(RuneBossSoundCue.BLADE_HISS);
            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            // 16 + 6 = 22 ticks in all.
            return WINDUP_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // All damage and animation happen on the single tick the wind-up ends.
            if (elapsed != WINDUP_TICKS) {
                return;
            }
            host.getElite().m_6674_(InteractionHand.MAIN_HAND);
            host.getElite().m_6674_(InteractionHand.OFF_HAND);
            // All eight lines resolve together; a player standing in several of them is hit only
            // once.
            host.getFloor().impactOncePerPlayer(state.knives, getName(),
                    RuneBossSoundCue.SLICE_HIGH, 0.6F);
        }
    }
}

package selnenor.vault.entity.boss.rune;

import selnenor.vault.entity.boss.fight.BossAttackParams;
import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The Boogieman's attacks. Each carries a {@link RuneFuryScaling} model that derives
 * its tuning from config and the boss's fury, and whose {@code Model.checks} reports
 * the telegraphed shapes to the selector's dodge-viability test.
 */
public final class BoogiemanAttacks {
    private BoogiemanAttacks() {
    }

    /** The leap's impact strength. */
    private static final float LEAP_STRENGTH = 1.2F;
    /** The shadow step's impact strength. */
    private static final float STEP_STRENGTH = 0.8F;
    /** A shadow slash's impact strength. */
    private static final float SLASH_STRENGTH = 0.6F;
    /** How long a leap's landing ring stays lit. */
    private static final int LEAP_LINGER = 16;
    /** A shadow step's linger. */
    private static final int STEP_LINGER = 10;
    /** A shadow slash's linger. */
    private static final int SLASH_LINGER = 8;
    /** How fast the Boogieman turns toward a leap's target, radians/tick. */
    private static final double LEAP_TURN_PER_TICK = 0.35;
    /** How much further than the melee spot the dodge checks place the player. */
    private static final double DODGE_SPOT_BEYOND_MELEE = 3.0;
    /** Landings and reappearances keep this far inside the arena wall. */
    private static final double ARENA_MARGIN = 1.0;
    /** The slash cone's origin sits this far behind the Boogieman's feet. */
    private static final double SLASH_ORIGIN_BEHIND_FEET = 0.4;
    /** How far the slash cone's reach extends past the configured reach to make up for the pulled-back origin. */
    private static final double SLASH_REACH_PAST_ORIGIN = 0.4;

    /**
     * Target-chase leap: a ring follows the target, locks, and the Boogieman leaps
     * onto it; fury adds further jumps ({@link #scale(RuneBossFightHost)}).
     */
    public static final class Leap extends BossFightAttack<RuneBossFightHost, Leap.State> {
        /** One cast's tuning, derived from config and Fury. */
        public record Scale(int chase, int lock, float radius, int leaps, double speed) {
        }

        /** The state carried from {@link #start} to {@link #finish}. */
        public static final class State {
            /** Derived attack tuning. */
            private final Scale scale;
            /** The declared tuning values. */
            private final BossAttackParams params;
            /** The jumps, mapped in {@link #start}. */
            private final List<Jump> plan;

            private State(Scale scale, BossAttackParams params, List<Jump> plan) {
                this.scale = scale;
                this.params = params;
                this.plan = plan;
            }
        }

        public Leap() {
            super("boogie_leap", "Leap");
        }

        /** Compute this cast's {@link Scale} from config and the given Fury. */
        static Scale scale(RuneBossFightHost host) {
            final double fury = host.getFury();
            final double dodgeRange = host.meleeSpot() + DODGE_SPOT_BEYOND_MELEE;
            return host.scaledByModel("boogie_leap", List.of("chase", "lock", "radius"), List.of("lock"),
                    p -> new RuneFuryScaling.Model<Scale>() {
                        @Override
                        public Scale compute(Map<String, Double> s) {
                            final int lock = (int) Math.round(s.get("lock"));
                            // twoFrom/threeFrom are Fury thresholds declared in config.
                            final int leaps = RuneFuryScaling.stepsReached(fury, p.get("twoFrom"), p.get("threeFrom"));
                            return new Scale((int) Math.round(s.get("chase")), lock,
                                    s.get("radius").floatValue(), leaps,
                                    RuneFuryScaling.animationSpeed(15, lock));
                        }

                        @Override
                        public List<RuneFuryScaling.DodgeCheck> checks(Scale v) {
                            return RuneFuryScaling.checks(new RuneFuryScaling.DodgeCheck(
                                    List.of(FloorShape.circle(0, dodgeRange, v.radius())),
                                    0, dodgeRange, v.lock()));
                        }
                    });
        }

        /** @return the mapped leap plan */
        @Override
        public State start(RuneBossFightHost host) {
            final Scale scale = scale(host);
            final BossAttackParams params = host.params(getId());
            // Crouch is the number of ticks the jump animation plays before take-off, and it
            // shrinks as speed grows: speed 1.5 gives round(6 / 1.5) = 4.
            final int crouch = (int) Math.round(6 / scale.speed());
            final List<Jump> plan = new ArrayList<>();
            // The first chase is pushed back when the crouch outlasts the chase, so the first
            // jump's animation start (lock - crouch) is never negative. With crouch 4 and chase 10
            // the chase starts at 0, locks at 10 and the crouch begins at 6; with chase 2 it
            // starts at 2 and locks at 4.
            int chaseStart = Math.max(0, crouch - scale.chase());
            for (int i = 0; i < scale.leaps(); i++) {
                final int lock = chaseStart + scale.chase();
                final int land = lock + scale.lock();
                plan.add(new Jump(chaseStart, lock, land, lock - crouch));
                // Each later jump chases from its previous landing plus the configured gap. For
                // example, a landing at 18 with a gap of 5 starts the next chase at 23.
                chaseStart = land + params.getTicks("gap");
            }
            return new State(scale, params, plan);
        }

        @Override
        public int length(RuneBossFightHost host, State state) {
            // The cast ends a crouch length plus 6 ticks after the last landing, so the plan must
            // hold at least one jump.
            return state.plan.get(state.plan.size() - 1).land + (int) Math.round(6 / state.scale.speed()) + 6;
        }

        @Override
        public void tick(RuneBossFightHost host, State state, int elapsed) {
            final RuneFightBossEntity boss = host.getRuneBoss();
            for (final Jump jump : state.plan) {
                if (elapsed == jump.animationStart) {
                    host.playAnimation("JumpAttack", state.scale.speed());
                }
                if (elapsed == jump.chaseStart) {
                    // Follow-telegraph: the ring stalks the player until the lock
                    // freezes it.
                    final ServerPlayer target = host.castTarget();
                    // The impact is chase + lock ticks out from the chase start, which lands it on
                    // this jump's land tick.
                    jump.circle = host.getFloor().telegraph(FloorShape.circle(
                            target.m_20185_(), target.m_20189_(), state.scale.radius()))
                            .followPlayerFor(target, state.scale.chase())
                            .impactIn(state.scale.chase() + state.scale.lock())
                            .linger(LEAP_LINGER)
                            .fill(FloorTelegraph.Fill.IN)
                            .damage(FloorDamage.mech(state.params.get("damage")))
                            .add();
                    host.sound(RuneBossSoundCue.SNARL);
                }
                // Turning stops on the lock tick, when the take-off point is taken.
                if (jump.circle != null && elapsed >= jump.chaseStart && elapsed < jump.lock) {
                    // Turn toward the followed target until the lock.
                    final Entity followed = host.getLevel().m_6815_(jump.circle.getFollowEntityId());
                    if (followed != null) {
                        host.turnTowards(followed.m_20185_(), followed.m_20189_(), LEAP_TURN_PER_TICK);
                    }
                }
                if (elapsed == jump.lock) {
                    // Remember the take-off point and disable gravity for the arc.
                    jump.fromX = boss.m_20185_();
                    jump.fromY = boss.m_20186_();
                    jump.fromZ = boss.m_20189_();
                    boss.m_20242_(true);
                    host.sound(RuneBossSoundCue.LEAP);
                }
                if (elapsed > jump.lock && elapsed < jump.land) {
                    // A parabolic arc onto the ring, with the facing aimed along the
                    // flight.
                    final double share = (double) (elapsed - jump.lock) / (jump.land - jump.lock);
                    final double[] to = host.getArena().pulledInside(
                            jump.circle.getShape().x(), jump.circle.getShape().z(), ARENA_MARGIN);
                    // Height peaks at the configured height mid-flight and is 0 at both ends. With
                    // height 3, share 0.5 gives 3 and share 0.25 gives 2.25.
                    final double arc = 4 * state.params.get("height") * share * (1 - share);
                    // The base line slides from take-off height down to the floor, so a take-off
                    // above the floor still ends on it.
                    final double baseY = jump.fromY + (host.getFloorY() - jump.fromY) * share;
                    boss.m_6034_(jump.fromX + (to[0] - jump.fromX) * share, baseY + arc,
                            jump.fromZ + (to[1] - jump.fromZ) * share);
                    // Velocity is cleared every tick so the boss does not drift between the set
                    // positions.
                    boss.m_20334_(0, 0, 0);
                    host.setBossYaw(host.yawTowards(jump.fromX, jump.fromZ, to[0], to[1]));
                }
                if (elapsed == jump.land) {
                    // This is the same pulled-in point the arc aimed at, so the landing matches
                    // the flight.
                    final double[] to = host.getArena().pulledInside(
                            jump.circle.getShape().x(), jump.circle.getShape().z(), ARENA_MARGIN);
                    boss.m_20242_(false);
                    // The arc never reaches share 1, so this teleport is what puts the boss on the
                    // landing point.
                    host.teleportBoss(to[0], to[1]);
                    host.getFloor().impact(jump.circle, getName(),
                            RuneBossSoundCue.LEAP_LAND, LEAP_STRENGTH);
                }
            }
        }

        @Override
        public void finish(RuneBossFightHost host, State state, boolean cancelled) {
            // Gravity is restored here as well, for a cast cut off mid-arc.
            host.getRuneBoss().m_20242_(false);
        }

        /** One jump's timing and where it lands. */
        private static final class Jump {
            private final int chaseStart;
            private final int lock;
            private final int land;
            private final int animationStart;

            private FloorTelegraph circle;
            private double fromX;
            private double fromY;
            private double fromZ;

            private Jump(int chaseStart, int lock, int land, int animationStart) {
                this.chaseStart = chaseStart;
                this.lock = lock;
                this.land = land;
                this.animationStart = animationStart;
            }
        }
    }

    /**
     * Shadow-step cone assault - the Boogieman vanishes, then strikes a cone at its
     * target's back. Fury can chain a second step that cuts from a turned angle.
     */
    public static final class ShadowStep extends BossFightAttack<RuneBossFightHost, ShadowStep.State> {
        /** One cast's tuning, derived from config and Fury. */
        public record Scale(int lock, float angle, int steps) {
        }

        /** The state carried from {@link #start} to {@link #finish}. */
        public static final class State {
            /** Derived attack tuning. */
            private final Scale scale;
            /** The declared tuning values. */
            private final BossAttackParams params;
            /** The steps, built in {@link #start} with absolute tick stamps. */
            private final List<Step> plan;

            private State(Scale scale, BossAttackParams params, List<Step> plan) {
                this.scale = scale;
                this.params = params;
                this.plan = plan;
            }
        }

        public ShadowStep() {
            super("boogie_step", "Shadow Step");
        }

        /** Compute this cast's {@link Scale} from config and the given Fury. */
        static Scale scale(RuneBossFightHost host) {
            final double fury = host.getFury();
            final double dodgeRange = host.meleeSpot() + DODGE_SPOT_BEYOND_MELEE;
            return host.scaledByModel("boogie_step", List.of("lock", "angle"), List.of("angle"),
                    p -> new RuneFuryScaling.Model<Scale>() {
                        @Override
                        public Scale compute(Map<String, Double> s) {
                            // secondFrom is a Fury threshold declared in config.
                            return new Scale((int) Math.round(s.get("lock")),
                                    s.get("angle").floatValue(),
                                    fury >= p.get("secondFrom") ? 2 : 1);
                        }

                        @Override
                        public List<RuneFuryScaling.DodgeCheck> checks(Scale v) {
                            // The cone behind a player standing at the dodge spot.
                            final FloorShape cone = FloorShape.cone(0,
                                    dodgeRange + p.get("back"),
                                    (float) Math.PI, p.getFloat("reach"), v.angle());
                            return RuneFuryScaling.checks(new RuneFuryScaling.DodgeCheck(
                                    List.of(cone), 0, dodgeRange, v.lock()));
                        }
                    });
        }

        /** @return the mapped step plan */
        @Override
        public State start(RuneBossFightHost host) {
            final Scale scale = scale(host);
            final BossAttackParams params = host.params(getId());
            // This is the lead the slash animation needs before the strike. A slashSpeed of 1.5
            // gives round(12 / 1.5) = 8 ticks.
            final int slashLead = (int) Math.round(12 / params.get("slashSpeed"));
            final List<Step> plan = new ArrayList<>();
            // The first step vanishes at once; later steps chain after the previous strike.
            int vanish = 0;
            for (int i = 0; i < scale.steps(); i++) {
                final int appear = vanish + params.getTicks("vanish");
                final int lock = appear + params.getTicks("chase");
                final int strike = lock + scale.lock();
                // Step 1 goes at the target's own back; later steps turn 90 degrees,
                // alternating sides.
                final double turn = i == 0 ? 0
                        : i % 2 == 1 ? Math.PI / 2 : -Math.PI / 2;
                // Reappear early enough for the slash animation to land on the
                // strike, but never before the lock.
                final int reappear = Math.max(lock, strike - slashLead);
                // With lock at tick 20, a 10-tick lock and a lead of 8, the strike is at 30 and
                // the boss reappears at 22. With a 5-tick lock, 25 - 8 = 17 is raised to 20.
                plan.add(new Step(vanish, appear, lock, strike, reappear, turn));
                // The next step vanishes gap ticks after this strike.
                vanish = strike + params.getTicks("gap");
            }
            return new State(scale, params, plan);
        }

        @Override
        public int length(RuneBossFightHost host, State state) {
            // The cast ends round(2 / slashSpeed) + 8 ticks after the last strike.
            return state.plan.get(state.plan.size() - 1).strike
                    + (int) Math.round(2 / state.params.get("slashSpeed")) + 8;
        }

        /** Aim the cone to stand on the target's back: down the step's yaw reversed, {@code back} blocks past the target. */
        private FloorShape coneBehind(Entity target, Step step, State state) {
            final double back = state.params.get("back");
            return FloorShape.cone(
                    target.m_20185_() - FloorShape.forwardX(step.yaw) * back,
                    target.m_20189_() - FloorShape.forwardZ(step.yaw) * back,
                    step.yaw, state.params.getFloat("reach"), state.scale.angle());
        }

        @Override
        public void tick(RuneBossFightHost host, State state, int elapsed) {
            final RuneFightBossEntity boss = host.getRuneBoss();
            for (final Step step : state.plan) {
                if (elapsed == step.vanish) {
                    boss.setHiddenInFight(true);
                    host.sound(RuneBossSoundCue.VANISH);
                }
                if (elapsed == step.appear) {
                    final ServerPlayer target = host.castTarget();
                    step.targetId = target.m_142049_();
                    // The yaw comes from the target's facing on this tick, in radians, plus the
                    // step's turn. It stays fixed for the whole step, while the cone keeps
                    // following the target's position.
                    step.yaw = (float) (Math.toRadians(target.m_146908_()) + step.turn);
                    step.cone = host.getFloor().telegraph(coneBehind(target, step, state))
                            .aim()
                            .impactIn(step.strike - step.appear)
                            .linger(STEP_LINGER)
                            .fill(FloorTelegraph.Fill.OUT)
                            .damage(FloorDamage.mech(state.params.get("damage")))
                            .add();
                    host.sound(RuneBossSoundCue.WHISPER, target.m_20185_(), target.m_20189_());
                }
                // This starts the tick after appear, since the cone was placed from the target on
                // that tick.
                if (step.cone != null && elapsed > step.appear && elapsed < step.lock) {
                    // The cone follows the target's back until the lock freezes it.
                    final Entity target = host.getLevel().m_6815_(step.targetId);
                    if (target != null) {
                        host.getFloor().retarget(step.cone, coneBehind(target, step, state));
                    }
                }
                if (elapsed == step.lock && step.cone != null) {
                    host.getFloor().lock(step.cone);
                    host.playSound(host.getLockSound(), step.cone.getShape().x(), 0.2, step.cone.getShape().z());
                }
                if (elapsed == step.reappear && step.cone != null) {
                    // Reappear at the cone's apex, kept inside the arena, facing the cut.
                    final double[] to = host.getArena().pulledInside(
                            step.cone.getShape().x(), step.cone.getShape().z(), ARENA_MARGIN);
                    host.teleportBoss(to[0], to[1]);
                    host.setBossYaw(step.cone.getShape().yaw());
                    boss.setHiddenInFight(false);
                    host.playAnimation("Slash", state.params.get("slashSpeed"));
                }
                if (elapsed == step.strike && step.cone != null) {
                    host.getFloor().impact(step.cone, getName(),
                            RuneBossSoundCue.SLICE, STEP_STRENGTH);
                }
            }
        }

        @Override
        public void finish(RuneBossFightHost host, State state, boolean cancelled) {
            // A step whose cone was never made skips reappearing, so this unhides the boss in
            // every case, cancelled or not.
            host.getRuneBoss().setHiddenInFight(false);
        }

        /** One step: when it vanishes, reappears, locks, and which way the cone cuts. */
        private static final class Step {
            private final int vanish;
            private final int appear;
            private final int lock;
            private final int strike;
            private final int reappear;
            private final double turn;

            private float yaw;
            private int targetId;
            private FloorTelegraph cone;

            private Step(int vanish, int appear, int lock, int strike, int reappear, double turn) {
                this.vanish = vanish;
                this.appear = appear;
                this.lock = lock;
                this.strike = strike;
                this.reappear = reappear;
                this.turn = turn;
            }
        }
    }

    /**
     * Shadow Slashes - one arc along the Boogieman's facing toward its target, with
     * a mirrored arc added once Fury reaches the configured threshold - each a
     * telegraphed cone of its own.
     */
    public static final class ShadowSlash extends BossFightAttack<RuneBossFightHost, ShadowSlash.State> {
        /** One cast's tuning, derived from config and Fury. */
        public record Scale(int warn, float angle, boolean mirror, int mirrorWarn,
                            double speed, double mirrorSpeed) {
        }

        /** The state carried from {@link #start} to {@link #finish}. */
        public static final class State {
            /** Derived attack tuning. */
            private final Scale scale;
            /** The declared tuning values. */
            private final BossAttackParams params;
            /** When the mirrored cut starts. */
            private final int mirrorStart;
            /** When the mirrored cut lands. */
            private final int mirrorLand;
            /** The first slash cone. */
            private FloorTelegraph first;
            /** The mirrored slash cone - only set once Fury reaches it. */
            private FloorTelegraph second;

            private State(Scale scale, BossAttackParams params) {
                this.scale = scale;
                this.params = params;
                // Both stamps are derived even without the mirror, and tick returns before reading
                // them in that case. With warn 12, gap 4 and mirrorWarn 10, the mirrored cut
                // starts at 16 and lands at 26.
                mirrorStart = scale.warn() + params.getTicks("gap");
                mirrorLand = mirrorStart + scale.mirrorWarn();
            }
        }

        public ShadowSlash() {
            super("boogie_slash", "Shadow Slash");
        }

        /**
         * One slash cone from the given origin: {@code side} skews it to the base or
         * mirrored arc, and the reach is extended by {@link #SLASH_REACH_PAST_ORIGIN}.
         */
        static FloorShape cone(BossAttackParams params, float angle, int side,
                               double x, double z, double yaw) {
            // Side is +1 or -1, so the two cuts are skewed by the same angle to opposite sides of
            // the yaw.
            return FloorShape.cone(x, z, (float) (yaw + side * Math.toRadians(params.get("skew"))),
                    (float) (params.get("reach") + SLASH_REACH_PAST_ORIGIN), angle);
        }

        /** Compute this cast's {@link Scale} from config and the given Fury. */
        static Scale scale(RuneBossFightHost host) {
            final double fury = host.getFury();
            final double meleeSpot = host.meleeSpot();
            return host.scaledByModel("boogie_slash", List.of("warn", "angle", "mirrorWarn"),
                    List.of("warn", "mirrorWarn"), p -> new RuneFuryScaling.Model<Scale>() {
                        @Override
                        public Scale compute(Map<String, Double> s) {
                            final int warn = (int) Math.round(s.get("warn"));
                            final int mirrorWarn = (int) Math.round(s.get("mirrorWarn"));
                            return new Scale(warn, s.get("angle").floatValue(),
                                    fury >= p.get("mirrorFrom"), mirrorWarn,
                                    RuneFuryScaling.animationSpeed(12, warn),
                                    RuneFuryScaling.animationSpeed(12, mirrorWarn));
                        }

                        @Override
                        public List<RuneFuryScaling.DodgeCheck> checks(Scale v) {
                            final List<RuneFuryScaling.DodgeCheck> checks = RuneFuryScaling.checks(
                                    new RuneFuryScaling.DodgeCheck(
                                            List.of(ShadowSlash.cone(p, v.angle(), 1, 0, -SLASH_ORIGIN_BEHIND_FEET, 0)),
                                            0, meleeSpot, v.warn()));
                            if (v.mirror()) {
                                checks.add(new RuneFuryScaling.DodgeCheck(
                                        List.of(ShadowSlash.cone(p, v.angle(), -1, 0, -SLASH_ORIGIN_BEHIND_FEET, 0)),
                                        0, meleeSpot, v.mirrorWarn()));
                            }
                            return checks;
                        }
                    });
        }

        /** @return the cast state with the first slash cone lit */
        @Override
        public State start(RuneBossFightHost host) {
            final Scale scale = scale(host);
            final State state = new State(scale, host.params(getId()));
            final ServerPlayer target = host.requireTarget();
            // The boss faces the target first, because the cone is built from its current yaw.
            host.faceTowards(target.m_20185_(), target.m_20189_());
            host.playAnimation("Slash", scale.speed());
            state.first = slashCone(host, state, 1, scale.warn());
            host.sound(RuneBossSoundCue.BLADE_HISS);
            return state;
        }

        /** A slash cone off the live model, sided for the base or mirrored arc, its origin pulled back behind the feet. */
        private FloorTelegraph slashCone(RuneBossFightHost host, State state, int side, int warn) {
            // This reads the boss's live position and facing, so the mirrored cone follows
            // wherever the boss faces at mirrorStart.
            final double originX = host.bossX() - host.bossForwardX() * SLASH_ORIGIN_BEHIND_FEET;
            final double originZ = host.bossZ() - host.bossForwardZ() * SLASH_ORIGIN_BEHIND_FEET;
            return host.getFloor()
                    .telegraph(cone(state.params, state.scale.angle(), side,
                            originX, originZ, host.getBossYaw()))
                    .impactIn(warn)
                    .linger(SLASH_LINGER)
                    .fill(FloorTelegraph.Fill.OUT)
                    .damage(FloorDamage.mech(state.params.get("damage")))
                    .add();
        }

        @Override
        public int length(RuneBossFightHost host, State state) {
            final Scale scale = state.scale;
            // The cast ends round(2 / speed) ticks after the last cut lands, plus 4.
            final int end = scale.mirror()
                    ? state.mirrorLand + (int) Math.round(2 / scale.mirrorSpeed())
                    : scale.warn() + (int) Math.round(2 / scale.speed());
            return end + 4;
        }

        @Override
        public void tick(RuneBossFightHost host, State state, int elapsed) {
            if (elapsed == state.scale.warn()) {
                host.getFloor().impact(state.first, getName(),
                        RuneBossSoundCue.SLICE, SLASH_STRENGTH);
            }
            // Without the mirror, nothing follows the first impact.
            if (!state.scale.mirror()) {
                return;
            }
            if (elapsed == state.mirrorStart) {
                // The mirrored flag is cleared in finish, including on cancel.
                host.getRuneBoss().setMirrored(true);
                host.playAnimation("Slash", state.scale.mirrorSpeed());
                state.second = slashCone(host, state, -1, state.scale.mirrorWarn());
                host.sound(RuneBossSoundCue.BLADE_HISS);
            }
            if (elapsed == state.mirrorLand && state.second != null) {
                host.getFloor().impact(state.second, getName(),
                        RuneBossSoundCue.SLICE_HIGH, SLASH_STRENGTH);
            }
        }

        @Override
        public void finish(RuneBossFightHost host, State state, boolean cancelled) {
            host.getRuneBoss().setMirrored(false);
        }
    }

}

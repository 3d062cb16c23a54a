/*
 * Defines five attacks shared between vessels, all on the same lifecycle: parameters declared in
 * the constructor, a duration from `length`, state from `start`, and events in `tick` fired when
 * `elapsed` equals a scheduled tick. Gilded Combo and Hoard Spin turn fixed animation hit frames
 * into run ticks by dividing by the speed parameter. They then place each telegraph `warn` ticks
 * before its hit and resolve it on the hit tick. Gilded Volley fans line telegraphs from the boss
 * and resolves them together, letting at most one deal damage. Rewind marks the player, hides the
 * boss just before landing, and reappears it on the mark. Its `finish` always unhides the boss.
 */
package selnenor.vault.entity.boss.vessel.attack;

import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.vessel.VesselAttack;
import selnenor.vault.entity.boss.vessel.VesselAttackParams;
import selnenor.vault.entity.boss.vessel.VesselAttackRun;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Filler, ranged and gap-closer attacks shared between the vessels.
 */
public final class VesselSharedAttacks {

    /**
     * Holder for the attack classes only, so it is never instantiated.
     */
    private VesselSharedAttacks() {
    }

    // ------------------------------------------------------------------
    //  Gilded Combo — the two-hit filler combo, each sweep trackable
    // ------------------------------------------------------------------

    /** Animation ticks at which each combo swing lands. */
    private static final int GILDED_COMBO_ANIMATION_HIT_TICKS[] = {10, 23};
    /**
     * Animation length at speed 1; `length` divides it by `speed`.
     */
    private static final int GILDED_COMBO_ANIMATION_TICKS = 45;
    /** How far behind the boss's feet each swing's cone originates. */
    private static final double SWING_ORIGIN_BEHIND_FEET = 0.6;
    private static final int SWING_LINGER_TICKS = 8;
    private static final float SWING_BURST_STRENGTH = 0.5F;

    /**
     * Keeps each swing's scaled hit tick and the cone spawned for it.
     */
    public static final class GildedCombo extends VesselAttack<GildedCombo.State> {
        static final class State {
            private final int[] hitTicks;
            private final FloorTelegraph[] cones;

            /**
             * Cones start null and are filled as each swing's warning begins.
             */
            private State(int[] hitTicks) {
                this.hitTicks = hitTicks;
                this.cones = new FloorTelegraph[hitTicks.length];
            }
        }

        public GildedCombo() {
            super("gilded_combo", "Gilded Combo", Role.FILLER, false);
            param("speed", 0.75);
            param("warn", 12.0);
            param("radius", 4.5);
            param("angle", 110.0);
            param("turn", 0.6);
            param("damage", 14.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // Defaults: 45 / 0.75 = 60 ticks.
            return (int) Math.round(GILDED_COMBO_ANIMATION_TICKS / p.get("speed"));
        }

        @Override
        public State start(VesselFight f, VesselAttackRun<State> run) {
            VesselAttackParams p = run.params();
            f.faceBossToPlayer();
            // The animation starts at tick 0, so the hit ticks below line up with its frames.
            f.playAnimation("attack_combo", p.get("speed"));
            int[] hits = new int[GILDED_COMBO_ANIMATION_HIT_TICKS.length];
            for (int i = 0; i < hits.length; i++) {
                // Scales frames to run ticks. At 0.75 the hits fall at round(13.33) = 13 and
                // round(30.67) = 31.
                hits[i] = (int) Math.round(GILDED_COMBO_ANIMATION_HIT_TICKS[i] / p.get("speed"));
            }
            return new State(hits);
        }

        @Override
        public void tick(VesselFight f, VesselAttackRun<State> run, State s, int elapsed) {
            VesselAttackParams p = run.params();
            for (int i = 0; i < s.hitTicks.length; i++) {
                int hitAt = s.hitTicks[i];
                // Spawn tick is the hit minus the warning, clamped to 0. With warn 12, the cones
                // appear at ticks 1 and 19.
                if (elapsed == Math.max(0, hitAt - p.ticks("warn"))) {
                    // Later swings first turn the boss part of the way toward the player. The
                    // first swing keeps the facing set in `start`.
                    if (i > 0) {
                        f.turnBossTowardsPlayer(p.get("turn"));
                    }
                    double[] origin = f.bossFeetOffset(SWING_ORIGIN_BEHIND_FEET);
                    // `impactIn(hitAt - elapsed)` makes the cone strike exactly on the hit tick,
                    // even when the spawn tick was clamped to 0 and the warning is shorter.
                    s.cones[i] = f.getFloor().telegraph(FloorShape.cone(origin[0], origin[1],
                                    f.getBossYaw(), (float) (p.get("radius") + 0.6), p.getFloat("angle")))
                            .damage(FloorDamage.hit(p.get("damage"))).impactIn(hitAt - elapsed)
                            .linger(SWING_LINGER_TICKS).fill(FloorTelegraph.Fill.OUT).add();
                    f.playSound(VesselSoundCue.SWING_WARN);
                }
                // The null check skips a swing whose cone was never spawned.
                if (elapsed == hitAt && s.cones[i] != null) {
                    FloorTelegraph cone = s.cones[i];
                    boolean hit = f.getFloor().impact(cone, f.attackName(getId()), VesselSoundCue.SWING,
                            SWING_BURST_STRENGTH);
                    f.maybeRift(cone.getShape(), cone.getShape().yaw(), hit);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    //  Hoard Spin — tracking two-hit spin AoE around the boss
    // ------------------------------------------------------------------

    /** Animation ticks at which each spin hit lands. */
    private static final int HOARD_SPIN_ANIMATION_HIT_TICKS[] = {10, 18};
    private static final int HOARD_SPIN_ANIMATION_TICKS = 36;
    /**
     * Animation frame of the first hit, used to delay the animation so the first warning gets its
     * full length.
     */
    private static final int HOARD_SPIN_FIRST_HIT_ANIMATION_TICK = 10;

    public static final class HoardSpin extends VesselAttack<HoardSpin.State> {
        static final class State {
            /**
             * Run tick at which the spin animation begins. Hit ticks are offset by it.
             */
            private final int animationStartTick;
            private final int[] hitTicks;
            private final FloorTelegraph[] circles;

            private State(int animationStartTick, int[] hitTicks) {
                this.animationStartTick = animationStartTick;
                this.hitTicks = hitTicks;
                this.circles = new FloorTelegraph[hitTicks.length];
            }
        }

        public HoardSpin() {
            super("hoard_spin", "Hoard Spin", Role.FILLER, false);
            param("speed", 0.7);
            param("warn", 14.0);
            param("secondWarn", 10.0);
            param("radius", 4.5);
            param("damage", 12.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // Defaults: 36 / 0.7 ≈ 51 ticks. The start delay is not added here.
            return (int) Math.round(HOARD_SPIN_ANIMATION_TICKS / p.get("speed"));
        }

        @Override
        public State start(VesselFight f, VesselAttackRun<State> run) {
            VesselAttackParams p = run.params();
            double speed = p.get("speed");
            f.faceBossToPlayer();
            // Defaults: 14 - round(10 / 0.7) = 14 - 14 = 0, so there is no delay. The hits then
            // fall at 14 and round(25.71) = 26.
            int animationStartTick = Math.max(0, p.ticks("warn")
                    - (int) Math.round(HOARD_SPIN_FIRST_HIT_ANIMATION_TICK / speed));
            int[] hits = new int[HOARD_SPIN_ANIMATION_HIT_TICKS.length];
            for (int i = 0; i < hits.length; i++) {
                hits[i] = animationStartTick + (int) Math.round(HOARD_SPIN_ANIMATION_HIT_TICKS[i] / speed);
            }
            // With no delay the animation starts now. Otherwise `tick` starts it later, and its
            // `elapsed > 0` check prevents a second start at 0.
            if (animationStartTick == 0) {
                f.playAnimation("spin_attack", speed);
            }
            f.playSound(VesselSoundCue.SPIN_WARN);
            return new State(animationStartTick, hits);
        }

        @Override
        public void tick(VesselFight f, VesselAttackRun<State> run, State s, int elapsed) {
            VesselAttackParams p = run.params();
            if (elapsed == s.animationStartTick && elapsed > 0) {
                f.playAnimation("spin_attack", p.get("speed"));
            }

            // The first hit uses `warn` and the second uses `secondWarn`. With the defaults, the
            // second circle spawns at 26 - 10 = 16.
            int[] warns = {p.ticks("warn"), p.ticks("secondWarn")};
            for (int i = 0; i < s.hitTicks.length; i++) {
                int hitAt = s.hitTicks[i];
                if (elapsed == Math.max(0, hitAt - warns[i])) {
                    // The circle follows the boss while warning, so it tracks the spin.
                    s.circles[i] = f.getFloor().telegraph(FloorShape.circle(f.bossX(), f.bossZ(),
                                    p.getFloat("radius")))
                            .damage(FloorDamage.hit(p.get("damage"))).impactIn(hitAt - elapsed)
                            .linger(8).fill(FloorTelegraph.Fill.OUT).followBoss().add();
                }
                if (elapsed == hitAt && s.circles[i] != null) {
                    FloorTelegraph circle = s.circles[i];
                    // Following stops at impact, so the resolved area is where the boss is on the
                    // hit tick.
                    circle.stopFollowing();
                    boolean hit = f.getFloor().impact(circle, f.attackName(getId()), VesselSoundCue.SWING, 0.5F);
                    // The rift uses the boss's current yaw rather than the circle shape's.
                    f.maybeRift(circle.getShape(), f.getBossYaw(), hit);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    //  Gilded Volley — a fan of blade lines thrown from the boss
    // ------------------------------------------------------------------

    private static final int VOLLEY_EXTRA_TICKS = 16;
    /** Length of the throw animation; it is stretched over the warning plus a short lead. */
    private static final double VOLLEY_ANIMATION_TICKS = 12;
    /**
     * The throw animation is stretched over warn + 4 ticks: with warn 18 the speed is 12 / 22 ≈
     * 0.55.
     */
    private static final int VOLLEY_ANIMATION_LEAD_TICKS = 4;
    private static final int VOLLEY_LINGER_TICKS = 10;

    public static final class GildedVolley extends VesselAttack<List<FloorTelegraph>> {
        public GildedVolley() {
            super("gilded_volley", "Gilded Volley", Role.RANGED_FILLER, false);
            param("blades", 3.0);
            param("spread", 22.0);
            param("warn", 18.0);
            param("length", 20.0);
            param("width", 1.6);
            param("damage", 14.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // Defaults: 18 + 16 = 34 ticks.
            return p.ticks("warn") + VOLLEY_EXTRA_TICKS;
        }

        @Override
        public List<FloorTelegraph> start(VesselFight f, VesselAttackRun<List<FloorTelegraph>> run) {
            VesselAttackParams p = run.params();
            f.faceBossToPlayer();
            f.playAnimation("attack_combo_2",
                    VOLLEY_ANIMATION_TICKS / (p.ticks("warn") + VOLLEY_ANIMATION_LEAD_TICKS));
            f.playSound(VesselSoundCue.VOLLEY);
            int blades = p.count("blades");
            List<FloorTelegraph> lines = new ArrayList<>(blades);
            for (int i = 0; i < blades; i++) {
                // Offsets are symmetric around the boss's facing. Three blades with 22° spread
                // give -22°, 0° and 22°, and four give -33°, -11°, 11° and 33°. Degrees are
                // converted to radians before being added to the boss yaw.
                double off = java.lang.Math.toRadians((i - (blades - 1) / 2.0) * p.get("spread"));
                lines.add(f.getFloor().telegraph(FloorShape.line(f.bossX(), f.bossZ(),
                                (float) (f.getBossYaw() + off), p.getFloat("length"), p.getFloat("width")))
                        .damage(FloorDamage.hit(p.get("damage"))).impactIn(p.ticks("warn"))
                        .fill(FloorTelegraph.Fill.SWEEP).linger(VOLLEY_LINGER_TICKS).add());
            }
            return lines;
        }

        @Override
        public void tick(VesselFight f, VesselAttackRun<List<FloorTelegraph>> run, List<FloorTelegraph> lines,
                int elapsed) {
            VesselAttackParams p = run.params();
            // All resolution happens on the single warn tick, matching every line's `impactIn`.
            if (elapsed != p.ticks("warn")) {
                return;
            }
            // Only the first line that hits deals damage; the rest resolve without a hit.
            // Every line still sends its blade effect.
            boolean armed = true;
            for (FloorTelegraph line : lines) {
                if (armed) {
                    // `armed` stays true until a `resolveHit` reports a hit. Every line after that
                    // is resolved without damage.
                    armed = !f.getFloor().resolveHit(line, f.attackName(getId()), 0.0F);
                } else {
                    f.getFloor().resolveWithoutHit(line);
                }
                FloorShape shape = line.getShape();
                f.send(new ClientboundVesselEffectMessage(ClientboundVesselEffectMessage.Kind.BLADE,
                        shape.x(), f.getFloorY(), shape.z(), 0, 0, shape.yaw(),
                        shape.length(), f.getPhase().getColor()));
            }
            f.playSound(VesselSoundCue.VOLLEY_FLY);
        }
    }

    // ------------------------------------------------------------------
    //  Rewind — vanish, MARK the player, reappear on them
    // ------------------------------------------------------------------

    private static final int REWIND_EXTRA_TICKS = 32;
    /**
     * The boss vanishes this many ticks before it lands. With the defaults, `land` is 26, so it
     * vanishes at tick 20.
     */
    private static final int REWIND_VANISH_BEFORE_LANDING_TICKS = 6;
    private static final double REWIND_CAST_ANIMATION_SPEED = 2.0;
    private static final double REWIND_CLAP_ANIMATION_SPEED = 1.4;
    private static final int MARK_LINGER_TICKS = 6;

    /**
     * The run state is the MARK ring created in `start`.
     */
    public static final class Rewind extends VesselAttack<FloorTelegraph> {
        public Rewind() {
            super("rewind", "Rewind", Role.GAP_CLOSER, false);
            param("follow", 14.0);
            param("lock", 12.0);
            param("radius", 3.2);
            param("damage", 40.0);
            param("exposed", 24.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // Defaults: 14 + 12 + 32 = 58 ticks.
            return p.ticks("follow") + p.ticks("lock") + REWIND_EXTRA_TICKS;
        }

        @Override
        public FloorTelegraph start(VesselFight f, VesselAttackRun<FloorTelegraph> run) {
            VesselAttackParams p = run.params();
            // Landing tick, which matches the ring's `impactIn`.
            int land = p.ticks("follow") + p.ticks("lock");
            f.setCast(f.attackName(getId()), land);
            f.playAnimation("spell", REWIND_CAST_ANIMATION_SPEED);
            f.playSound(VesselSoundCue.REWIND);
            // the MARK's lock point rides the player through `follow`, then locks
            return f.getFloor().telegraph(FloorShape.circle(f.getTarget().x(), f.getTarget().z(),
                            p.getFloat("radius")))
                    .style(FloorTelegraph.Style.MARK).damage(FloorDamage.mech(p.get("damage")))
                    .followPlayerFor(f.getTarget().requirePlayer(), p.ticks("follow")).impactIn(land)
                    .fill(FloorTelegraph.Fill.IN).linger(MARK_LINGER_TICKS).add();
        }

        @Override
        public void tick(VesselFight f, VesselAttackRun<FloorTelegraph> run, FloorTelegraph ring, int elapsed) {
            VesselAttackParams p = run.params();
            int land = p.ticks("follow") + p.ticks("lock");
            if (elapsed == land - REWIND_VANISH_BEFORE_LANDING_TICKS) {
                f.setHidden(true);
                f.effect(ClientboundVesselEffectMessage.Kind.VANISH, f.bossX(), 0.0, f.bossZ(), 0.0F);
            }
            // The boss reappears at the ring's current centre, where it locked after following the
            // player, facing the target.
            if (elapsed == land) {
                f.setHidden(false);
                FloorShape s = ring.getShape();
                f.teleportBoss(s.x(), s.z(), f.yawTowards(s.x(), s.z(), f.getTarget().x(), f.getTarget().z()));
                f.playAnimation("weapon_clap", REWIND_CLAP_ANIMATION_SPEED);
                boolean hit = f.getFloor().impact(ring, f.attackName(getId()), VesselSoundCue.CLAP, 1.0F);
                // The exposed window is granted only when the clap misses and the parameter is
                // positive.
                if (!hit && p.ticks("exposed") > 0) {
                    f.setExposed(p.ticks("exposed"));
                }
            }
        }

        @Override
        public void finish(VesselFight f, VesselAttackRun<FloorTelegraph> run, FloorTelegraph ring,
                boolean cancelled) {
            // Clears the hidden flag however the run ends, so a cancel during the vanish window
            // does not leave the boss hidden.
            f.setHidden(false);
        }
    }
}

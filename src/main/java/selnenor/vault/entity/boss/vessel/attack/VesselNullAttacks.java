/*
 * Defines three boss attacks that share one lifecycle: the constructor declares tunable parameters
 * with defaults, `length` gives the run's duration in ticks, `start` sets up the cast and returns
 * per-run state, and `tick` fires each event when `elapsed` equals its scheduled tick. Blitz keeps
 * an array with one slot per blink, which fills as each blink's schedule begins. Null Stomp keeps
 * the slam circle so it can resolve it and then emit waves on a fixed gap. Last Call keeps no
 * state. It seals the arena in `start`, and its `finish` unseals the arena and, unless cancelled,
 * queues the configured round of attacks.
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

import java.util.List;

/**
 * The Null-tier attacks: <em>Blitz</em>, <em>Null Stomp</em> and <em>Last Call</em>.
 */
public final class VesselNullAttacks {

    /**
     * Holder for the attack classes only, so it is never instantiated.
     */
    private VesselNullAttacks() {
    }

    // ------------------------------------------------------------------
    //  Blitz — blinks (a chain of lock-then-slash), with behind-the-player deception
    // ------------------------------------------------------------------

    private static final int BLITZ_RECOVER_TICKS = 6;
    /**
     * Tail added once after the last blink; it is in `length` but not in the cast bar.
     */
    private static final int BLITZ_EXTRA_TICKS = 10;
    private static final double BLITZ_CAST_ANIMATION_SPEED = 3.0;
    /**
     * Distance behind the player for odd-indexed blinks.
     */
    private static final double BLINK_BEHIND_PLAYER = 2.4;
    /**
     * Distance in front of the player for even-indexed blinks, including the first.
     */
    private static final double BLINK_IN_FRONT_OF_PLAYER = 2.6;
    private static final float LANDING_SPOT_RADIUS = 1.2F;
    /**
     * The cone's apex is pulled back this far from the landing point, against the facing
     * direction, so the slash also covers the ground at the boss's feet.
     */
    private static final double SWING_ORIGIN_BEHIND_FEET = 0.6;
    private static final int LANDING_LINGER_TICKS = 4;
    private static final int SWING_LINGER_TICKS = 8;
    private static final float SWING_BURST_STRENGTH = 0.6F;
    private static final double BLINK_SOUND_HEIGHT = 1.0;

    /**
     * The run state holds one slot per blink. Each slot stays null until that blink's start tick,
     * when its position and telegraphs are locked in.
     */
    public static final class Blitz extends VesselAttack<Blitz.Blink[]> {
        /** One blink: where the boss lands and the cone it then slashes. */
        static final class Blink {
            /**
             * Position and yaw are captured when the blink locks, so the later teleport and slash
             * ignore where the player moves afterwards.
             */
            private final double x, z;
            private final float yaw;
            private final FloorTelegraph landing;
            private final FloorTelegraph cone;

            private Blink(double x, double z, float yaw, FloorTelegraph landing, FloorTelegraph cone) {
                this.x = x;
                this.z = z;
                this.yaw = yaw;
                this.landing = landing;
                this.cone = cone;
            }
        }

        public Blitz() {
            super("blitz", "Blitz", Role.ROTATION, false);
            param("blinks", 3.0);
            param("warn", 14.0);
            param("swing", 7.0);
            param("radius", 4.5);
            param("angle", 120.0);
            param("damage", 16.0);
        }

        /**
         * Ticks one blink occupies: warning, then swing, then recovery. With warn 14 and swing 7
         * as ticks, that is 14 + 7 + 6 = 27.
         */
        private static int span(VesselAttackParams p) {
            return p.ticks("warn") + p.ticks("swing") + BLITZ_RECOVER_TICKS;
        }

        @Override
        public int length(VesselAttackParams p) {
            // With the defaults this is 3 × 27 + 10 = 91 ticks.
            return p.count("blinks") * span(p) + BLITZ_EXTRA_TICKS;
        }

        @Override
        public Blink[] start(VesselFight f, VesselAttackRun<Blink[]> run) {
            VesselAttackParams p = run.params();
            // The cast bar spans every blink but not the trailing extra ticks.
            f.setCast(f.attackName(getId()), p.count("blinks") * span(p));
            f.playAnimation("spell", BLITZ_CAST_ANIMATION_SPEED);
            // Empty slots; `tick` fills slot i at tick i × span.
            return new Blink[p.count("blinks") ];
        }

        @Override
        public void tick(VesselFight f, VesselAttackRun<Blink[]> run, Blink[] blks, int elapsed) {
            VesselAttackParams p = run.params();
            int warn = p.ticks("warn");
            int swing = p.ticks("swing");
            int n = blks.length;
            // Every blink is checked on every tick, and only events whose scheduled tick equals
            // `elapsed` fire. Blink i starts at i × span, so with span 27 the blinks begin at 0,
            // 27 and 54.
            for (int i = 0; i < n; i++) {
                int s0 = i * span(p);
                if (elapsed == s0) {
                    // Odd blinks land just behind the player; even blinks land in front of them.
                    double[] pt = (i % 2 == 1) ? f.pointBehindPlayer(BLINK_BEHIND_PLAYER)
                            : f.pointInFrontOfPlayer(BLINK_IN_FRONT_OF_PLAYER);
                    // The yaw points from the landing spot to the target's current position, so
                    // the slash faces where the player stood at lock time.
                    float yaw = f.yawTowards(pt[0], pt[1], f.getTarget().x(), f.getTarget().z());
                    double fx = FloorShape.forwardX(yaw);
                    double fz = FloorShape.forwardZ(yaw);
                    // The landing MARK carries no damage and is due at `warn`. At that tick it is
                    // resolved without a hit, just as the boss appears there.
                    FloorTelegraph landing = f.getFloor().telegraph(FloorShape.circle(pt[0], pt[1], LANDING_SPOT_RADIUS))
                            .style(FloorTelegraph.Style.MARK).impactIn(warn)
                            .fill(FloorTelegraph.Fill.IN).linger(LANDING_LINGER_TICKS).add();
                    // the slash cone fans out from where the boss lands
                    FloorTelegraph cone = f.getFloor().telegraph(FloorShape.cone(
                                    pt[0] - fx * SWING_ORIGIN_BEHIND_FEET, pt[1] - fz * SWING_ORIGIN_BEHIND_FEET, yaw,
                                    (float) (p.get("radius") + 0.6), p.getFloat("angle")))
                            .damage(FloorDamage.mech(p.get("damage"))).impactIn(warn + swing)
                            .fill(FloorTelegraph.Fill.OUT).linger(SWING_LINGER_TICKS).add();
                    // Later events read this stored blink rather than recomputing, which keeps the
                    // teleport and the cone consistent.
                    blks[i] = new Blink(pt[0], pt[1], yaw, landing, cone);
                    f.playSound(VesselSoundCue.BLINK_WARN, pt[0], BLINK_SOUND_HEIGHT, pt[1]);
                }
                // Skips blinks whose start tick has not yet come.
                Blink b = blks[i];
                if (b == null) {
                    continue;
                }
                // Arrival matches the landing telegraph's `impactIn(warn)`.
                if (elapsed == s0 + warn) {
                    f.getFloor().resolveWithoutHit(b.landing);
                    f.teleportBoss(b.x, b.z, b.yaw);
                    f.playAnimation("attack_combo_2", 1.0);
                    f.playSound(VesselSoundCue.BLINK, b.x, BLINK_SOUND_HEIGHT, b.z);
                }
                // The slash resolves on the same tick as the cone's `impactIn(warn + swing)`. The
                // hit result is passed on to `maybeRift`.
                if (elapsed == s0 + warn + swing) {
                    boolean hit = f.getFloor().impact(b.cone, f.attackName(getId()), VesselSoundCue.SWING, SWING_BURST_STRENGTH);
                    f.maybeRift(b.cone.getShape(), b.cone.getShape().yaw(), hit);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    //  Null Stomp — a ground slam around the boss, followed by expanding waves
    // ------------------------------------------------------------------

    private static final int NULL_STOMP_EXTRA_TICKS = 34;
    /**
     * Animation tick at which the slam visually lands. Dividing it by the warn ticks sets the
     * playback speed so the beat falls on the strike: with warn 26 the speed is 28 / 26 ≈ 1.08.
     */
    private static final double STOMP_ANIMATION_IMPACT_TICK = 28.0;
    private static final float NULL_STOMP_BURST_STRENGTH = 1.3F;
    /**
     * Band width and height passed through to each wave.
     */
    private static final float WAVE_BAND = 0.9F;
    private static final float WAVE_HEIGHT = 0.55F;

    /**
     * The run state is the slam circle created in `start`.
     */
    public static final class NullStomp extends VesselAttack<FloorTelegraph> {
        public NullStomp() {
            super("null_stomp", "Null Stomp", Role.ROTATION, false);
            param("warn", 26.0);
            param("radius", 6.5);
            param("damage", 55.0);
            param("waves", 3.0);
            param("waveGap", 12.0);
            param("waveTo", 18.0);
            param("waveSpeed", 0.65);
            param("waveDamage", 18.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // Warning, plus the gaps between waves, plus a tail after the last wave is spawned.
            // Defaults give 26 + 2 × 12 + 34 = 84.
            return p.ticks("warn") + (p.count("waves") - 1) * p.ticks("waveGap") + NULL_STOMP_EXTRA_TICKS;
        }

        @Override
        public FloorTelegraph start(VesselFight f, VesselAttackRun<FloorTelegraph> run) {
            VesselAttackParams p = run.params();
            f.faceBossToPlayer();
            // The ground slam's impact beat lands on the telegraph's strike tick.
            f.playAnimation("stomp", STOMP_ANIMATION_IMPACT_TICK / p.ticks("warn"));
            f.setCast(f.attackName(getId()), p.ticks("warn"));
            f.playSound(VesselSoundCue.ROAR_VOID);
            // The circle is centred on the boss's position at start and strikes at `warn`.
            return f.getFloor().telegraph(FloorShape.circle(f.bossX(), f.bossZ(), p.getFloat("radius")))
                    .damage(FloorDamage.mech(p.get("damage"))).impactIn(p.ticks("warn"))
                    .fill(FloorTelegraph.Fill.OUT).add();
        }

        @Override
        public void tick(VesselFight f, VesselAttackRun<FloorTelegraph> run, FloorTelegraph circle, int elapsed) {
            VesselAttackParams p = run.params();
            int warn = p.ticks("warn");
            String name = f.attackName(getId());
            // The slam resolves on the tick the circle was told to impact.
            if (elapsed == warn) {
                f.getFloor().impact(circle, name, VesselSoundCue.STOMP, NULL_STOMP_BURST_STRENGTH);
            }
            // Waves: one at the slam, then one every waveGap ticks, up to `waves` in total.
            int since = elapsed - warn;
            // Clamped to at least 1 so that a zero gap cannot make the modulo and division below
            // fail.
            int gap = Math.max(1, p.ticks("waveGap"));
            // A wave spawns when `since` is a non-negative multiple of the gap and fewer than
            // `waves` have been spawned. With warn 26, gap 12 and waves 3, waves appear at ticks
            // 26, 38 and 50. At 62, since / gap is 3, so nothing more spawns.
            if (since >= 0 && since % gap == 0 && since / gap < p.count("waves")) {
                // Each wave starts at the slam radius around the boss's position at that tick and
                // expands toward `waveTo`.
                f.getFloor().addWave(f.bossX(), f.bossZ(), p.getFloat("radius"),
                        p.getFloat("waveTo"), p.getFloat("waveSpeed"), WAVE_BAND, WAVE_HEIGHT,
                        FloorDamage.mech(p.get("waveDamage")), name + " (wave)");
            }
        }
    }

    // ------------------------------------------------------------------
    //  Last Call — desperation: seal the arena, then queue the final round
    // ------------------------------------------------------------------

    private static final double LAST_CALL_ANIMATION_SPEED = 1.2;
    private static final String LAST_CALL_BANNER_LINE = "One last round";

    /**
     * Carries no state, so `start` returns null.
     */
    public static final class LastCall extends VesselAttack<Void> {
        public LastCall() {
            super("last_call", "Last Call", Role.DESPERATION, false);
            param("sealTicks", 40.0);
            param("exposed", 120.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // Covers only the sealed window; the queued round runs after this attack ends.
            return p.ticks("sealTicks");
        }

        @Override
        public Void start(VesselFight f, VesselAttackRun<Void> run) {
            VesselAttackParams p = run.params();
            // Moves the boss to the arena centre, facing the target.
            f.teleportBoss(f.getCentreX(), f.getCentreZ(), f.yawTowards(f.getCentreX(), f.getCentreZ(),
                    f.getTarget().x(), f.getTarget().z()));
            f.playAnimation("spell", LAST_CALL_ANIMATION_SPEED);
            f.setCast(f.attackName(getId()), p.ticks("sealTicks"));
            f.playSound(VesselSoundCue.LAST_CALL);
            f.banner(f.attackName(getId()), f.getPhase().getColor(), LAST_CALL_BANNER_LINE);
            // The seal stays on until `finish` clears it.
            f.setSealed(true);
            return null;
        }

        @Override
        public void tick(VesselFight f, VesselAttackRun<Void> run, Void s, int elapsed) {
            // queueing happens in finish
        }

        @Override
        public void finish(VesselFight f, VesselAttackRun<Void> run, Void s, boolean cancelled) {
            // Unsealing happens before the cancel check, so a cancelled run also reopens the
            // arena.
            f.setSealed(false);
            // A cancelled run queues nothing.
            if (cancelled) {
                return;
            }
            // Queue the configured round; only its last attack is followed by the exposed window.
            java.util.List<String> round = f.getRules().getLastCall().getRound();
            for (int i = 0; i < round.size(); i++) {
                // Every attack but the last gets 0. For a round of three, the delays are 0, 0,
                // then `exposed` (120 with the default).
                f.queueAttack(round.get(i), i == round.size() - 1 ? run.params().ticks("exposed") : 0);
            }
        }
    }
}

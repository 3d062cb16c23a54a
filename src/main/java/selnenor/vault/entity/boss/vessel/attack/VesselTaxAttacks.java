package selnenor.vault.entity.boss.vessel.attack;

import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.vessel.VesselAttack;
import selnenor.vault.entity.boss.vessel.VesselAttackParams;
import selnenor.vault.entity.boss.vessel.VesselAttackRun;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.vessel.VesselFloorRoutine;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/// Rotation attacks of the tax set: Collection, The Ledger, Tax Sweep and Roulette.
public final class VesselTaxAttacks {
    private VesselTaxAttacks() {}

    /// A tether drains coins from the target and heals the boss. Breaking the tether exposes the boss; if it runs its
    /// full length, the target takes the foreclosure damage.
    public static final class Collection extends VesselAttack<Void> {
        /// Extra ticks after the tether channel ends.
        private static final int EXTRA = 4;

        private static final double ANIM_SPEED = 0.6;
        private static final int DRAIN_EVERY = 10;
        /**
         * Per-second rates are scaled to the amount applied on each drain tick: drainPerSecond 6.0
         * gives 0.03 per drain, and healPerSecond 0.4 gives 0.002.
         */
        private static final double PER_SECOND_TO_PER_DRAIN = 0.005;
        /// How long the boss stays exposed after the tether breaks.
        private static final int EXPOSED_TICKS = 16;
        /// The burst shown on the target when the collection fails.
        private static final float BURST_RADIUS = 2.5f;
        private static final float BURST_STRENGTH = 1.2f;
        private static final double PLAYER_CENTRE = 0.9;

        public Collection() {
            super("collection", "Collection", Role.ROTATION, false);

            param("maxTicks", 160.0);
            param("breakShare", 1.5);
            param("drainPerSecond", 6.0);
            param("healPerSecond", 0.4);
            param("failDamage", 50.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // The run lasts EXTRA ticks past the foreclosure tick, so that tick always falls
            // inside it.
            return p.ticks("maxTicks") + EXTRA;
        }

        @Override
        public Void start(VesselFight fight, VesselAttackRun<Void> run) {
            VesselAttackParams p = run.params();

            fight.faceBossToPlayer();
            fight.playAnimation("spell", ANIM_SPEED);
            fight.setCast(fight.attackName(getId()), p.ticks("maxTicks"));
            fight.playSound(VesselSoundCue.TETHER);
            // breakShare is given in percent and passed on as a fraction: 1.5 becomes 0.015.
            fight.startTether(p.get("breakShare") / 100D);
            return null;
        }

        @Override
        public void tick(VesselFight fight, VesselAttackRun<Void> run, Void state, int t) {
            // Once the tether has broken the run is marked finished, so the break, the exposure
            // and any later drain or foreclosure happen only once.
            if (run.isFinished()) return;
            var p = run.params();
            var target = fight.getTarget();

            // The tether was broken: end the attack and expose the boss.
            if (fight.isTetherBroken()) {
                // This returns before the drain and foreclosure checks, so a tether broken on the
                // foreclosure tick never also forecloses.
                run.markFinished();
                fight.stopTether();

                // Break sound and effect at the target's position.
                fight.playSound(VesselSoundCue.TETHER_BREAK, target.x(), 1, target.z());
                fight.effect(
                    ClientboundVesselEffectMessage.Kind.TETHER_BREAK,
                    target.x(), PLAYER_CENTRE, target.z(), 0
                );
                fight.setExposed(EXPOSED_TICKS);

                return;
            }

            // Every interval, drain coins from the target and heal the boss.
            if (t > 0 && t % DRAIN_EVERY == 0) {
                // The t > 0 test skips tick 0, which would otherwise count as a drain tick because
                // 0 % DRAIN_EVERY is 0. Drains then fall on ticks 10, 20 and so on. With maxTicks
                // 160 the last drain shares the foreclosure tick.
                var drained = target.drainCoins(p.get("drainPerSecond") * PER_SECOND_TO_PER_DRAIN);
                if (drained > 0) {
                    fight.send(new ClientboundVesselEffectMessage(
                        ClientboundVesselEffectMessage.Kind.DRAIN,
                        target.x(), fight.getFloorY() + PLAYER_CENTRE, target.z(),
                        fight.bossX(), fight.bossZ(),
                        (float) drained, 0,
                        fight.getPhase().getColor()
                    ));
                }

                fight.healBoss(p.get("healPerSecond") * PER_SECOND_TO_PER_DRAIN);
            }

            // The tether held for its full length: foreclosure.
            if (t == p.ticks("maxTicks")) {
                // The run is not marked finished here, so ticks keep arriving during the EXTRA
                // ticks after foreclosure.
                fight.stopTether();
                target.damage(FloorDamage.mech(p.get("failDamage")), fight.attackName(getId()) + " (foreclosure)");

                // Impact burst on the target.
                fight.send(new ClientboundVesselEffectMessage(
                    ClientboundVesselEffectMessage.Kind.IMPACT_CIRCLE,
                    target.x(), fight.getFloorY(), target.z(), 0, 0,
                    BURST_RADIUS, BURST_STRENGTH, fight.getPhase().getColor()
                ));

                fight.playSound(VesselSoundCue.FORECLOSE, target.x(), 1, target.z());
            }
        }

        @Override
        public void finish(VesselFight fight, VesselAttackRun<Void> run, Void state, boolean cancelled) {
            // This runs on every finish, cancelled or not, so a tether started in start never
            // outlives the run.
            fight.stopTether();
        }
    }

    /// Stamps on the floor: two checkerboard sets of opposite parity, and with enough stamps a set of stripes.
    public static final class Ledger extends VesselAttack<Ledger.State> {
        static final class State {
            private final double ox;
            private final double oz;
            private final List<FloorTelegraph> sets = new ArrayList<>();

            private State(double ox, double oz) {
                this.ox = ox;
                this.oz = oz;
            }
        }

        /// Extra ticks after the last set lands.
        private static final int EXTRA = 18;
        private static final double ANIM_SPEED = 0.5;
        /// Ticks the stamps linger after impact.
        private static final int LINGER = 10;
        /// The stamp count from which the stripes set appears.
        private static final int TOTAL_STAMP = 3;
        private static final float TOTAL_BEAM_YAW = (float) (Math.PI / 2);

        public Ledger() {
            super("ledger", "The Ledger", Role.ROTATION, false);

            param("size", 4.0);
            param("radius", 28.5);
            param("warn", 30.0);
            param("gap", 30.0);
            param("damage", 35.0);
            param("stamps", 2.0);
        }

        private static int lastSetStart(VesselAttackParams p) {
            // The tick on which the last set is placed. With 2 stamps and a gap of 30 it is tick
            // 30.
            return (p.count("stamps") - 1) * p.ticks("gap");
        }

        @Override
        public int length(VesselAttackParams p) {
            // With the defaults this is 30 + 30 + 18 = 78 ticks. The cast bar covers the first 60.
            return lastSetStart(p) + p.ticks("warn") + EXTRA;
        }

        @Override
        public State start(VesselFight fight, VesselAttackRun<State> run) {
            VesselAttackParams p = run.params();

            fight.playAnimation("weapon_clap", ANIM_SPEED);
            // The cast bar ends when the last set lands.
            fight.setCast(fight.attackName(getId()), lastSetStart(p) + p.ticks("warn"));
            fight.playSound(VesselSoundCue.LEDGER);

            // Half the time the grid is shifted by half a square.
            double shift = fight.randomUnit() < 0.5 ? 0 : p.get("size") / 2;
            // With size 4 the shift is 2 on both axes, so the whole grid moves diagonally by half
            // a square.
            State state = new State(fight.getCentreX() + shift, fight.getCentreZ() + shift);

            // The first checker set.
            state.sets.add(stamp(fight, p, FloorShape.checker(state.ox, state.oz, p.getFloat("radius"), p.getFloat("size"), 0)));

            return state;
        }

        private FloorTelegraph stamp(VesselFight fight, VesselAttackParams p, FloorShape shape) {
            return fight.getFloor()
                .telegraph(shape)
                .damage(FloorDamage.mech(p.get("damage")))
                .impactIn(p.ticks("warn"))
                .fill(FloorTelegraph.Fill.FLAT)
                .linger(LINGER)
                .add();
        }

        @Override
        public void tick(VesselFight fight, VesselAttackRun<State> run, State state, int t) {
            VesselAttackParams p = run.params();
            int gap = p.ticks("gap");

            // The second set, on the other checker parity.
            if (p.count("stamps") >= 2 && t == gap) {
                state.sets.add(stamp(
                    fight, p,
                    FloorShape.checker(state.ox, state.oz, p.getFloat("radius"), p.getFloat("size"), 1)
                ));
                fight.playSound(VesselSoundCue.LEDGER);
            }

            // The third set: stripes of random parity along a random axis.
            if (p.count("stamps") >= TOTAL_STAMP && t == gap * 2) {
                // Parity and axis are rolled separately. The yaw is either 0 or a quarter turn.
                int parity = fight.randomUnit() < 0.5 ? 0 : 1;
                float yaw = fight.randomUnit() < 0.5 ? 0 : TOTAL_BEAM_YAW;

                state.sets.add(stamp(
                    fight, p,
                    FloorShape.stripes(state.ox, state.oz, p.getFloat("radius"), p.getFloat("size"), parity, yaw)
                ));
                fight.playSound(VesselSoundCue.LEDGER_TOTAL);
            }

            String source = fight.attackName(getId());
            // Set i is placed on tick i * gap and lands warn ticks later. With the defaults that
            // is tick 30 for set 0 and tick 60 for set 1. This check runs after the set for this
            // tick has been added, so a warn of 0 still lands it.
            for (int i = 0; i < state.sets.size(); i++) {
                if (t == i * gap + p.ticks("warn")) {
                    fight.getFloor().impact(state.sets.get(i), source, VesselSoundCue.STAMP, 1.0F);
                }
            }
        }
    }

    /// A cone swept in front of the boss, after which it stands exposed.
    public static final class TaxSweep extends VesselAttack<FloorTelegraph> {
        /// How far behind the boss's feet the cone starts; also added to its reach.
        private static final double REACH_PAD = 0.8;
        /// Length of the swing animation in ticks; it is scaled to fit the warning.
        private static final double ANIM_TICKS = 12;
        /// Extra ticks after the exposed window.
        private static final int EXTRA = 6;
        private static final float SWING_STRENGTH = 1.3f;

        public TaxSweep() {
            super("tax_cone", "Tax Sweep", Role.ROTATION, false);

            param("warn", 26.0);
            param("radius", 10.0);
            param("angle", 160.0);
            param("damage", 45.0);
            // Ticks the boss stays exposed after the hit.
            param("exposed", 24.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // The exposed window comes inside the run: 26 + 24 + 6 = 56 ticks with the defaults.
            return p.ticks("warn") + p.ticks("exposed") + EXTRA;
        }

        @Override
        public FloorTelegraph start(VesselFight fight, VesselAttackRun<FloorTelegraph> run) {
            var p = run.params();

            fight.faceBossToPlayer();
            // The swing plays over the warning. With warn 26 the speed is 12 / 26, about 0.46.
            fight.playAnimation("attack_combo_2", ANIM_TICKS / p.ticks("warn"));
            fight.setCast(fight.attackName(getId()), p.ticks("warn"));
            fight.playSound(VesselSoundCue.TAX_DRAW);

            // The cone starts REACH_PAD behind the feet and its radius is padded by the same
            // amount, so its reach in front of the feet stays at radius.
            var feet = fight.bossFeetOffset(REACH_PAD);

            return fight.getFloor().telegraph(FloorShape.cone(
                feet[0], feet[1],
                fight.getBossYaw(), (float) (p.get("radius") + REACH_PAD), p.getFloat("angle")
            ))
                .damage(FloorDamage.mech(p.get("damage")))
                .impactIn(p.ticks("warn"))
                .fill(FloorTelegraph.Fill.OUT)
                .linger(12)
                .add();
        }

        @Override
        public void tick(VesselFight fight, VesselAttackRun<FloorTelegraph> run, FloorTelegraph swing, int t) {
            var p = run.params();
            if (t != p.ticks("warn")) return;

            fight.getFloor().impact(swing, fight.attackName(getId()), VesselSoundCue.SWING_HEAVY, SWING_STRENGTH);

            // An exposed value of 0 turns the exposure off.
            if (p.ticks("exposed") > 0) {
                fight.setExposed(p.ticks("exposed"));
            }
        }
    }

    /// A wheel of wedges spins with ever longer hops. When it stops, every wedge but the lit one is struck.
    public static final class Roulette extends VesselAttack<Void> {
        private static final double ANIM_SPEED = 0.8;

        public Roulette() {
            super("roulette", "Roulette", Role.ROTATION, false);

            param("wedges", 6.0);
            param("spinTicks", 110.0);
            param("firstHop", 2.0);
            param("lastHop", 12.0);
            param("warn", 26.0);
            param("damage", 60.0);
            // Cast ticks before the wheel starts.
            param("cast", 20.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // Only the cast; the wheel itself runs on as a floor routine.
            return p.ticks("cast");
        }

        @Override
        public Void start(VesselFight fight, VesselAttackRun<Void> run) {
            var p = run.params();

            fight.faceBossToPlayer();
            fight.playAnimation("weapon_clap", ANIM_SPEED);
            // The cast bar spans the cast, the spin and the final warning: 20 + 110 + 26 = 156
            // ticks with the defaults. That is well past this attack's own length.
            fight.setCast(fight.attackName(getId()), p.ticks("cast") + p.ticks("spinTicks") + p.ticks("warn"));
            fight.playSound(VesselSoundCue.ROULETTE);

            // The wheel is started in tick, once the cast ends.
            return null;
        }

        @Override
        public void tick(VesselFight fight, VesselAttackRun<Void> run, Void state, int t) {
            if (t == run.params().ticks("cast")) {
                // The wheel runs as a floor routine from here and keeps counting ticks from its
                // own construction.
                fight.getVesselFloor().startRoutine(new RouletteWheel(fight, run.params(), fight.attackName(getId())));
            }
        }
    }

    /**
     * The lit wedge hops round the wheel on the ticks collected by hopTicks. It stops on the last
     * of them, and every other wedge strikes warn ticks later.
     */
    static final class RouletteWheel implements VesselFloorRoutine {
        private final VesselAttackParams p;
        private final String source;

        private final int wedges;
        private final float arc;

        private int wedge;
        private final FloorTelegraph lit;
        private final List<FloorTelegraph> losing = new ArrayList<>();

        private final int startAt;
        private final Set<Integer> hops = new HashSet<>();
        private final int stopAt;

        RouletteWheel(VesselFight fight, VesselAttackParams p, String source) {
            this.p = p;
            this.source = source;

            this.wedges = p.count("wedges");
            // Wedge width in degrees: 6 wedges gives 60.
            this.arc = 360f / this.wedges;
            // Routine ticks are counted from this tick, so t is 0 on the construction tick.
            this.startAt = fight.getTick();

            this.stopAt = hopTicks(p, this.hops);

            // The lit (safe) wedge starts at a random index.
            this.wedge = fight.randomIndex(this.wedges);
            // The safe marker is timed to resolve on the same tick the losing wedges strike.
            this.lit = fight.getFloor()
                .telegraph(wedgeShape(fight, this.wedge))
                .style(FloorTelegraph.Style.SAFE)
                .impactIn(this.stopAt + p.ticks("warn"))
                .fill(FloorTelegraph.Fill.FLAT)
                .linger(8)
                .add();
        }

        /// Collects the tick each hop lands on, and returns the tick the last one lands on. The gaps between hops
        /// grow over the spin.
        private static int hopTicks(VesselAttackParams p, Set<Integer> out) {
            double total = p.get("spinTicks");
            double a = p.get("firstHop");
            double b = p.get("lastHop");

            // The loop needs firstHop above 0, or t never moves off 0. It ends on the first hop
            // that reaches spinTicks, so stopAt is at least spinTicks. A spinTicks of 0 or less
            // gives no hops and a stopAt of 0.
            int last = 0;
            double t = 0;
            while (t < total) {
                // The hop length grows quadratically from firstHop toward lastHop.
                double frac = t / total;
                // With firstHop 2, lastHop 12 and spinTicks 110, the first hop lands on tick 2. A
                // hop starting at t = 55 is 2 + 10 * 0.25 = 4.5 ticks long.
                t += a + (b - a) * frac * frac;
                // Two hops that round to the same tick collapse into one entry in the set, and the
                // wedge then moves only once.
                last = (int) Math.round(t);
                out.add(last);
            }
            return last;
        }

        private FloorShape wedgeShape(VesselFight fight, int i) {
            // The cone is centred on the floor centre. Its width is the wedge arc, in degrees.
            return FloorShape.cone(fight.getCentreX(), fight.getCentreZ(), wedgeYaw(i, this.arc), 28.5f, this.arc);
        }

        private static float wedgeYaw(int i, float arc) {
            // Indices past wedges - 1 give the same direction as their remainder: wedge 5 + 3 = 8
            // gives 480 degrees, which points the same way as wedge 2 at 120.
            return (float) Math.toRadians(i * arc);
        }

        @Override
        public boolean tickAndIsDone(VesselFight fight) {
            // Ticks since the wheel was built, not since the attack began.
            int t = fight.getTick() - this.startAt;

            // On each hop the lit wedge moves on by one.
            if (this.hops.contains(t)) {
                // The index wraps round, so the lit wedge circles the wheel.
                this.wedge = (this.wedge + 1) % this.wedges;

                var shape = wedgeShape(fight, this.wedge);
                fight.getFloor().retarget(this.lit, shape);

                // The sound is placed out along the lit wedge.
                double dx = fight.getCentreX() + FloorShape.forwardX(shape.yaw()) * 6;
                // The sound sits 6 blocks out from the centre along the lit wedge's axis.
                double dz = fight.getCentreZ() + FloorShape.forwardZ(shape.yaw()) * 6;
                fight.playSound(
                    t == this.stopAt ? VesselSoundCue.WHEEL_STOP : VesselSoundCue.WHEEL_TICK,
                    dx, 0.3, dz
                );
            }

            // The wheel has stopped: lock the lit wedge and telegraph all the others.
            if (t == this.stopAt) {
                // The hop on stopAt is handled above first, so the lock applies to the wedge's
                // final position.
                fight.getFloor().lock(this.lit);

                // i runs from 1 to wedges - 1, covering every wedge except the lit one: 5 of 6
                // with the defaults.
                for (int i = 1; i < this.wedges; i++) {
                    this.losing.add(fight.getFloor()
                        .telegraph(wedgeShape(fight, this.wedge + i))
                        .damage(FloorDamage.mech(this.p.get("damage")))
                        .impactIn(this.p.ticks("warn"))
                        .fill(FloorTelegraph.Fill.OUT)
                        .linger(10)
                        .add());
                }
            }

            // Each player is hit at most once, however many losing wedges they stand in.
            if (t == this.stopAt + this.p.ticks("warn")) {
                fight.getFloor().impactOncePerPlayer(this.losing, this.source, VesselSoundCue.BOOM, 0.8f);
                // The lit wedge is resolved with no damage, on the same tick as the strike.
                fight.getFloor().resolveWithoutHit(this.lit);

                return true;
            }

            return false;
        }
    }
}

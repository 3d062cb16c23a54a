/*
 * Holds the three phase-transition attacks of the Vessel fight, each registered with
 * Role.TRANSITION. Every one follows the same shape: start teleports the boss to the arena centre
 * facing the target, plays an animation and sound, and shows the next-phase banner, and tick then
 * fires one-off effects on fixed ticks counted from the start of the run. How long each run lasts
 * comes only from its "length" parameter, not from when its effects fire.
 */
package selnenor.vault.entity.boss.vessel.attack;

import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.vessel.VesselAdds;
import selnenor.vault.entity.boss.vessel.VesselAttack;
import selnenor.vault.entity.boss.vessel.VesselAttackParams;
import selnenor.vault.entity.boss.vessel.VesselAttackRun;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;

/// Phase transitions of the Vessel fight.
public final class VesselTransitions {
    /**
     * Only a holder for the nested attack classes, so it is never instantiated.
     */
    private VesselTransitions() {}

    /// A ring slam around the centre, followed by a spill of motes and a ring of hoardkeeper adds.
    public static final class HoardSpills extends VesselAttack<FloorTelegraph> {
        /// Tick of the stomp animation's impact; the animation is scaled so it lands when the warning ends.
        private static final double ANIM_IMPACT = 28;
        /// Outer radius of the ring.
        private static final float OUTER_RADIUS = 24f;
        /// Ticks the ring lingers after impact.
        private static final int LINGER = 14;
        private static final float BURST_STRENGTH = 1.4f;
        /**
         * Passed as the second argument of the hoard spill, the same slot VesselEmpties fills with
         * its spread scale.
         */
        private static final double SPAWN_START_RADIUS = 1.5;
        private static final double HOARDKEEPER_RADIUS = 9;
        private static final double HOARDKEEPER_ANGLE = Math.PI / 2;

        public HoardSpills() {
            super("transition_hoard_spills", "The Hoard Spills", Role.TRANSITION, false);

            // Warning ticks before the ring lands; tick and the telegraph's impactIn both key on
            // this same value, so the boom and the spill stay in step.
            param("warn", 40.0);
            param("inner", 4.0);
            param("damage", 40.0);
            param("motes", 18.0);
            param("adds", 2.0);
            // The run lasts 140 ticks by default, long after the single impact at tick 40.
            param("length", 140.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            // The run length is the parameter alone and does not grow with warn, so a larger warn
            // leaves less of the transition after the impact.
            return p.ticks("length");
        }

        @Override
        public FloorTelegraph start(VesselFight fight, VesselAttackRun<FloorTelegraph> run) {
            var p = run.params();

            // Teleport to the centre, facing the target.
            fight.teleportBoss(fight.getCentreX(), fight.getCentreZ(), fight.yawTowards(
                fight.getCentreX(), fight.getCentreZ(),
                fight.getTarget().x(), fight.getTarget().z()
            ));

            // The speed stretches the stomp to the warning: with the defaults 28 / 40 = 0.7, so
            // the animation's impact at its tick 28 plays at run tick 40, when the ring lands.
            fight.playAnimation("stomp", ANIM_IMPACT / p.ticks("warn"));
            fight.playSound(VesselSoundCue.GONG);
            fight.bannerForNextPhase(fight.attackName(getId()));

            // The ring covers the floor between the inner radius (4 by default) and 24 around the
            // centre, leaving a safe disc in the middle; the returned telegraph becomes the run
            // state handed to tick.
            return fight.getFloor()
                .telegraph(FloorShape.ring(
                    fight.getCentreX(), fight.getCentreZ(), p.getFloat("inner"), OUTER_RADIUS
                ))
                .damage(FloorDamage.mech(p.get("damage")))
                .impactIn(p.ticks("warn"))
                .fill(FloorTelegraph.Fill.IN)
                .linger(LINGER)
                .add();
        }

        @Override
        public void tick(VesselFight fight, VesselAttackRun<FloorTelegraph> run, FloorTelegraph ring, int t) {
            var p = run.params();
            // All of the attack's damage and spawns happen on this one tick; every other tick does
            // nothing.
            if (t != p.ticks("warn")) return;

            // The ring is resolved before the motes and adds appear, so the new adds are spawned
            // after the ring's damage is dealt.
            fight.getFloor().impact(ring, fight.attackName(getId()), VesselSoundCue.BOOM, BURST_STRENGTH);

            // Spill motes across the floor.
            fight.getHoard().spill(
                p.count("motes"),
                SPAWN_START_RADIUS,
                fight.getConfig().getHoard().getFadeSeconds(),
                -1
            );

            // Hoardkeeper adds in a ring around the centre.
            fight.getAdds().spawnRing(
                VesselAdds.Faction.HOARDKEEPERS,
                p.count("adds"),
                fight.getCentreX(), fight.getCentreZ(),
                HOARDKEEPER_RADIUS, HOARDKEEPER_ANGLE
            );
        }
    }

    /// The screen greys out, then a damaging wave spreads from the centre and timekeeper adds spawn.
    public static final class TimeStops extends VesselAttack<Void> {
        private static final double ANIM_SPEED = 2;
        private static final float WAVE_START_RADIUS = 1.5f;
        private static final float WAVE_OUTER_RADIUS = 26f;
        private static final float WAVE_STRENGTH = 0.7f;
        private static final float WAVE_BAND = 1.0f;
        private static final float WAVE_HEIGHT = 0.55f;
        /// Ticks after the wave starts before the timekeepers spawn.
        private static final int TIMEKEEPERS_LAG = 16;
        private static final double TIMEKEEPER_RADIUS = 10;
        private static final double TIMEKEEPER_ANGLE = 0;

        public TimeStops() {
            super("transition_time_stop", "Time Stops", Role.TRANSITION, false);

            // Set against waveAt, the grey-out from start ends at tick 40 with the defaults, and
            // the wave follows 4 ticks later at tick 44.
            param("greyTicks", 40.0);
            param("waveAt", 44.0);
            param("waveDamage", 20.0);
            param("adds", 2.0);
            // The defaults put the last event, the timekeeper spawn, at tick 44 + 16 = 60, half
            // way through the 120-tick run.
            param("length", 120.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            return p.ticks("length");
        }

        @Override
        public Void start(VesselFight fight, VesselAttackRun<Void> run) {
            var p = run.params();

            // The grey-out is started before the teleport, on the run's first tick, and its
            // duration is counted from there.
            fight.desaturate(p.ticks("greyTicks"));

            // Teleport to the centre, facing the target.
            fight.teleportBoss(fight.getCentreX(), fight.getCentreZ(), fight.yawTowards(
                fight.getCentreX(), fight.getCentreZ(),
                fight.getTarget().x(), fight.getTarget().z()
            ));

            fight.playAnimation("spell", ANIM_SPEED);
            fight.playSound(VesselSoundCue.TIME_STOP);
            fight.bannerForNextPhase(fight.attackName(getId()));
            return null;
        }

        @Override
        public void tick(VesselFight fight, VesselAttackRun<Void> run, Void state, int t) {
            var p = run.params();

            // The wave spreads out from the centre.
            if (t == p.ticks("waveAt")) {
                // The wave grows from radius 1.5 out to 26 from the centre, and its damage source
                // is the attack name with " (wave)" added so it can be told apart in hit reports.
                fight.getFloor().addWave(
                    fight.getCentreX(), fight.getCentreZ(),
                    WAVE_START_RADIUS, WAVE_OUTER_RADIUS, WAVE_STRENGTH, WAVE_BAND, WAVE_HEIGHT,
                    FloorDamage.hit(p.get("waveDamage")),
                    fight.attackName(getId()) + " (wave)"
                );

                fight.playSound(VesselSoundCue.BOOM);
            }

            // Timekeepers spawn shortly after the wave.
            if (t == p.ticks("waveAt") + TIMEKEEPERS_LAG) {
                // Runs TIMEKEEPERS_LAG ticks after the wave tick, so moving waveAt moves the spawn
                // with it.
                fight.getAdds().spawnRing(
                    VesselAdds.Faction.TIMEKEEPERS,
                    p.count("adds"),
                    fight.getCentreX(), fight.getCentreZ(),
                    TIMEKEEPER_RADIUS, TIMEKEEPER_ANGLE
                );
            }
        }
    }

    /// The boss spills its hoard onto the floor.
    public static final class VesselEmpties extends VesselAttack<Void> {
        private static final double ANIM_SPEED = 1.5;
        /// Distance scale of the spill.
        private static final double SPILL_SPREAD = 1.6;

        public VesselEmpties() {
            super("transition_empty", "The Vessel Empties", Role.TRANSITION, false);

            param("motes", 24.0);
            // Mote lifetime for this spill comes from this parameter, whereas HoardSpills takes
            // its fade time from the fight's hoard config.
            param("lifeSeconds", 4.0);
            param("length", 100.0);
        }

        @Override
        public int length(VesselAttackParams p) {
            return p.ticks("length");
        }

        @Override
        public Void start(VesselFight fight, VesselAttackRun<Void> run) {
            // Teleport to the centre, facing the target.
            fight.teleportBoss(fight.getCentreX(), fight.getCentreZ(), fight.yawTowards(
                fight.getCentreX(), fight.getCentreZ(),
                fight.getTarget().x(), fight.getTarget().z()
            ));

            fight.playAnimation("spell", ANIM_SPEED);
            fight.playSound(VesselSoundCue.EMPTY);
            fight.bannerForNextPhase(fight.attackName(getId()));
            return null;
        }

        @Override
        public void tick(VesselFight fight, VesselAttackRun<Void> run, Void state, int t) {
            // The spill always fires at run tick 20, a fixed number not tied to any parameter, so
            // it has to stay below the 100-tick default length to happen.
            if (t != 20) return;
            var p = run.params();

            fight.getHoard().spill(p.count("motes"), SPILL_SPREAD, p.get("lifeSeconds"), -1);
        }
    }
}

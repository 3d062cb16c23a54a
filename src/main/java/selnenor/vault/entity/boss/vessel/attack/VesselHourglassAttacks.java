/*
 * Three more boss attacks follow the same lifecycle of default parameters, a total length, a start
 * that begins the cast and returns per-run state, and a tick driven by the elapsed count. AcidOrbs
 * keeps no state and launches orb entities on a fixed schedule; HourglassCollapse places a circle
 * and a pull around the boss and ends the pull in finish; SandSpears keeps one telegraph per
 * spear, each dropped at the target's position and landed after its own warning.
 */
package selnenor.vault.entity.boss.vessel.attack;

import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.vessel.VesselAcidOrbEntity;
import selnenor.vault.entity.boss.vessel.VesselAttack;
import selnenor.vault.entity.boss.vessel.VesselAttackParams;
import selnenor.vault.entity.boss.vessel.VesselAttackRun;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

public final class VesselHourglassAttacks {
   private VesselHourglassAttacks() {
   }

   public static final class AcidOrbs extends VesselAttack<Void> {
      private static final int ORBS_FIRST_LAUNCH_TICK = 20;
      private static final int ORBS_LAUNCH_INTERVAL_TICKS = 6;
      private static final int ORBS_EXTRA_TICKS = 14;
      private static final double ORBS_CAST_ANIMATION_SPEED = 2.0;
      private static final double ORB_SPREAD_RADIANS = 0.5;
      private static final double ORB_LAUNCH_FORWARD = 1.2;
      private static final double ORB_LAUNCH_HEIGHT = 2.4;

      public AcidOrbs() {
         super("acid_orbs", "Acid Orbs", VesselAttack.Role.ROTATION, false);
         this.param("count", 3.0);
         this.param("speed", 0.2);
         this.param("turn", 5.0);
         this.param("life", 200.0);
         this.param("damage", 18.0);
         this.param("corroded", 100.0);
      }

      @Override
      public int length(VesselAttackParams p) {
         // Orb i launches at tick 20 + 6i, so three orbs leave at 20, 26 and 32, and length adds
         // 14 ticks after the last slot: 20 + 3 × 6 + 14 = 52.
         return 20 + p.count("count") * 6 + 14;
      }

      @Override
      public Void start(VesselFight fight, VesselAttackRun<Void> run) {
         fight.faceBossToPlayer();
         fight.playAnimation("spell", 2.0);
         fight.playSound(VesselSoundCue.ORBS_CAST);
         // Nothing is tracked between ticks, so the state is null and tick derives the launch
         // schedule from elapsed alone.
         return null;
      }

      @Override
      public void tick(VesselFight fight, VesselAttackRun<Void> run, Void s, int elapsed) {
         VesselAttackParams p = run.params();
         int count = p.count("count");

         for (int i = 0; i < count; i++) {
            // The offsets are centered on zero: 3 orbs get -0.5, 0 and 0.5, and 4 orbs get -0.75,
            // -0.25, 0.25 and 0.75, so an even count sends none straight ahead; the boss's
            // position and yaw are read at each launch, so a turning boss bends the fan.
            if (elapsed == 20 + i * 6) {
               // fan the orbs out evenly around the boss's facing
               double spread = (i - (count - 1) / 2.0) * 0.5;
               VesselAcidOrbEntity.launch(
                  fight,
                  fight.bossX() + fight.bossForwardX() * 1.2,
                  2.4,
                  fight.bossZ() + fight.bossForwardZ() * 1.2,
                  (float)(fight.getBossYaw() + spread),
                  p.get("speed"),
                  p.get("turn"),
                  p.ticks("life"),
                  p.get("damage"),
                  p.ticks("corroded")
               );
               fight.playSound(VesselSoundCue.ORB_LAUNCH);
            }
         }
      }
   }

   public static final class HourglassCollapse extends VesselAttack<FloorTelegraph> {
      private static final double SPELL_ANIMATION_SECONDS = 6.5;
      private static final double COLLAPSE_ANIMATION_SPEED_FACTOR = 0.9;
      private static final int COLLAPSE_EXTRA_TICKS = 6;
      private static final int COLLAPSE_LINGER_TICKS = 16;
      private static final double PULL_REACH_BEYOND_RADIUS = 6.0;
      private static final float COLLAPSE_BURST_STRENGTH = 1.5F;
      private static final double COLLAPSE_STOMP_ANIMATION_SPEED = 2.0;

      public HourglassCollapse() {
         super("hourglass_collapse", "Hourglass Collapse", VesselAttack.Role.ROTATION, true);
         this.param("duration", 80.0);
         this.param("radius", 10.0);
         this.param("pull", 0.05);
         this.param("damage", 60.0);
         this.param("exposed", 30.0);
      }

      @Override
      public int length(VesselAttackParams p) {
         // The circle lands at duration, and the exposed window plus 6 ticks follow it.
         return p.ticks("duration") + p.ticks("exposed") + 6;
      }

      @Override
      public FloorTelegraph start(VesselFight fight, VesselAttackRun<FloorTelegraph> run) {
         VesselAttackParams p = run.params();
         int duration = p.ticks("duration");
         // With a duration of 80 ticks, durSec is 4 and the spell animation plays at 6.5 / 4 × 0.9
         // ≈ 1.46.
         double durSec = duration / 20.0;
         // stretch the spell animation over the whole cast
         fight.playAnimation("spell", 6.5 / durSec * 0.9);
         fight.setCast(fight.attackName(this.getId()), duration);
         fight.playSound(VesselSoundCue.HOURGLASS);
         // The circle fills inward until it impacts at duration and lingers 16 ticks; the pull
         // reaches 6 beyond its radius, 16 for a radius of 10, and lasts the same duration, so it
         // runs for the whole fill.
         FloorTelegraph circle = fight.getFloor()
            .telegraph(FloorShape.circle(fight.bossX(), fight.bossZ(), p.getFloat("radius")))
            .damage(FloorDamage.mech(p.get("damage")))
            .impactIn(duration)
            .fill(FloorTelegraph.Fill.IN)
            .linger(16)
            .add();
         fight.getVesselFloor()
            .addPull(fight.bossX(), fight.bossZ(), p.get("radius") + 6.0, p.get("pull"), duration);
         return circle;
      }

      @Override
      public void tick(VesselFight fight, VesselAttackRun<FloorTelegraph> run, FloorTelegraph circle, int elapsed) {
         VesselAttackParams p = run.params();
         if (elapsed == p.ticks("duration")) {
            fight.getFloor().impact(circle, fight.attackName(this.getId()), VesselSoundCue.COLLAPSE, 1.5F);
            // When exposed is 0 or less, setExposed is skipped entirely and the boss goes straight
            // into the stomp animation.
            if (p.ticks("exposed") > 0) {
               fight.setExposed(p.ticks("exposed"));
            }

            fight.playAnimation("stomp", 2.0);
         }
      }

      @Override
      public void finish(VesselFight fight, VesselAttackRun<FloorTelegraph> run, FloorTelegraph circle, boolean cancelled) {
         fight.getVesselFloor().endPulls();
      }
   }

   /**
    * start allocates an array of count empty slots, and tick fills slot i with that spear's
    * telegraph at its spawn tick.
    */
   public static final class SandSpears extends VesselAttack<FloorTelegraph[]> {
      private static final int SPEARS_FIRST_SPAWN_TICK = 10;
      private static final int SPEARS_EXTRA_TICKS = 8;
      private static final double SPEARS_CAST_ANIMATION_SPEED = 1.2;
      private static final int SPOT_LINGER_TICKS = 10;
      private static final float SPEAR_BURST_STRENGTH = 0.7F;
      private static final double SPEAR_FALL_SOUND_HEIGHT = 4.0;

      public SandSpears() {
         super("sand_spears", "Sand Spears", VesselAttack.Role.ROTATION, true);
         this.param("count", 8.0);
         this.param("interval", 6.0);
         this.param("warn", 18.0);
         this.param("radius", 3.0);
         this.param("damage", 12.0);
      }

      @Override
      public int length(VesselAttackParams p) {
         // With count 8, interval 6 and warn 18 ticks, spears spawn at 10, 16, …, 52 and the last
         // lands at 70; the cast bar ends at 10 + 48 + 18 = 76 and length at 84.
         return 10 + p.count("count") * p.ticks("interval") + p.ticks("warn") + 8;
      }

      @Override
      public FloorTelegraph[] start(VesselFight fight, VesselAttackRun<FloorTelegraph[]> run) {
         VesselAttackParams p = run.params();
         fight.faceBossToPlayer();
         fight.playAnimation("spell", 1.2);
         fight.setCast(fight.attackName(this.getId()), 10 + p.count("count") * p.ticks("interval") + p.ticks("warn"));
         fight.playSound(VesselSoundCue.SPEARS_CAST);
         return new FloorTelegraph[p.count("count")];
      }

      @Override
      public void tick(VesselFight fight, VesselAttackRun<FloorTelegraph[]> run, FloorTelegraph[] spots, int elapsed) {
         VesselAttackParams p = run.params();
         // The loop runs over spots.length, fixed when start sized the array, rather than reading
         // count again.
         int warn = p.ticks("warn");

         // each spear targets the player's position at its own spawn tick
         for (int i = 0; i < spots.length; i++) {
            int spawnAt = 10 + i * p.ticks("interval");
            if (elapsed == spawnAt) {
               double x = fight.getTarget().x();
               double z = fight.getTarget().z();
               // Spears use hit damage rather than the mech damage of the other attacks, and warn
               // is passed as the value of the SPEAR effect.
               spots[i] = fight.getFloor()
                  .telegraph(FloorShape.circle(x, z, p.getFloat("radius")))
                  .damage(FloorDamage.hit(p.get("damage")))
                  .impactIn(warn)
                  .fill(FloorTelegraph.Fill.OUT)
                  .linger(10)
                  .add();
               fight.effect(ClientboundVesselEffectMessage.Kind.SPEAR, x, 0.0, z, warn);
               fight.playSound(VesselSoundCue.SPEAR_FALL, x, 4.0, z);
            }

            // The null check skips slots that were never filled, so only spears that were placed
            // can impact, each exactly warn ticks after its own spawn.
            if (elapsed == spawnAt + warn && spots[i] != null) {
               fight.getFloor().impact(spots[i], fight.attackName(this.getId()), VesselSoundCue.SPEAR_LAND, 0.7F);
            }
         }
      }
   }
}

/*
 * Three boss attacks share one lifecycle here: the constructor registers default parameters,
 * length returns the attack's total ticks, start faces the boss, begins the cast animation and
 * sound and returns a floor telegraph or a small state object, and tick receives the elapsed tick
 * count and acts when it equals a scheduled tick or lies in a window. Schedules are recomputed
 * from the run's parameters on every call, so start, tick and length must derive the same tick
 * offsets from the same keys. GildedStomp is a delayed slam around the boss, GoldRush aims and
 * then dashes along a locked line, and HoardGrab marks the target, lifts them and slams them down
 * later.
 */
package selnenor.vault.entity.boss.vessel.attack;

import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.vessel.VesselAttack;
import selnenor.vault.entity.boss.vessel.VesselAttackParams;
import selnenor.vault.entity.boss.vessel.VesselAttackRun;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;
import selnenor.vault.entity.boss.vessel.VesselTarget;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class VesselHoardAttacks {
   private VesselHoardAttacks() {
   }

   /**
    * The telegraph returned by start is the whole per-run state; tick acts on one tick only, the
    * end of the warning, when it lands the circle and adds the wave and pools.
    */
   public static final class GildedStomp extends VesselAttack<FloorTelegraph> {
      private static final int STOMP_EXTRA_TICKS = 34;
      private static final double STOMP_ANIMATION_IMPACT_TICK = 28.0;
      private static final float STOMP_BURST_STRENGTH = 1.2F;
      private static final float WAVE_BAND = 0.9F;
      private static final double POOL_DISTANCE_MIN = 3.0;
      private static final double POOL_DISTANCE_MAX = 9.0;
      private static final float POOL_RADIUS = 1.6F;
      private static final String GOLD_POOL_SOURCE = "Gold pool";
      private static final String WAVE_SUFFIX = " (wave)";

      public GildedStomp() {
         super("gilded_stomp", "Gilded Stomp", VesselAttack.Role.ROTATION, true);
         this.param("warn", 28.0);
         this.param("radius", 6.0);
         this.param("damage", 50.0);
         this.param("waveTo", 16.0);
         this.param("waveSpeed", 0.6);
         this.param("waveHeight", 0.55);
         this.param("waveDamage", 15.0);
         this.param("pools", 4.0);
         this.param("poolSeconds", 8.0);
      }

      @Override
      public int length(VesselAttackParams p) {
         // Because tick does nothing after the warning ends, the 34 extra ticks are only recovery
         // time after the impact.
         return p.ticks("warn") + 34;
      }

      @Override
      public FloorTelegraph start(VesselFight fight, VesselAttackRun<FloorTelegraph> run) {
         // The animation speed is 28 divided by the warning ticks, so a 28-tick warning plays it
         // at 1.0 and a 56-tick warning at 0.5; the cast bar and the telegraph's impactIn use the
         // same warning length.
         VesselAttackParams p = run.params();
         fight.faceBossToPlayer();
         // scale the stomp animation so its impact frame lands when the warning ends
         fight.playAnimation("stomp", 28.0 / p.ticks("warn"));
         fight.setCast(fight.attackName(this.getId()), p.ticks("warn"));
         fight.playSound(VesselSoundCue.ROAR);
         // Unlike the GoldRush line, this circle has no followBoss call, so it stays centered
         // where the boss stood when the attack started.
         return fight.getFloor()
            .telegraph(FloorShape.circle(fight.bossX(), fight.bossZ(), p.getFloat("radius")))
            .damage(FloorDamage.mech(p.get("damage")))
            .impactIn(p.ticks("warn"))
            .fill(FloorTelegraph.Fill.OUT)
            .add();
      }

      @Override
      public void tick(VesselFight fight, VesselAttackRun<FloorTelegraph> run, FloorTelegraph circle, int elapsed) {
         VesselAttackParams p = run.params();
         // The impact is triggered explicitly here with the stomp sound and a 1.2 burst, and the
         // attack name becomes the damage source used for the circle and, with a suffix, for the
         // wave.
         if (elapsed == p.ticks("warn")) {
            String name = fight.attackName(this.getId());
            fight.getFloor().impact(circle, name, VesselSoundCue.STOMP, 1.2F);
            // The wave is only added when it has room to travel: it is given the stomp radius as
            // its start and waveTo as its outer limit, so with the defaults it covers the band
            // from 6 to 16 around the boss with its own waveDamage.
            if (p.get("waveTo") > p.get("radius")) {
               fight.getFloor()
                  .addWave(
                     fight.bossX(),
                     fight.bossZ(),
                     p.getFloat("radius"),
                     p.getFloat("waveTo"),
                     p.getFloat("waveSpeed"),
                     0.9F,
                     p.getFloat("waveHeight"),
                     FloorDamage.mech(p.get("waveDamage")),
                     name + " (wave)"
                  );
            }

            // scatter gold pools at random spots around the boss
            for (int i = 0; i < p.count("pools"); i++) {
               // The angle is randomUnit scaled by 2π and the distance is drawn between 3.0 and
               // 9.0, so every pool center lies 3 to 9 blocks from the boss; pools are placed
               // relative to the boss, not the target.
               double angle = fight.randomUnit() * Math.PI * 2.0;
               double distance = fight.random(3.0, 9.0);
               fight.getFloor()
                  .addHazard(
                     FloorShape.circle(fight.bossX() + Math.cos(angle) * distance, fight.bossZ() + Math.sin(angle) * distance, 1.6F),
                     FloorTelegraph.Style.POOL,
                     p.ticks("poolSeconds") * 20,
                     null,
                     "Gold pool"
                  );
            }
         }
      }
   }

   /**
    * The schedule is aim ticks of turning, lock ticks with the line frozen, dashTicks of movement,
    * then an exposed window; State carries the line, the dash length and the players already hit.
    */
   public static final class GoldRush extends VesselAttack<VesselHoardAttacks.GoldRush.State> {
      private static final double RUSH_AIM_TURN_PER_TICK = 0.25;
      private static final double RUSH_CROUCH_ANIMATION_SPEED = 0.08;
      private static final int RUSH_EXTRA_TICKS = 6;
      private static final double RUSH_HIT_MARGIN = 0.2;
      private static final double RUSH_KNOCK_HORIZONTAL = 0.9;
      private static final double RUSH_KNOCK_VERTICAL = 0.3;
      private static final float RUSH_END_BURST_RADIUS = 2.0F;
      private static final float RUSH_END_BURST_STRENGTH = 0.6F;
      private static final double STUMBLE_ANIMATION_SPEED = 0.5;

      public GoldRush() {
         super("gold_rush", "Gold Rush", VesselAttack.Role.ROTATION, true);
         this.param("aim", 12.0);
         this.param("lock", 12.0);
         this.param("length", 18.0);
         this.param("width", 3.0);
         this.param("speed", 1.8);
         this.param("damage", 45.0);
         this.param("exposed", 30.0);
      }

      private static int dashTicks(VesselAttackParams p) {
         // Ticks needed to cover the line at speed per tick, rounded up so the dash never falls
         // short: 18 / 1.8 gives 10 ticks, and a length of 19 would give ceil(10.56) = 11.
         return (int)Math.ceil(p.get("length") / p.get("speed"));
      }

      @Override
      public int length(VesselAttackParams p) {
         // If aim, lock and exposed resolve to 12, 12 and 30 ticks, this is 12 + 12 + 10 + 30 + 6
         // = 70 ticks.
         return p.ticks("aim") + p.ticks("lock") + dashTicks(p) + p.ticks("exposed") + 6;
      }

      @Override
      public VesselHoardAttacks.GoldRush.State start(VesselFight fight, VesselAttackRun<VesselHoardAttacks.GoldRush.State> run) {
         VesselAttackParams p = run.params();
         fight.faceBossToPlayer();
         fight.playAnimation("dash_front", 0.08);
         fight.setCast(fight.attackName(this.getId()), p.ticks("aim") + p.ticks("lock"));
         fight.playSound(VesselSoundCue.RUSH_AIM);
         int dashTicks = dashTicks(p);
         BossFloor floor = fight.getFloor();
         // The line starts at the boss's current position and yaw and follows the boss until tick
         // locks it; its impact is timed for the dash start and it lingers for the dash plus 6
         // ticks.
         FloorTelegraph line = floor.telegraph(
               FloorShape.line(fight.bossX(), fight.bossZ(), fight.getBossYaw(), p.getFloat("length"), p.getFloat("width"))
            )
            .damage(FloorDamage.mech(p.get("damage")))
            .impactIn(p.ticks("aim") + p.ticks("lock"))
            .fill(FloorTelegraph.Fill.SWEEP)
            .linger(dashTicks + 6)
            .followBoss()
            .add();
         return new VesselHoardAttacks.GoldRush.State(line, dashTicks);
      }

      @Override
      public void tick(VesselFight fight, VesselAttackRun<VesselHoardAttacks.GoldRush.State> run, VesselHoardAttacks.GoldRush.State s, int elapsed) {
         VesselAttackParams p = run.params();
         int aim = p.ticks("aim");
         // During aim the boss turns toward the player with a 0.25 step each tick, and the
         // following line turns with it.
         if (elapsed < aim) {
            fight.turnBossTowardsPlayer(0.25);
         }

         // Before locking, the line is snapped to the boss's final position and yaw so the frozen
         // line matches the path the dash will take.
         if (elapsed == aim) {
            fight.getFloor().moveTelegraph(s.line, s.line.getShape().movedTo(fight.bossX(), fight.bossZ()).facing(fight.getBossYaw()));
            fight.getFloor().lock(s.line);
            fight.playSound(VesselSoundCue.LOCK, s.line.getShape().x(), 0.2, s.line.getShape().z());
         }

         int dashStart = aim + p.ticks("lock");
         // The telegraph resolves without dealing its own damage; hits are applied tick by tick
         // below, so damage tracks the moving boss instead of the whole line at once.
         if (elapsed == dashStart) {
            fight.playAnimation("dash_front", 1.0);
            fight.playSound(VesselSoundCue.RUSH);
            fight.getFloor().resolveWithoutHit(s.line);
         }

         // The dash direction comes from the locked line's yaw, not the boss's live yaw, so it
         // stays fixed for the whole dash.
         float yaw = s.line.getShape().yaw();
         double fx = FloorShape.forwardX(yaw);
         double fz = FloorShape.forwardZ(yaw);
         // The window [dashStart, dashStart + dashTicks) gives exactly dashTicks steps of speed
         // each, e.g. 10 steps of 1.8 move the boss 18 blocks.
         if (elapsed >= dashStart && elapsed < dashStart + s.dashTicks) {
            double speed = p.get("speed");
            fight.stepBoss(fx * speed, fz * speed);
            fight.effect(ClientboundVesselEffectMessage.Kind.TRAIL, fight.bossX(), 0.0, fight.bossZ(), 0.0F);

            // each player can be hit at most once per dash
            for (VesselTarget t : fight.getPresentTargets()) {
               double dx = t.x() - fight.bossX();
               double dz = t.z() - fight.bossZ();
               // A player is hit when their horizontal distance to the boss's center is under half
               // the width plus 0.2, which is 1.7 for a width of 3; the set add comes second, so
               // only players in range are recorded.
               if (Math.sqrt(dx * dx + dz * dz) < p.get("width") / 2.0 + 0.2 && s.hitPlayers.add(t.requirePlayer().m_142081_())) {
                  t.damage(s.line.requireDamage(), fight.attackName(this.getId()));
                  // The knock source is a point offset backwards from the boss by the forward
                  // vector, with 0.9 horizontal and 0.3 vertical strength.
                  t.knock(fight.bossX() - fx, fight.bossZ() - fz, 0.9, 0.3);
               }
            }
         }

         // The tick right after the last step ends the dash with a burst at the boss, the dodge
         // animation at half speed and, when exposed is positive, the exposed window that length
         // reserves.
         if (elapsed == dashStart + s.dashTicks) {
            fight.send(
               new ClientboundVesselEffectMessage(
                  ClientboundVesselEffectMessage.Kind.IMPACT_CIRCLE,
                  fight.bossX(),
                  fight.getFloorY(),
                  fight.bossZ(),
                  0.0,
                  0.0,
                  2.0F,
                  0.6F,
                  fight.getPhase().getColor()
               )
            );
            fight.playAnimation("dodge", 0.5);
            if (p.ticks("exposed") > 0) {
               fight.setExposed(p.ticks("exposed"));
            }
         }
      }

      static final class State {
         private final FloorTelegraph line;
         private final int dashTicks;
         /**
          * Holds the UUID of each player hit during this dash; a new State is made per run, so the
          * set starts empty for every rush.
          */
         private final Set<UUID> hitPlayers = new HashSet<>();

         private State(FloorTelegraph line, int dashTicks) {
            this.line = line;
            this.dashTicks = dashTicks;
         }
      }
   }

   /**
    * The ring follows the target for follow ticks, then holds for lock ticks; at grabTick = follow
    * + lock it decides whether the target is caught, and the slam comes lift + 6 ticks later.
    */
   public static final class HoardGrab extends VesselAttack<VesselHoardAttacks.HoardGrab.State> {
      private static final int GRAB_SLAM_AFTER_LIFT_TICKS = 6;
      private static final double GRAB_CAST_ANIMATION_SPEED = 1.3;
      private static final double GRAB_LIFT_HEIGHT = 5.0;
      private static final float GRAB_BURST_STRENGTH = 0.8F;
      private static final float SLAM_BURST_RADIUS = 2.5F;
      private static final float SLAM_BURST_STRENGTH = 1.2F;
      private static final int GRAB_IDLE_BLEND_TICKS = 6;
      private static final int MARK_LINGER_TICKS = 6;

      public HoardGrab() {
         super("hoard_grab", "Hoard Grab", VesselAttack.Role.ROTATION, true);
         this.param("follow", 30.0);
         this.param("lock", 16.0);
         this.param("radius", 3.2);
         this.param("damage", 60.0);
         this.param("lift", 14.0);
         this.param("exposed", 40.0);
      }

      @Override
      public int length(VesselAttackParams p) {
         // lift + 6 is the delay from grab to slam, and exposed is counted after it, matching the
         // setExposed call at the grab.
         return p.ticks("follow") + p.ticks("lock") + p.ticks("lift") + 6 + p.ticks("exposed");
      }

      @Override
      public VesselHoardAttacks.HoardGrab.State start(VesselFight fight, VesselAttackRun<VesselHoardAttacks.HoardGrab.State> run) {
         VesselAttackParams p = run.params();
         int grabTick = p.ticks("follow") + p.ticks("lock");
         fight.faceBossToPlayer();
         fight.playAnimation("spell", 1.3);
         fight.setCast(fight.attackName(this.getId()), grabTick);
         fight.playSound(VesselSoundCue.GRAB_CAST);
         // The ring is centered on the target at start and deals no damage at grabTick, since tick
         // resolves it without a hit; its damage is only used later by the slam through
         // requireDamage.
         FloorTelegraph ring = fight.getFloor()
            .telegraph(FloorShape.circle(fight.getTarget().x(), fight.getTarget().z(), p.getFloat("radius")))
            .style(FloorTelegraph.Style.MARK)
            .damage(FloorDamage.mech(p.get("damage")))
            .followPlayerFor(fight.getTarget().requirePlayer(), p.ticks("follow"))
            .impactIn(grabTick)
            .fill(FloorTelegraph.Fill.IN)
            .linger(6)
            .add();
         return new VesselHoardAttacks.HoardGrab.State(ring);
      }

      @Override
      public void tick(VesselFight fight, VesselAttackRun<VesselHoardAttacks.HoardGrab.State> run, VesselHoardAttacks.HoardGrab.State s, int elapsed) {
         VesselAttackParams p = run.params();
         int grabTick = p.ticks("follow") + p.ticks("lock");
         int slamAfterGrab = p.ticks("lift") + 6;
         VesselTarget target = fight.getTarget();
         // Whether the target is caught is decided once, here; if they are absent or outside the
         // ring the flag stays false and the slam never happens.
         if (elapsed == grabTick) {
            FloorShape ring = s.ring.getShape();
            boolean inside = target.isPresent() && ring.contains(target.x(), target.z());
            fight.getFloor().resolveWithoutHit(s.ring, 0.8F);
            fight.effect(ClientboundVesselEffectMessage.Kind.COLUMN, ring.x(), 0.0, ring.z(), ring.radius());
            fight.playSound(VesselSoundCue.GRAB, ring.x(), 0.3, ring.z());
            if (inside) {
               target.lift(p.ticks("lift"), 5.0, slamAfterGrab);
               s.grabbed = true;
            }

            if (p.ticks("exposed") > 0) {
               // This runs whether or not anyone was caught, and the window is extended by the
               // grab-to-slam delay so the full exposed time still follows the slam: lift 14 and
               // exposed 40 give 14 + 6 + 40 = 60 ticks.
               fight.setExposed(p.ticks("exposed") + slamAfterGrab);
            }

            fight.playAnimation("idle", 1.0, 6);
         }

         // slam the lifted player back down once the lift has run out
         if (elapsed == grabTick + slamAfterGrab && s.grabbed) {
            // The slam reuses the ring's damage and reads fight.getTarget() again on this tick;
            // the burst and sound are placed at that target's current position.
            target.damage(s.ring.requireDamage(), fight.attackName(this.getId()));
            fight.send(
               new ClientboundVesselEffectMessage(
                  ClientboundVesselEffectMessage.Kind.IMPACT_CIRCLE,
                  target.x(),
                  fight.getFloorY(),
                  target.z(),
                  0.0,
                  0.0,
                  2.5F,
                  1.2F,
                  fight.getPhase().getColor()
               )
            );
            fight.playSound(VesselSoundCue.SLAM, target.x(), 0.5, target.z());
         }
      }

      static final class State {
         private final FloorTelegraph ring;
         private boolean grabbed;

         private State(FloorTelegraph ring) {
            this.ring = ring;
         }
      }
   }
}

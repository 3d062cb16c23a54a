/*
 * Defines three golem boss attacks: a fan of straight floor lines, a slam centred on the boss, and
 * hand throws at the target. Each attack's static scale() hands a model to the host, which builds
 * a Scale once per attack id from fury and config knobs. The model also supplies dodge checks that
 * use shapes relative to a boss at the origin. start() plays the animation and places or plans
 * floor telegraphs, length() gives the attack's tick count, and tick() receives the local tick and
 * acts when it equals a tick number fixed in Scale or in the shot plan. Telegraphs are kept in
 * State so later ticks lock, retarget and impact the same objects.
 */
package selnenor.vault.entity.boss.rune;

import selnenor.vault.entity.boss.GolemBossEntity;
import selnenor.vault.entity.boss.GolemHandProjectileEntity;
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
import net.minecraft.world.phys.Vec3;

public final class GolemAttacks {
   private static final double LINE_IN_FRONT = 0.9;
   private static final float SLAM_STRENGTH = 1.6F;
   private static final float THROW_STRENGTH = 1.0F;
   private static final float CLAP_STRENGTH = 1.3F;
   private static final float WAVE_BAND = 1.1F;
   private static final int SLAM_LINGER = 20;
   private static final int THROW_LINGER = 16;
   private static final int CLAP_LINGER = 40;
   private static final double HAND_FORWARD = 1.8;
   private static final double HAND_SIDE = 0.9;
   private static final double HAND_HEIGHT = 2.8;
   private static final double HAND_PEAK = 2.2;

   private GolemAttacks() {
   }

   /**
    * Fires one or three floor lines from just ahead of the boss. The lines swing with the boss
    * toward the target until lockTick, then stay fixed until they hit at windup.
    */
   public static final class ClapFissure extends BossFightAttack<RuneBossFightHost, GolemAttacks.ClapFissure.State> {
      public ClapFissure() {
         super("golem_clap", "Clap Fissure");
      }

      /**
       * Converts the spread param from degrees to radians and returns the yaw offset of each line.
       * With 3 lines, spread 20 gives about -0.349, 0 and 0.349, so each side line sits spread
       * degrees off the centre; any other count gives only the centre line.
       */
      static double[] offsets(BossAttackParams params, int lines) {
         double half = Math.toRadians(params.get("spread"));
         return lines == 3 ? new double[]{-half, 0.0, half} : new double[]{0.0};
      }

      /**
       * Fury and melee spot are read here and captured by the model. The host caches the result
       * per attack id, so the same Scale serves every clap in this fight.
       */
      static GolemAttacks.ClapFissure.Scale scale(RuneBossFightHost host) {
         double fury = host.getFury();
         double meleeSpot = host.meleeSpot();
         return host.scaledByModel(
            "golem_clap",
            List.of("windup", "len", "width"),
            List.of("windup"),
            params -> new RuneFuryScaling.Model<GolemAttacks.ClapFissure.Scale>() {
               public GolemAttacks.ClapFissure.Scale compute(Map<String, Double> knobs) {
                  int windup = (int)Math.round(knobs.get("windup"));
                  double speed = RuneFuryScaling.animationSpeed(34.0, windup);
                  // Three lines are used once fury reaches the fanFrom param; below it a single
                  // line is used, so lines is always 1 or 3.
                  int lines = fury >= params.get("fanFrom") ? 3 : 1;
                  // lockTick scales 13 animation ticks by the speed and rounds: speed 1.0 gives
                  // 13, and speed 2.0 gives Math.round(6.5) = 7.
                  return new GolemAttacks.ClapFissure.Scale(
                     windup, speed, lines, knobs.get("len").floatValue(), knobs.get("width").floatValue(), (int)Math.round(13.0 / speed)
                  );
               }

               @Override
               public List<RuneFuryScaling.DodgeCheck> checks(GolemAttacks.ClapFissure.Scale scale) {
                  List<FloorShape> shapes = new ArrayList<>();

                  // The check shapes mirror lineFor with the boss at the origin: each line starts
                  // 0.9 along the second axis and is turned only by its own offset.
                  for (double offset : ClapFissure.offsets(params, scale.lines())) {
                     shapes.add(FloorShape.line(0.0, 0.9, (float)offset, scale.length(), scale.width()));
                  }

                  // The dodge window is the gap between lock and impact, because the lines track
                  // the boss until lockTick. Windup 30 with lockTick 13 leaves 17 ticks.
                  return RuneFuryScaling.checks(new RuneFuryScaling.DodgeCheck(shapes, 0.0, meleeSpot, scale.windup() - scale.lockTick()));
               }
            }
         );
      }

      public GolemAttacks.ClapFissure.State start(RuneBossFightHost host) {
         GolemAttacks.ClapFissure.Scale scale = scale(host);
         BossAttackParams params = host.params(this.getId());
         // Offsets are computed once and kept in State, so tick() can rebuild line i from
         // offsets[i].
         GolemAttacks.ClapFissure.State state = new GolemAttacks.ClapFissure.State(
            scale, params, offsets(params, scale.lines())
         );
         host.playAnimation("ClapProjectile", scale.speed());

         // Each line is aimed, hits after windup ticks and lingers 40. Adding them in offsets
         // order keeps lines index-aligned with offsets.
         for (double offset : state.offsets) {
            state.lines
               .add(
                  host.getFloor()
                     .telegraph(this.lineFor(host, state, offset))
                     .aim()
                     .impactIn(scale.windup())
                     .linger(40)
                     .fill(FloorTelegraph.Fill.OUT)
                     .damage(FloorDamage.mech(params.get("damage")))
                     .add()
               );
         }

         host.sound(RuneBossSoundCue.CLAP_RISE);
         return state;
      }

      /**
       * The line starts 0.9 blocks ahead of the boss along its forward vector and points along the
       * boss yaw plus the offset. Rebuilding it each tick makes the line swing as the boss turns.
       */
      private FloorShape lineFor(RuneBossFightHost host, GolemAttacks.ClapFissure.State state, double offset) {
         return FloorShape.line(
            host.bossX() + host.bossForwardX() * 0.9,
            host.bossZ() + host.bossForwardZ() * 0.9,
            (float)(host.getBossYaw() + offset),
            state.scale.length(),
            state.scale.width()
         );
      }

      public int length(RuneBossFightHost host, GolemAttacks.ClapFissure.State state) {
         // The attack runs ceil(2 / speed) + 8 ticks past impact; windup 30 at speed 1.0 gives 30
         // + 2 + 8 = 40.
         return state.scale.windup() + (int)Math.ceil(2.0 / state.scale.speed()) + 8;
      }

      public void tick(RuneBossFightHost host, GolemAttacks.ClapFissure.State state, int local) {
         // Ticks 1 to lockTick - 1 turn the boss toward the target at turnRate and rebuild every
         // line from the new facing. Tick 0 is skipped because start() has just placed the lines.
         if (local > 0 && local < state.scale.lockTick()) {
            ServerPlayer target = host.getTarget();
            if (target != null) {
               host.turnTowards(target.m_20185_(), target.m_20189_(), state.params.get("turnRate"));
            }

            for (int i = 0; i < state.lines.size(); i++) {
               host.getFloor().retarget(state.lines.get(i), this.lineFor(host, state, state.offsets[i]));
            }
         }

         // Locking fixes the lines where they point at lockTick; the dodge check's window is
         // measured from this tick.
         if (local == state.scale.lockTick()) {
            for (FloorTelegraph line : state.lines) {
               host.getFloor().lock(line);
            }

            host.sound(RuneBossSoundCue.CLAP);
         }

         if (local == state.scale.windup()) {
            for (FloorTelegraph line : state.lines) {
               host.getFloor().impact(line, this.getName(), RuneBossSoundCue.CRACK, 1.3F);
            }
         }
      }

      /**
       * Holds values fixed for the whole fight; windup and lockTick are local tick numbers.
       */
      public record Scale(int windup, double speed, int lines, float length, float width, int lockTick) {
      }

      public static final class State {
         private final GolemAttacks.ClapFissure.Scale scale;
         private final BossAttackParams params;
         private final double[] offsets;
         private final List<FloorTelegraph> lines = new ArrayList<>();

         private State(GolemAttacks.ClapFissure.Scale scale, BossAttackParams params, double[] offsets) {
            this.scale = scale;
            this.params = params;
            this.offsets = offsets;
         }
      }
   }

   /**
    * Hits a circle centred on the boss that follows it until impact. Once fury passes a threshold,
    * the slam also sends a wave out toward the arena edge.
    */
   public static final class GroundSlam extends BossFightAttack<RuneBossFightHost, GolemAttacks.GroundSlam.State> {
      public GroundSlam() {
         super("golem_slam", "Ground Slam");
      }

      static GolemAttacks.GroundSlam.Scale scale(RuneBossFightHost host) {
         double fury = host.getFury();
         double meleeSpot = host.meleeSpot();
         return host.scaledByModel(
            "golem_slam",
            List.of("windup", "radius"),
            List.of("windup"),
            params -> new RuneFuryScaling.Model<GolemAttacks.GroundSlam.Scale>() {
               public GolemAttacks.GroundSlam.Scale compute(Map<String, Double> knobs) {
                  int windup = (int)Math.round(knobs.get("windup"));
                  // wave turns on once fury reaches waveFrom; the animation speed is derived from
                  // a 15-tick base and the windup.
                  return new GolemAttacks.GroundSlam.Scale(
                     windup, knobs.get("radius").floatValue(), fury >= params.get("waveFrom"), RuneFuryScaling.animationSpeed(15.0, windup)
                  );
               }

               @Override
               public List<RuneFuryScaling.DodgeCheck> checks(GolemAttacks.GroundSlam.Scale scale) {
                  // The circle is never locked before impact, so the dodge window is the whole
                  // windup.
                  return RuneFuryScaling.checks(new RuneFuryScaling.DodgeCheck(List.of(FloorShape.circle(0.0, 0.0, scale.radius())), 0.0, meleeSpot, scale.windup()));
               }
            }
         );
      }

      public GolemAttacks.GroundSlam.State start(RuneBossFightHost host) {
         GolemAttacks.GroundSlam.Scale scale = scale(host);
         BossAttackParams params = host.params(this.getId());
         host.playAnimation("GroundSlam", scale.speed());
         // followBoss keeps the circle under the boss while it moves during the windup.
         FloorTelegraph circle = host.getFloor()
            .telegraph(FloorShape.circle(host.bossX(), host.bossZ(), scale.radius()))
            .impactIn(scale.windup())
            .linger(20)
            .fill(FloorTelegraph.Fill.OUT)
            .followBoss()
            .damage(FloorDamage.mech(params.get("damage")))
            .add();
         host.sound(RuneBossSoundCue.SLAM_RAISE);
         return new GolemAttacks.GroundSlam.State(scale, params, circle);
      }

      public int length(RuneBossFightHost host, GolemAttacks.GroundSlam.State state) {
         // Windup 20 at speed 1.0 gives 20 + 10 + 6 = 36 ticks.
         return state.scale.windup() + (int)Math.ceil(10.0 / state.scale.speed()) + 6;
      }

      public void tick(RuneBossFightHost host, GolemAttacks.GroundSlam.State state, int local) {
         if (local == state.scale.windup()) {
            // Following stops before impact, so the lingering circle stays where the slam landed
            // instead of trailing the boss.
            state.circle.stopFollowing();
            host.getFloor().impact(state.circle, this.getName(), RuneBossSoundCue.SLAM, 1.6F);
            if (state.scale.wave()) {
               BossAttackParams params = state.params;
               // The wave starts waveLead × waveSpeed inside the slam edge, floored at 0: radius
               // 4, waveLead 5 and waveSpeed 0.4 give 4 - 2 = 2.
               float startRadius = (float)Math.max(0.0, state.scale.radius() - params.get("waveLead") * params.get("waveSpeed"));
               // The wave is centred where the boss stands at impact and runs out to the arena
               // radius in a band 1.1 wide.
               host.getFloor()
                  .addWave(
                     host.bossX(),
                     host.bossZ(),
                     startRadius,
                     (float)host.getArena().radius(),
                     params.getFloat("waveSpeed"),
                     1.1F,
                     params.getFloat("waveHeight"),
                     FloorDamage.mech(params.get("waveDamage")),
                     "Ground Slam"
                  );
               host.sound(RuneBossSoundCue.SLAM_WAVE);
            }
         }
      }

      public record Scale(int windup, float radius, boolean wave, double speed) {
      }

      public static final class State {
         private final GolemAttacks.GroundSlam.Scale scale;
         private final BossAttackParams params;
         private final FloorTelegraph circle;

         private State(GolemAttacks.GroundSlam.Scale scale, BossAttackParams params, FloorTelegraph circle) {
            this.scale = scale;
            this.params = params;
            this.circle = circle;
         }
      }
   }

   /**
    * Throws one hand per shot at the target. Each shot places a circle that follows the player
    * during its windup, locks at release and takes its hit after the flight time.
    */
   public static final class BoulderThrow extends BossFightAttack<RuneBossFightHost, GolemAttacks.BoulderThrow.State> {
      public BoulderThrow() {
         super("golem_throw", "Boulder Throw");
      }

      static GolemAttacks.BoulderThrow.Scale scale(RuneBossFightHost host) {
         double fury = host.getFury();
         double meleeSpot = host.meleeSpot();
         return host.scaledByModel(
            "golem_throw",
            List.of("windup", "radius"),
            List.of("radius"),
            params -> new RuneFuryScaling.Model<GolemAttacks.BoulderThrow.Scale>() {
               public GolemAttacks.BoulderThrow.Scale compute(Map<String, Double> knobs) {
                  int windup = (int)Math.round(knobs.get("windup"));
                  // throwCount depends on which of the twoFrom and threeFrom fury steps are
                  // reached.
                  int throwCount = RuneFuryScaling.stepsReached(fury, params.get("twoFrom"), params.get("threeFrom"));
                  return new GolemAttacks.BoulderThrow.Scale(
                     windup, knobs.get("radius").floatValue(), throwCount, RuneFuryScaling.animationSpeed(10.0, windup)
                  );
               }

               @Override
               public List<RuneFuryScaling.DodgeCheck> checks(GolemAttacks.BoulderThrow.Scale scale) {
                  // The circle sits at (0, meleeSpot), and the window is the flight time because
                  // the circle locks at release.
                  return RuneFuryScaling.checks(new RuneFuryScaling.DodgeCheck(List.of(FloorShape.circle(0.0, meleeSpot, scale.radius())), 0.0, meleeSpot, params.getTicks("flight")));
               }
            }
         );
      }

      public GolemAttacks.BoulderThrow.State start(RuneBossFightHost host) {
         GolemAttacks.BoulderThrow.Scale scale = scale(host);
         BossAttackParams params = host.params(this.getId());
         int flight = params.getTicks("flight");
         int gap = params.getTicks("gap");
         List<GolemAttacks.BoulderThrow.Shot> plan = new ArrayList<>();

         for (int i = 0; i < scale.throwCount(); i++) {
            // Shots start windup + gap apart and can overlap. Windup 10, gap 4 and flight 12 give
            // start/release/land ticks of 0/10/22, 14/24/36 and 28/38/50. Even indices throw with
            // the right hand.
            int start = i * (scale.windup() + gap);
            plan.add(new GolemAttacks.BoulderThrow.Shot(start, start + scale.windup(), start + scale.windup() + flight, i % 2 == 0));
         }

         return new GolemAttacks.BoulderThrow.State(scale, params, plan);
      }

      public int length(RuneBossFightHost host, GolemAttacks.BoulderThrow.State state) {
         // The last shot has the largest land tick because start grows with the index. The attack
         // ends 8 ticks after that landing, so the example above gives 50 + 8 = 58.
         return state.plan.get(state.plan.size() - 1).land + 8;
      }

      public void tick(RuneBossFightHost host, GolemAttacks.BoulderThrow.State state, int local) {
         // Every shot is checked on each tick because shot windows overlap. A shot's circle is set
         // at its start tick, before release and land read it. When start equals release, the
         // start check still runs first.
         for (GolemAttacks.BoulderThrow.Shot shot : state.plan) {
            if (local == shot.start) {
               this.windUp(host, state, shot);
            }

            if (local == shot.release) {
               this.release(host, state, shot);
            }

            if (local == shot.land) {
               host.getFloor().impact(shot.circle, this.getName(), RuneBossSoundCue.HAND_LAND, 1.0F);
            }
         }
      }

      private void windUp(RuneBossFightHost host, GolemAttacks.BoulderThrow.State state, GolemAttacks.BoulderThrow.Shot shot) {
         ServerPlayer target = host.castTarget();
         host.faceTowards(target.m_20185_(), target.m_20189_());
         host.playAnimation(shot.rightHand ? "ThrowRight" : "ThrowLeft", state.scale.speed());
         // The circle follows the target for the windup, then hits windup + flight ticks after
         // placement, which is the shot's land tick.
         shot.circle = host.getFloor()
            .telegraph(FloorShape.circle(target.m_20185_(), target.m_20189_(), state.scale.radius()))
            .followPlayerFor(target, state.scale.windup())
            .impactIn(state.scale.windup() + state.params.getTicks("flight"))
            .linger(16)
            .fill(FloorTelegraph.Fill.IN)
            .damage(FloorDamage.mech(state.params.get("damage")))
            .add();
         host.sound(RuneBossSoundCue.HAND_CRACK);
      }

      private void release(RuneBossFightHost host, GolemAttacks.BoulderThrow.State state, GolemAttacks.BoulderThrow.Shot shot) {
         // Before locking, the circle snaps to the followed entity's current position, but only
         // while it is still in player-follow mode.
         Entity targetEntity = host.getLevel().m_6815_(shot.circle.getFollowEntityId());
         if (targetEntity != null && shot.circle.getFollow() == FloorTelegraph.Follow.PLAYER) {
            host.getFloor().moveTelegraph(shot.circle, shot.circle.getShape().movedTo(targetEntity.m_20185_(), targetEntity.m_20189_()));
         }

         if (shot.circle.getFollow() == FloorTelegraph.Follow.PLAYER) {
            host.getFloor().lock(shot.circle);
            host.playSound(host.getLockSound(), shot.circle.getShape().x(), 0.2, shot.circle.getShape().z());
         }

         double forwardX = host.bossForwardX();
         double forwardZ = host.bossForwardZ();
         // The hand spawns 1.8 ahead, 2.8 up and 0.9 to the side along (-forwardZ, forwardX). side
         // flips sign per hand, so alternate throws leave from opposite sides.
         double side = shot.rightHand ? 1.0 : -1.0;
         double rightX = -forwardZ;
         double rightZ = forwardX;
         Vec3 from = new Vec3(
            host.bossX() + forwardX * 1.8 + rightX * side * 0.9,
            host.getRuneBoss().m_20186_() + 2.8,
            host.bossZ() + forwardZ * 1.8 + rightZ * side * 0.9
         );
         Vec3 to = new Vec3(shot.circle.getShape().x(), host.getFloorY() + 0.2, shot.circle.getShape().z());
         // The projectile is spawned only for a GolemBossEntity. That hand is hidden first, then
         // the projectile is lobbed from `from` to the circle centre over the flight ticks with a
         // 2.2 peak.
         if (host.getRuneBoss() instanceof GolemBossEntity golem) {
            golem.showHand(shot.rightHand, false);
            host.getLevel()
               .m_7967_(
                  GolemHandProjectileEntity.lobbed(
                     host.getLevel(), golem, from, to, state.params.getTicks("flight"), 2.2, state.params.getTicks("handBack"), shot.rightHand
                  )
               );
         }

         host.sound(RuneBossSoundCue.THROW);
      }

      /**
       * Holds the tick plan for one throw. circle is the only mutable field; windUp assigns it,
       * and release and the land impact read it.
       */
      private static final class Shot {
         private final int start;
         private final int release;
         private final int land;
         private final boolean rightHand;
         private FloorTelegraph circle;

         private Shot(int start, int release, int land, boolean rightHand) {
            this.start = start;
            this.release = release;
            this.land = land;
            this.rightHand = rightHand;
         }
      }

      public record Scale(int windup, float radius, int throwCount, double speed) {
      }

      public static final class State {
         private final GolemAttacks.BoulderThrow.Scale scale;
         private final BossAttackParams params;
         private final List<GolemAttacks.BoulderThrow.Shot> plan;

         private State(GolemAttacks.BoulderThrow.Scale scale, BossAttackParams params, List<GolemAttacks.BoulderThrow.Shot> plan) {
            this.scale = scale;
            this.params = params;
            this.plan = plan;
         }
      }
   }
}

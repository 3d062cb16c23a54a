/*
 * Client-side animation of thrown loot blocks: each server message becomes a Burst holding one
 * Flight per landing spot, timed from the wall-clock moment it arrives. A burst first charges at
 * its origin for 700 ms, then launches its flights one after another, each offset by the stagger,
 * along either an arc or a fall from the sky, and keeps each landed block briefly until it
 * settles. The client tick spawns particles and drops finished bursts. The level render stage
 * draws the flying blocks, while beams() and sourceMotion() let other renderers read the same
 * shared BURSTS state. Every burst belongs to the level stored in burstsLevel, and a level change
 * discards all of them.
 */
package selnenor.vault.client.render.thrown;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.render.VaultVisibility;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.network.message.ClientboundThrownBlocksMessage;
import selnenor.vault.world.ThrownBlocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class ThrownBlockFlights {
   private static final double ARC_HEIGHT = 2.4;
   private static final double LAUNCH_HEIGHT = 0.55;
   private static final double SPIN_TURNS = 1.0;
   private static final double FLIGHT_TILT = 0.35;
   private static final double SQUASH = 0.6;
   private static final double SQUASH_WIDEN = 0.6;
   private static final double SQUASH_SETTLE_EASE = 0.4;
   private static final double MIN_GROWTH = 0.3;
   private static final double GROWTH_SPEED = 4.0;
   private static final double LID_FLAP_BASE = 0.35;
   private static final double LID_FLAP_DEPTH = 0.35;
   private static final double LID_FLAPS_PER_FLIGHT = 3.0;
   private static final float LANDED_LID = 0.7F;
   private static final long KEEP_LANDED_MILLIS = 1500L;
   private static final long BEAM_FADE_DELAY_MILLIS = 500L;
   private static final long BEAM_FADE_MILLIS = 600L;
   private static final double BEAM_PEAK_STRENGTH = 0.8;
   private static final double SHAKE_ANGLE = 0.06;
   private static final double SHAKE_Z_PERIOD_MILLIS = 25.0;
   private static final double SHAKE_X_PERIOD_MILLIS = 31.0;
   private static final double SHAKE_LID_BASE = 0.3;
   private static final double SHAKE_LID_DEPTH = 0.3;
   private static final double SHAKE_LID_PERIOD_MILLIS = 60.0;
   private static final float SOURCE_OPEN_LID = 0.95F;
   private static final float CHARGE_PIXELS_PER_SECOND = 48.0F;
   private static final double CHARGE_PIXEL_RADIUS = 0.6;
   private static final double CHARGE_PIXEL_INWARD = 0.01;
   private static final double CHARGE_PIXEL_MIN_RISE = 0.05;
   private static final double CHARGE_PIXEL_RISE_SPREAD = 0.05;
   private static final int CHARGE_PIXEL_LIFE_TICKS = 30;
   private static final int ERUPT_PIXELS = 80;
   private static final double ERUPT_SPEED = 0.14;
   private static final double ERUPT_HEIGHT = 0.8;
   private static final float TRAIL_PIXELS_PER_SECOND = 36.0F;
   private static final double TRAIL_HEIGHT = 0.4;
   private static final double TRAIL_RISE = 0.01;
   private static final int TRAIL_LIFE_TICKS = 14;
   private static final double TRAIL_DRAG = 0.9;
   private static final int LANDING_PIXELS = 10;
   private static final double LANDING_SPEED = 0.06;
   private static final double LANDING_HEIGHT = 0.5;
   private static final int DEFAULT_RGB = 16765774;
   private static final double SKY_DROP_HEIGHT = 18.0;
   private static final double SKY_SPIN_TURNS = 0.5;
   private static final double SKY_WOBBLE = 0.12;
   private static final double SKY_WOBBLES = 3.0;
   private static final float SKY_TRAIL_PIXELS_PER_SECOND = 80.0F;
   private static final double SKY_TRAIL_SPREAD = 0.12;
   private static final double SKY_TRAIL_HEIGHT = 0.5;
   private static final int SKY_TRAIL_LIFE_TICKS = 10;
   private static final long SKY_RING_LEAD_MILLIS = 450L;
   private static final int SKY_RING_PIXELS = 14;
   private static final double SKY_RING_RADIUS = 1.1;
   private static final int SKY_COLUMN_PIXELS = 48;
   private static final double SKY_COLUMN_MIN_RISE = 0.9;
   private static final double SKY_COLUMN_RISE_SPREAD = 0.6;
   private static final double SKY_COLUMN_DRIFT = 0.05;
   private static final int SKY_COLUMN_LIFE_TICKS = 30;
   private static final long MILLIS_PER_TICK = 50L;
   /**
    * All active bursts, shared by the tick handler, the render handler and the public queries; it
    * is only touched from client events and calls.
    */
   private static final List<ThrownBlockFlights.Burst> BURSTS = new ArrayList<>();
   /**
    * The level the current bursts were started in; the tick and render handlers compare it with
    * the client's level so that nothing carries over to another world.
    */
   @Nullable
   private static ClientLevel burstsLevel;
   private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

   @Nullable
   private ThrownBlockFlights() {
   }

   /**
    * Builds one Flight per landing in message order, so each list position becomes that flight's
    * launch slot, and registers them as a new burst.
    */
   public static void start(ClientboundThrownBlocksMessage message) {
      List<ThrownBlockFlights.Flight> flights = new ArrayList<>();

      for (ClientboundThrownBlocksMessage.Landing landing : message.landings()) {
         BlockState state = Block.m_49803_(landing.flightStateId());
         // The final yaw is the landing's facing angle, negated and turned from degrees into
         // radians, and each flight picks a random spin direction of +1 or -1.
         flights.add(
            new ThrownBlockFlights.Flight(
               flights.size(), landing.spot(), state, -landing.facing().m_122435_() * (float) (Math.PI / 180.0), RANDOM.nextBoolean() ? 1.0 : -1.0
            )
         );
      }

      // A message with no landings adds no burst, so later code can assume every burst has at
      // least one flight.
      if (!flights.isEmpty()) {
         ClientLevel level = Minecraft.m_91087_().f_91073_;
         // Bursts from a previous level are dropped before adding, so one list never mixes two
         // worlds.
         if (level != burstsLevel) {
            clear();
            burstsLevel = level;
         }

         // The burst colour comes from the first flight's block, and a negative stagger is clamped
         // to zero so launch times never run backwards.
         BURSTS.add(
            new ThrownBlockFlights.Burst(
               message.origin(),
               rgbOf(flights.get(0).state.m_60734_()),
               message.shakesSource(),
               message.path(),
               Math.max(0, message.staggerMillis()),
               flights,
               System.currentTimeMillis()
            )
         );
      }
   }

   public static void clear() {
      BURSTS.clear();
      burstsLevel = null;
   }

   public static boolean hasBeams() {
      return !BURSTS.isEmpty();
   }

   /**
    * One beam per burst: rise grows linearly over the 700 ms charge and strength scales 0.8 by
    * (0.5 + 0.5 × charge) and by the fade; for example, at 350 ms charge is 0.5 and strength is
    * 0.8 × 0.75 = 0.6.
    */
   public static List<ThrownBlockFlights.Beam> beams(long now) {
      List<ThrownBlockFlights.Beam> beams = new ArrayList<>();

      for (ThrownBlockFlights.Burst burst : BURSTS) {
         long elapsed = now - burst.startedAtMillis;
         double charge = Mth.m_14008_((double)elapsed / 700.0, 0.0, 1.0);
         // Fade stays at 1 until the last landing, then drops linearly to 0 over 600 ms (the value
         // of BEAM_FADE_MILLIS); bursts whose fade has hit 0 give no beam.
         double fade = elapsed <= burst.lastLandingMillis()
            ? 1.0
            : Mth.m_14008_(1.0 - (double)(elapsed - burst.lastLandingMillis()) / 600.0, 0.0, 1.0);
         if (!(fade <= 0.0)) {
            beams.add(new ThrownBlockFlights.Beam(burst.origin, burst.rgb, charge, 0.8 * (0.5 + 0.5 * charge) * fade));
         }
      }

      return beams;
   }

   /**
    * Only the first burst in list order that shakes this exact position is used, even if several
    * bursts match it.
    */
   public static Optional<ThrownBlockFlights.SourceMotion> sourceMotion(BlockPos pos) {
      long now = System.currentTimeMillis();

      for (ThrownBlockFlights.Burst burst : BURSTS) {
         if (burst.shakesSource && burst.origin.equals(pos)) {
            long elapsed = now - burst.startedAtMillis;
            // Once the charge is over, the source stops shaking and holds its lid nearly open at
            // the value of SOURCE_OPEN_LID.
            if (elapsed >= 700L) {
               return Optional.of(new ThrownBlockFlights.SourceMotion(0.0F, 0.0F, 0.95F));
            }

            double charge = Mth.m_14008_((double)elapsed / 700.0, 0.0, 1.0);
            // The shake amplitude ramps up with charge, up to 0.06 rad; X and Z wobble on
            // different periods (31 and 25 ms) so the motion does not repeat as a simple circle,
            // and the lid bounces between 0.3 and 0.6.
            double shake = 0.06 * charge;
            return Optional.of(
               new ThrownBlockFlights.SourceMotion(
                  (float)(Math.cos((double)elapsed / 31.0) * shake),
                  (float)(Math.sin((double)elapsed / 25.0) * shake),
                  (float)(0.3 + 0.3 * Math.abs(Math.sin((double)elapsed / 60.0)))
               )
            );
         }
      }

      return Optional.empty();
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      // Work happens once per tick, in the END phase, and is skipped when there is nothing to
      // animate.
      if (event.phase != TickEvent.Phase.END || BURSTS.isEmpty()) {
         return;
      }

      ClientLevel level = Minecraft.m_91087_().f_91073_;
      if (level != null && level == burstsLevel) {
         long now = System.currentTimeMillis();
         Iterator<ThrownBlockFlights.Burst> iterator = BURSTS.iterator();

         // Removing through the iterator lets finished bursts leave the list without breaking the
         // loop.
         while (iterator.hasNext()) {
            ThrownBlockFlights.Burst burst = iterator.next();
            burst.tickParticles(level, now);
            if (burst.isFinished(now)) {
               iterator.remove();
            }
         }
      } else {
         // A missing or different level means the stored bursts belong to a world that is gone, so
         // all of them are discarded.
         clear();
      }
   }

   @SubscribeEvent
   public static void onRenderLevelStage(RenderLevelStageEvent event) {
      // Flights are drawn only in the AFTER_PARTICLES stage and only for the level the bursts were
      // started in.
      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BURSTS.isEmpty()) {
         return;
      }

      Minecraft minecraft = Minecraft.m_91087_();
      ClientLevel level = minecraft.f_91073_;
      if (level == null || level != burstsLevel) {
         return;
      }

      long now = System.currentTimeMillis();
      Vec3 camera = event.getCamera().m_90583_();
      PoseStack poseStack = event.getPoseStack();
      MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

      for (ThrownBlockFlights.Burst burst : BURSTS) {
         for (ThrownBlockFlights.Flight flight : burst.flights) {
            // Streak-only flights are never drawn here; they exist only for their particles.
            if (!flight.isStreakOnly()) {
               burst.flightPose(flight, now)
                  .ifPresent(pose -> renderFlight(level, poseStack, buffers, camera, flight.state, pose));
            }
         }
      }

      buffers.m_109911_();
   }

   /**
    * Draws one block at a pose: it translates relative to the camera, applies yaw about Y, then
    * tilt about X, then the scale, and finally shifts by half a block in x and z so rotation and
    * scale pivot half a block in from the model's origin corner.
    */
   private static void renderFlight(
      ClientLevel level, PoseStack poseStack, MultiBufferSource buffers, Vec3 camera, BlockState state, ThrownBlockFlights.ChestPose pose
   ) {
      // Light is sampled half a block above the pose and passed through VaultVisibility before
      // drawing.
      int light = VaultVisibility.liftVaultLootLight(level, LevelRenderer.m_109541_(level, new BlockPos(pose.x, pose.y + 0.5, pose.z)));
      poseStack.m_85836_();
      poseStack.m_85837_(pose.x - camera.f_82479_, pose.y - camera.f_82480_, pose.z - camera.f_82481_);
      poseStack.m_85845_(Vector3f.f_122225_.m_122270_((float)pose.yaw));
      poseStack.m_85845_(Vector3f.f_122223_.m_122270_((float)pose.tilt));
      poseStack.m_85841_((float)pose.scaleX, (float)pose.scaleY, (float)pose.scaleZ);
      poseStack.m_85837_(-0.5, 0.0, -0.5);
      LootBlockDraw.draw(poseStack, buffers, state, (float)pose.lid, light);
      poseStack.m_85849_();
   }

   /**
    * Vault chests map to a colour by chest type; other types and other blocks fall back to the
    * same value as DEFAULT_RGB.
    */
   private static int rgbOf(Block block) {
      if (block instanceof VaultChestBlock chest) {
         VaultChestType type = chest.getType();

         return switch (type) {
            case WOODEN -> 14068334;
            case GILDED -> 16766544;
            case LIVING -> 7923290;
            case ORNATE -> 15421610;
            default -> 16765774;
         };
      } else {
         return 16765774;
      }
   }

   public record Beam(BlockPos origin, int rgb, double rise, double strength) {
   }

   /**
    * One block's trip from the burst origin to its landing spot; index is its launch slot within
    * the burst.
    */
   public static final class Flight {
      private final int index;
      private final BlockPos spot;
      private final BlockState state;
      private final int rgb;
      private final double finalYaw;
      private final double spinDirection;
      /**
       * One-shot flags set by the particle tick, so the landing burst and the sky landing ring
       * each spawn only once per flight.
       */
      private boolean burstOnLanding;
      private boolean landingRingShown;

      private Flight(int index, BlockPos spot, BlockState state, double finalYaw, double spinDirection) {
         this.index = index;
         this.spot = spot;
         this.state = state;
         this.rgb = ThrownBlockFlights.rgbOf(state.m_60734_());
         this.finalYaw = finalYaw;
         this.spinDirection = spinDirection;
      }

      private boolean isStreakOnly() {
         return this.state.m_60734_() == ThrownBlocks.STREAK_ONLY;
      }
   }

   /**
    * A group of flights from one origin that share a start time, charge phase, path and stagger;
    * erupted marks that the end-of-charge burst has already spawned.
    */
   private static final class Burst {
      private final BlockPos origin;
      private final int rgb;
      private final boolean shakesSource;
      private final ThrownBlocks.Path path;
      private final int staggerMillis;
      private final List<ThrownBlockFlights.Flight> flights;
      private final long startedAtMillis;
      private boolean erupted;

      private Burst(
         BlockPos origin, int rgb, boolean shakesSource, ThrownBlocks.Path path, int staggerMillis, List<ThrownBlockFlights.Flight> flights, long startedAtMillis
      ) {
         this.origin = origin;
         this.rgb = rgb;
         this.shakesSource = shakesSource;
         this.path = path;
         this.staggerMillis = staggerMillis;
         this.flights = flights;
         this.startedAtMillis = startedAtMillis;
      }

      /**
       * Flights launch after the 700 ms charge, spaced by the stagger; with a 100 ms stagger,
       * flight 2 launches at 900 ms.
       */
      private long launchMillis(int index) {
         return 700L + (long)index * this.staggerMillis;
      }

      private long lastLandingMillis() {
         // The last flight's launch plus its flight time plus 500 ms (the value of
         // BEAM_FADE_DELAY_MILLIS) marks when the beam starts to fade; for example, 3 flights with
         // a 100 ms stagger and a 1000 ms flight give 900 + 1000 + 500 = 2400 ms.
         return this.launchMillis(Math.max(0, this.flights.size() - 1)) + this.path.flightMillis() + 500L;
      }

      // Progress of the flight from launch (0) to landing (1); negative before launch.
      private double flightShare(ThrownBlockFlights.Flight flight, long elapsed) {
         // With a 1000 ms flight, flight 1 at 100 ms stagger launches at 800 ms, so an elapsed
         // time of 1300 ms gives 0.5.
         return (double)(elapsed - this.launchMillis(flight.index)) / this.path.flightMillis();
      }

      /**
       * Before launch there is no pose; in flight the pose follows the path; after landing,
       * streak-only flights vanish, and other flights hold a settling pose for up to 1500 ms
       * unless a real block already occupies the spot.
       */
      private Optional<ThrownBlockFlights.ChestPose> flightPose(ThrownBlockFlights.Flight flight, long now) {
         double share = this.flightShare(flight, now - this.startedAtMillis);
         if (share < 0.0) {
            return Optional.empty();
         } else {
            Vec3 to = Vec3.m_82539_(flight.spot);
            if (share < 1.0) {
               return Optional.of(
                  this.path == ThrownBlocks.Path.FROM_SKY ? skyPose(flight, to, share) : this.arcPose(flight, to, share)
               );
            } else if (flight.isStreakOnly()) {
               return Optional.empty();
            } else {
               long landedFor = now - this.startedAtMillis - this.launchMillis(flight.index) - this.path.flightMillis();
               if (landedFor > 1500L || this.hasRealChest(flight)) {
                  return Optional.empty();
               } else {
                  // The settle runs over 260 ms: squash rises and falls as a sine bump that
                  // shrinks as it ends; at 130 ms, settle is 0.5 and squash is 0.6 × 1 × 0.8 =
                  // 0.48, giving a Y scale of 0.52 and X/Z scales of 1.288.
                  double settle = Mth.m_14008_((double)landedFor / 260.0, 0.0, 1.0);
                  double squash = 0.6 * Math.sin(settle * Math.PI) * (1.0 - settle * 0.4);
                  // The lid closes linearly from LANDED_LID (0.7 as a float widened to double) to
                  // shut as the settle completes.
                  double lid = 0.699999988079071 * (1.0 - settle);
                  return Optional.of(
                     new ThrownBlockFlights.ChestPose(
                        to.f_82479_, to.f_82480_, to.f_82481_, flight.finalYaw, 0.0, 1.0 + squash * 0.6, 1.0 - squash, 1.0 + squash * 0.6, lid
                     )
                  );
               }
            }
         }
      }

      private ThrownBlockFlights.ChestPose arcPose(ThrownBlockFlights.Flight flight, Vec3 to, double share) {
         // The arc starts 0.55 above the origin point and moves linearly in x and z toward the
         // spot.
         Vec3 from = Vec3.m_82539_(this.origin).m_82520_(0.0, 0.55, 0.0);
         double x = Mth.m_14139_(share, from.f_82479_, to.f_82479_);
         double z = Mth.m_14139_(share, from.f_82481_, to.f_82481_);
         // Parabola peaking at the arc height halfway through the flight.
         double y = Mth.m_14139_(share, from.f_82480_, to.f_82480_) + 9.6 * share * (1.0 - share);
         // The spin adds one full turn in the flight's direction, scaled by the ease-out curve of
         // share, on top of the final yaw.
         double yaw = flight.finalYaw
            + flight.spinDirection * 1.0 * Math.PI * 2.0 * Easing.EASE_OUT_CUBIC.calc((float)share);
         // Tilt peaks at 0.35 rad mid-flight and is zero at both ends; growth starts at 0.3 and
         // reaches full size at a quarter of the flight (for example, share 0.1 gives 0.4).
         double tilt = Math.sin(share * Math.PI) * 0.35 * flight.spinDirection;
         double growth = Mth.m_14008_(share * 4.0, 0.3, 1.0);
         return new ThrownBlockFlights.ChestPose(x, y, z, yaw, tilt, growth, growth, growth, flappingLid(share));
      }

      private static ThrownBlockFlights.ChestPose skyPose(ThrownBlockFlights.Flight flight, Vec3 to, double share) {
         double y = skyHeight(to, share);
         // The sky fall unwinds half a turn into the final yaw by landing, and the tilt wobbles
         // 1.5 full sine cycles with an amplitude that shrinks linearly to zero at touchdown.
         double yaw = flight.finalYaw - flight.spinDirection * 0.5 * Math.PI * 2.0 * (1.0 - share);
         double tilt = Math.sin(share * Math.PI * 3.0) * 0.12 * flight.spinDirection * (1.0 - share);
         return new ThrownBlockFlights.ChestPose(to.f_82479_, y, to.f_82481_, yaw, tilt, 1.0, 1.0, 1.0, flappingLid(share));
      }

      private static double skyHeight(Vec3 to, double share) {
         double fallen = Mth.m_14008_(share, 0.0, 1.0);
         // The block starts 18 blocks above the spot and falls along 1 - share², so it speeds up:
         // at share 0.5 it is still 13.5 above.
         return to.f_82480_ + 18.0 * (1.0 - fallen * fallen);
      }

      private static double flappingLid(double share) {
         // The lid swings between 0 and 0.7, three full cycles over one flight.
         return 0.35 + 0.35 * Math.sin(share * Math.PI * 2.0 * 3.0);
      }

      private boolean hasRealChest(ThrownBlockFlights.Flight flight) {
         ClientLevel level = Minecraft.m_91087_().f_91073_;
         // Any non-air block at the landing spot counts as the real block being in place, which
         // ends the landed pose early.
         return level != null && !level.m_8055_(flight.spot).m_60795_();
      }

      /**
       * Particles per tick: during the 700 ms charge, pixels spawn on a 0.6-radius ring around the
       * origin, drifting inward and rising; right after the charge comes a single eruption, plus a
       * column for sky paths; then each flight gets trail particles while airborne and one burst
       * on landing.
       */
      private void tickParticles(ClientLevel level, long now) {
         long elapsed = now - this.startedAtMillis;
         int[] colors = new int[]{this.rgb};
         if (elapsed < 700L) {
            int pixel = GreedDripParticle.rollPixelsThisTick(ThrownBlockFlights.RANDOM, 48.0F);

            // The pixel count for this tick comes from rollPixelsThisTick at 48 pixels per second.
            while (pixel > 0) {
               double angle = ThrownBlockFlights.RANDOM.nextDouble() * Math.PI * 2.0;
               double cos = Math.cos(angle);
               double sin = Math.sin(angle);
               double x = this.origin.m_123341_() + 0.5 + cos * 0.6;
               double y = this.origin.m_123342_() + 0.1;
               double z = this.origin.m_123343_() + 0.5 + sin * 0.6;
               GreedDripParticle.spawnPixelPassingThroughBlocks(
                  level, x, y, z, -cos * 0.01, 0.05 + ThrownBlockFlights.RANDOM.nextDouble() * 0.05, -sin * 0.01, 30, colors
               );
               pixel--;
            }
         } else if (!this.erupted) {
            this.erupted = true;
            GreedDripParticle.spawnBurst(
               level,
               this.origin.m_123341_() + 0.5,
               this.origin.m_123342_() + 0.8,
               this.origin.m_123343_() + 0.5,
               GreedDripParticle.scaleForParticleSetting(80),
               0.14,
               colors
            );
            if (this.path == ThrownBlocks.Path.FROM_SKY) {
               this.shootColumn(level, colors);
            }
         }

         // Streak-only flights are not filtered out here, so they still leave trails and landing
         // bursts although they are never drawn.
         for (ThrownBlockFlights.Flight flight : this.flights) {
            double share = this.flightShare(flight, elapsed);
            if (share > 0.0 && share < 1.0) {
               if (this.path == ThrownBlocks.Path.FROM_SKY) {
                  this.tickSkyFall(level, flight, elapsed, share);
               } else {
                  this.flightPose(flight, now).ifPresent(pose -> spawnArcTrail(level, flight, pose));
               }
            } else if (share >= 1.0 && !flight.burstOnLanding) {
               flight.burstOnLanding = true;
               GreedDripParticle.spawnBurst(
                  level,
                  flight.spot.m_123341_() + 0.5,
                  flight.spot.m_123342_() + 0.5,
                  flight.spot.m_123343_() + 0.5,
                  GreedDripParticle.scaleForParticleSetting(10),
                  0.06,
                  new int[]{flight.rgb}
               );
            }
         }
      }

      /**
       * Trail pixels spawn 0.4 above the current arc position at 36 per second and rise slowly
       * with drag 0.9, living for 14 ticks.
       */
      private static void spawnArcTrail(ClientLevel level, ThrownBlockFlights.Flight flight, ThrownBlockFlights.ChestPose pose) {
         int pixel = GreedDripParticle.rollPixelsThisTick(ThrownBlockFlights.RANDOM, 36.0F);

         while (pixel > 0) {
            GreedDripParticle.spawnPixel(level, pose.x, pose.y + 0.4, pose.z, 0.0, 0.01, 0.0, 0.0, 0.9, 14, new int[]{flight.rgb});
            pixel--;
         }
      }

      private void tickSkyFall(ClientLevel level, ThrownBlockFlights.Flight flight, long elapsed, double share) {
         Vec3 to = Vec3.m_82539_(flight.spot);
         double y = skyHeight(to, share);
         // Heights now and one tick (50 ms) ago bound the stretch fallen since the last tick;
         // pixels scattered along it keep the streak continuous even when the block drops several
         // blocks per tick.
         double yTickAgo = skyHeight(to, this.flightShare(flight, elapsed - 50L));
         int[] colors = new int[]{flight.rgb};
         float pixelsPerSecond = GreedDripParticle.scalePixelsPerSecondForParticleSetting(80.0F);

         for (int pixel = GreedDripParticle.rollPixelsThisTick(ThrownBlockFlights.RANDOM, pixelsPerSecond); pixel > 0; pixel--) {
            double along = y + ThrownBlockFlights.RANDOM.nextDouble() * (yTickAgo - y);
            GreedDripParticle.spawnPixelPassingThroughBlocks(
               level,
               to.f_82479_ + (ThrownBlockFlights.RANDOM.nextDouble() - 0.5) * 0.12,
               along + 0.5,
               to.f_82481_ + (ThrownBlockFlights.RANDOM.nextDouble() - 0.5) * 0.12,
               0.0,
               0.0,
               0.0,
               10,
               colors
            );
         }

         long untilLanding = this.launchMillis(flight.index) + this.path.flightMillis() - elapsed;
         // The gathering ring appears once, when landing is 450 ms or less away, even if ticks
         // skip past that moment.
         if (!flight.landingRingShown && untilLanding <= 450L) {
            flight.landingRingShown = true;
            GreedDripParticle.spawnGatheringRing(
               level, to.f_82479_, to.f_82480_, to.f_82481_, GreedDripParticle.scaleForParticleSetting(14), 1.1, colors
            );
         }
      }

      /**
       * Fired once at the eruption on sky paths: pixels leave from 0.8 above the origin centre
       * with upward speeds between 0.9 and 1.5 and small sideways drift.
       */
      private void shootColumn(ClientLevel level, int[] colors) {
         double x = this.origin.m_123341_() + 0.5;
         double y = this.origin.m_123342_() + 0.8;
         double z = this.origin.m_123343_() + 0.5;

         for (int i = GreedDripParticle.scaleForParticleSetting(48); i > 0; i--) {
            GreedDripParticle.spawnPixelPassingThroughBlocks(
               level,
               x,
               y,
               z,
               (ThrownBlockFlights.RANDOM.nextDouble() - 0.5) * 0.05,
               0.9 + ThrownBlockFlights.RANDOM.nextDouble() * 0.6,
               (ThrownBlockFlights.RANDOM.nextDouble() - 0.5) * 0.05,
               30,
               colors
            );
         }
      }

      /**
       * A burst is removed only after its beam has fully faded (600 ms past the last-landing mark)
       * and every flight has launched and no longer has a pose; requiring elapsed past launch
       * keeps flights that have not launched yet, which also have no pose, from counting as done.
       */
      private boolean isFinished(long now) {
         long elapsed = now - this.startedAtMillis;
         boolean beamGone = elapsed > this.lastLandingMillis() + 600L;
         boolean flightsGone = this.flights
            .stream()
            .allMatch(flight -> this.flightPose(flight, now).isEmpty() && elapsed > this.launchMillis(flight.index));
         return beamGone && flightsGone;
      }
   }

   public record ChestPose(double x, double y, double z, double yaw, double tilt, double scaleX, double scaleY, double scaleZ, double lid) {
   }

   public record SourceMotion(float rotationX, float rotationZ, float lidOpenness) {
   }
}

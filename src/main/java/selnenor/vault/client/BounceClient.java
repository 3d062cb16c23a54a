/*
 * Turns a landing into an upward bounce for the local player and shapes the flight that follows.
 * bounceIfJumpIsHeld only queues a launch speed sized to climb back the fall distance and notifies
 * the server. The next START client tick applies it, saves the horizontal speed for one later tick
 * and starts bounce flight, while onLivingJump keeps a same-tick jump from lowering the launch.
 * All state is static, shared by these handlers and cleared when there is no local player.
 */
package selnenor.vault.client;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundSlimeBounceMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = {Dist.CLIENT})
public final class BounceClient {
   private static final double GRAVITY_PER_TICK = 0.08D;
   private static final double VERTICAL_SPEED_KEPT_PER_TICK = 0.98D;
   private static final double AIR_SPEED_KEPT_PER_TICK = 0.91D;
   private static final double FASTEST_LAUNCH_SPEED = 4.0D;
   private static final int LAUNCH_SPEED_SEARCH_STEPS = 24;
   private static final double EXTRA_AIR_CONTROL_WHILE_BOUNCING = 0.8D / 1.6D;
   private static double pendingBounceSpeed;
   private static double bounceSpeedKeptThroughJump;
   private static boolean restoreRunSpeedNextTick;
   private static double runSpeedX;
   private static double runSpeedZ;
   private static boolean inBounceFlight;
   private static boolean leftTheGroundSinceBounce;

   private BounceClient() {
   }

   // Only the instance equal to minecraft.f_91074_ with f_108618_.f_108572_ set bounces. Returning
   // false means nothing was queued or sent.
   public static boolean bounceIfJumpIsHeld(Player wearer, float fallDistance) {
      if (wearer instanceof LocalPlayer player) {
         Minecraft minecraft = Minecraft.m_91087_();
         if (player == minecraft.f_91074_ && player.f_108618_.f_108572_) {
            pendingBounceSpeed = launchSpeedThatReaches((double)fallDistance);
            player.m_183634_();
            ModNetwork.sendToServer(ServerboundSlimeBounceMessage.INSTANCE);
            AirJumpVisuals.playSlimeBounce(player.f_19853_, player.m_20182_());
            return true;
         }
      }

      return false;
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.START) {
         // Cleared every tick so that onLivingJump only boosts a jump raised in the same tick the
         // bounce was applied.
         bounceSpeedKeptThroughJump = 0.0D;
         LocalPlayer player = Minecraft.m_91087_().f_91074_;
         if (player == null) {
            pendingBounceSpeed = 0.0D;
            restoreRunSpeedNextTick = false;
            inBounceFlight = false;
         } else {
            // Runs on the tick after a bounce: if m_20096_ is false, the saved X and Z are put
            // back scaled by 0.91, so 0.3 becomes 0.273.
            if (restoreRunSpeedNextTick) {
               restoreRunSpeedNextTick = false;
               if (!player.m_20096_()) {
                  player.m_20334_(runSpeedX * 0.91D, player.m_20184_().f_82480_, runSpeedZ * 0.91D);
               }
            }

            steerBounceFlight(player);
            // Y is raised to at least bounceSpeed and never lowered, and X and Z are saved for the
            // restore on the next tick.
            if (!(pendingBounceSpeed <= 0.0D)) {
               double bounceSpeed = pendingBounceSpeed;
               pendingBounceSpeed = 0.0D;
               Vec3 motion = player.m_20184_();
               player.m_20334_(motion.f_82479_, Math.max(motion.f_82480_, bounceSpeed), motion.f_82481_);
               bounceSpeedKeptThroughJump = bounceSpeed;
               restoreRunSpeedNextTick = true;
               runSpeedX = motion.f_82479_;
               runSpeedZ = motion.f_82481_;
               inBounceFlight = true;
               leftTheGroundSinceBounce = false;
            }
         }
      }
   }

   @SubscribeEvent
   public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
      if (event.getEntityLiving() == Minecraft.m_91087_().f_91074_) {
         if (!(bounceSpeedKeptThroughJump <= 0.0D)) {
            Vec3 motion = event.getEntityLiving().m_20184_();
            event.getEntityLiving().m_20334_(motion.f_82479_, Math.max(motion.f_82480_, bounceSpeedKeptThroughJump), motion.f_82481_);
         }
      }
   }

   private static void steerBounceFlight(LocalPlayer player) {
      if (inBounceFlight) {
         if (player.m_20096_()) {
            // The bounce tick may still report m_20096_ as true, so flight ends only on the first
            // such tick after being airborne; each airborne tick adds 0.5 air control.
            if (leftTheGroundSinceBounce) {
               inBounceFlight = false;
            }
         } else {
            leftTheGroundSinceBounce = true;
            LocalPlayerMovement.addAirControl(player, EXTRA_AIR_CONTROL_WHILE_BOUNCING);
         }
      }
   }

   // Binary search for the smallest launch speed that climbs at least the given height.
   private static double launchSpeedThatReaches(double height) {
      // Twenty-four halvings of [0, 4] leave a gap under 2.4e-7, and the upper bound is returned
      // so the height is reached. A height of zero or less gives about 2.4e-7, still positive, and
      // a height beyond what 4.0 reaches returns exactly 4.0.
      double tooSlow = 0.0D;
      double fastEnough = 4.0D;

      for(int step = 0; step < 24; ++step) {
         double middle = (tooSlow + fastEnough) / 2.0D;
         if (heightReachedAt(middle) < height) {
            tooSlow = middle;
         } else {
            fastEnough = middle;
         }
      }

      return fastEnough;
   }

   // Simulates per-tick gravity and drag until upward speed runs out.
   private static double heightReachedAt(double launchSpeed) {
      double height = 0.0D;

      // Example: a launch of 0.5 adds 0.5, 0.412, 0.325, 0.240, 0.157 and 0.075, about 1.71 in
      // total; a launch of zero or less returns 0.
      for(double speed = launchSpeed; speed > 0.0D; speed = (speed - 0.08D) * VERTICAL_SPEED_KEPT_PER_TICK) {
         height += speed;
      }

      return height;
   }
}

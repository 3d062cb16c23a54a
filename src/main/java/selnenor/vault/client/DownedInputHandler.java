/*
 * Handles the local player's client-side input while they or a teammate are downed, using the
 * shared state in DownedClientData. At the end of each client tick, a downed player's wiggle input
 * is forwarded to the server. A player who is not downed instead gets the nearest downed teammate
 * they are aiming at picked as the revive target. Movement and click events are suppressed to
 * match, so the tick handler must have set the target before clicks consult it.
 */
package selnenor.vault.client;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundDownedLegWiggleMessage;
import selnenor.vault.network.message.ServerboundReviveAttemptMessage;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class DownedInputHandler {
   /**
    * Last wiggle state sent to the server, so a message goes out only when the state changes.
    */
   private static boolean wasWiggling = false;
   private static final double REVIVE_DETECTION_RANGE = 4.0;
   private static final double CLOSE_REVIVE_PICKUP_RANGE = 2.25;
   private static final double REVIVE_LOOK_DOT = 0.15;
   @Nullable
   private static ResourceKey<Level> lastDimension = null;

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         Minecraft mc = Minecraft.m_91087_();
         if (mc.f_91074_ != null && mc.f_91073_ != null) {
            // A dimension key that differs from the previous tick's clears all downed data;
            // nulling it when no player or level exists stops a fresh join being compared against
            // an old world.
            ResourceKey<Level> currentDimension = mc.f_91073_.m_46472_();
            if (lastDimension != null && !lastDimension.equals(currentDimension)) {
               DownedClientData.reset();
            }

            lastDimension = currentDimension;
            if (DownedClientData.isLocalPlayerDowned()) {
               handleDownedInput(mc);
            } else {
               // Resetting here means that if the player is later downed with a key already held,
               // the first downed tick still sends true.
               if (wasWiggling) {
                  wasWiggling = false;
               }

               updateReviveTarget(mc);
            }
         } else {
            lastDimension = null;
         }
      }
   }

   private static void handleDownedInput(Minecraft mc) {
      // Wiggling counts as either of two key mappings being held.
      boolean wiggling = mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_();
      if (wiggling != wasWiggling) {
         wasWiggling = wiggling;
         ModNetwork.sendToServer(new ServerboundDownedLegWiggleMessage(wiggling));
      }
   }

   private static void updateReviveTarget(Minecraft mc) {
      Player lookedAtDowned = findDownedPlayerInCrosshair(mc);
      if (lookedAtDowned != null) {
         DownedClientData.setReviveTarget(lookedAtDowned.m_142081_(), lookedAtDowned.m_36316_().getName());
         // The attempt is re-sent on every tick the mapping reports true while a target is in
         // view, not just once per press.
         if (mc.f_91066_.f_92095_.m_90857_()) {
            ModNetwork.sendToServer(new ServerboundReviveAttemptMessage(lookedAtDowned.m_142081_()));
         }
      } else {
         // Clearing the target lets onClickInput stop blocking item use.
         DownedClientData.setReviveTarget(null, null);
      }
   }

   /**
    * Scores live, loaded downed teammates first and uses last-known positions only if none
    * qualify. It may return null, including when a cached UUID no longer resolves in the level.
    */
   private static Player findDownedPlayerInCrosshair(Minecraft mc) {
      Vec3 rescuerPos = mc.f_91074_.m_20182_();
      Vec3 eyePos = mc.f_91074_.m_20299_(1.0F);
      Vec3 lookDir = mc.f_91074_.m_20154_();
      Player closest = null;
      double bestScore = Double.MAX_VALUE;

      for (Player player : mc.f_91073_.m_6907_()) {
         if (player == mc.f_91074_ || !DownedClientData.getDownedTeammates().containsKey(player.m_142081_())) {
            continue;
         }

         double distance = rescuerPos.m_82554_(player.m_20182_());
         if (distance > 4.0) {
            continue;
         }

         // Aim is measured from the eyes to the target's bounding-box centre.
         Vec3 toTarget = player.m_142469_().m_82399_().m_82546_(eyePos);
         double targetDistance = toTarget.m_82553_();
         // A near-zero vector cannot be normalised, so such a target is skipped rather than
         // divided by zero.
         if (targetDistance <= 0.001) {
            continue;
         }

         double dot = lookDir.m_82526_(toTarget.m_82490_(1.0 / targetDistance));
         boolean closeEnoughToForgiveAim = distance <= 2.25;
         // Within 2.25 blocks any facing is accepted, so a target at 2.0 with dot 0.1 still
         // qualifies.
         if (!closeEnoughToForgiveAim && dot < 0.15) {
            continue;
         }

         // Lower is better: nearer targets and ones closer to the crosshair win
         double score = distance - Mth.m_14008_(dot, 0.0, 1.0);
         if (score < bestScore) {
            bestScore = score;
            closest = player;
         }
      }

      if (closest != null) {
         return closest;
      } else {
         // Fall back to the last known positions of downed teammates
         for (Map.Entry<UUID, DownedClientData.DownedTeammateInfo> entry : DownedClientData.getDownedTeammates().entrySet()) {
            Vec3 targetPos = entry.getValue().position();
            double distance = rescuerPos.m_82554_(targetPos);
            if (distance > 4.0) {
               continue;
            }

            // Half a block is added because the cached position has no bounding box to centre on.
            Vec3 toTarget = targetPos.m_82520_(0.0, 0.5, 0.0).m_82546_(eyePos);
            double targetDistance = toTarget.m_82553_();
            if (targetDistance <= 0.001) {
               continue;
            }

            double dot = lookDir.m_82526_(toTarget.m_82490_(1.0 / targetDistance));
            boolean closeEnoughToForgiveAim = distance <= 2.25;
            if (!closeEnoughToForgiveAim && dot < 0.15) {
               continue;
            }

            double score = distance - Mth.m_14008_(dot, 0.0, 1.0);
            if (score < bestScore) {
               bestScore = score;
               // bestScore is still at its maximum here, since the first loop found no candidate.
               closest = mc.f_91073_.m_46003_(entry.getKey());
            }
         }

         return closest;
      }
   }

   @SubscribeEvent
   public static void onMovementInput(MovementInputUpdateEvent event) {
      // Both movement impulses are zeroed and all six flags cleared, so a downed player cannot
      // move or act through movement input.
      if (DownedClientData.isLocalPlayerDowned()) {
         Input input = event.getInput();
         input.f_108567_ = 0.0F;
         input.f_108566_ = 0.0F;
         input.f_108568_ = false;
         input.f_108569_ = false;
         input.f_108570_ = false;
         input.f_108571_ = false;
         input.f_108572_ = false;
         input.f_108573_ = false;
      }
   }

   @SubscribeEvent
   public static void onClickInput(InputEvent.ClickInputEvent event) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91074_ != null) {
         if (DownedClientData.isLocalPlayerDowned()) {
            // Attacks still play the main-hand swing locally, but the event is cancelled with its
            // own swing disabled so nothing is hit.
            if (event.isAttack()) {
               mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
               event.setSwingHand(false);
               event.setCanceled(true);
            } else if (event.isUseItem()) {
               event.setCanceled(true);
            }
         } else if (event.isUseItem() && DownedClientData.getReviveTargetUuid() != null) {
            event.setSwingHand(false);
            event.setCanceled(true);
         }
      }
   }
}

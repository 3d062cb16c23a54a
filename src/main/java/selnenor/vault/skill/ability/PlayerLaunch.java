/*
 * Sends launch and kick motion to a player's client and keeps the server from dealing the fall
 * damage a launch leads to. launch records a FallProtection keyed by UUID before sending its
 * message; the tick handler marks when the player leaves the ground and drops the entry on
 * landing, when m_20069_ holds, or after a long wait on the ground. The fall event consumes the
 * entry once to zero the damage, and logout clears it. kickUpToHorizontalSpeed caps kicks against
 * the client's last reported move.
 */
package selnenor.vault.skill.ability;

import selnenor.vault.gear.trinket.effects.MomentumTrinket;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundPlayerKickMessage;
import selnenor.vault.network.message.ClientboundPlayerLaunchMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Launches and kicks players through client messages, and removes the fall damage that follows
 * a launch.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerLaunch {

   public static final double NO_SPRINT_CARRY = 1.0;

   /** Extra horizontal speed added on top of the sprint-jump ground speed. */
   public static final double SPRINT_JUMP_TAKEOFF_PUSH = 0.2;

   public static final int CLIENT_MOVE_STAYS_CURRENT_TICKS = 2;

   /** Vanilla sprint speed multiplier. */
   private static final double SPRINT_SPEED_MULTIPLIER = 1.3;
   private static final double MOVEMENT_INPUT_SHARE = 0.98;
   /**
    * Ground speed settles where v = v * 0.546 + input * 0.98, that is input * 0.98 / (1 - 0.546),
    * the form used in sprintJumpHorizontalSpeed.
    */
   private static final double GROUND_SPEED_KEPT_PER_TICK = 0.546;

   /**
    * Ticks a launched player may stay on the ground before fall protection is given up on.
    */
   private static final int GIVE_UP_WAITING_FOR_TAKEOFF_TICKS = 100;

   /**
    * Concurrent map with at most one entry per player UUID; a new launch replaces the old entry.
    */
   private static final Map<UUID, FallProtection> FALL_PROTECTION = new ConcurrentHashMap<>();

   private PlayerLaunch() {
   }

   /** Exposes the last horizontal move the client reported. */
   public interface ClientMoveHolder {
      Vec3 vaultGetLastClientHorizontalMove();
   }

   private static final class FallProtection {
      private final long launchedAtGameTime;
      /**
       * Set by the tick handler once the player is airborne, so a landing ends protection only
       * after a real takeoff.
       */
      private boolean leftTheGround;

      private FallProtection(long launchedAtGameTime) {
         this.launchedAtGameTime = launchedAtGameTime;
      }
   }

   /** Sends {@link selnenor.vault.network.message.ClientboundPlayerLaunchMessage} and protects the player from the fall. */
   public static void launch(ServerPlayer player, double verticalSpeed, double sprintCarry) {
      // A new entry resets the launch time and leftTheGround for a player launched again before
      // landing, and it exists before the message is sent.
      FALL_PROTECTION.put(player.m_142081_(), new FallProtection(player.f_19853_.m_46467_()));
      ModNetwork.sendTo(new ClientboundPlayerLaunchMessage(verticalSpeed, sprintCarry), player);
   }

   /** Sends {@link selnenor.vault.network.message.ClientboundPlayerKickMessage}. */
   public static void kick(ServerPlayer player, Vec3 kick) {
      // The vertical part is sent unchanged; only kickUpToHorizontalSpeed trims the horizontal
      // part.
      ModNetwork.sendTo(new ClientboundPlayerKickMessage(kick.f_82479_, kick.f_82480_, kick.f_82481_), player);
   }

   /**
    * Kicks the player, trimming the horizontal part so that, added to the client's last horizontal
    * move, it reaches at most {@code topHorizontalSpeed} (or the current speed, if already above it).
    */
   public static void kickUpToHorizontalSpeed(ServerPlayer player, Vec3 kick, double topHorizontalSpeed) {
      kick(player, kickReachingCappedHorizontalSpeed(lastClientHorizontalMove(player), kick, topHorizontalSpeed));
   }

   /**
    * The horizontal speed of a sprint jump: the sprinting movement speed with the momentum bonus,
    * carried to its steady ground value, plus the takeoff push.
    */
   public static double sprintJumpHorizontalSpeed(ServerPlayer player) {
      double movementSpeed = player.m_21133_(Attributes.f_22279_);
      // A sprinting player's movement speed already includes the sprint bonus.
      double sprintSpeed = player.m_20142_() ? movementSpeed : movementSpeed * SPRINT_SPEED_MULTIPLIER;
      double sprintSpeedWithMomentum = sprintSpeed * (1.0 + MomentumTrinket.topSpeedBonusOf(player));
      // With movementSpeed 0.1, not sprinting and no momentum bonus: 0.13 * 0.98 / 0.454 is about
      // 0.2806, and adding 0.2 gives about 0.4806.
      double groundSprintSpeed = sprintSpeedWithMomentum * MOVEMENT_INPUT_SHARE / (1.0 - GROUND_SPEED_KEPT_PER_TICK);
      return groundSprintSpeed + SPRINT_JUMP_TAKEOFF_PUSH;
   }

   private static Vec3 lastClientHorizontalMove(ServerPlayer player) {
      // When f_8906_ is not a ClientMoveHolder the current motion is taken as zero, so the cap
      // then applies to the kick alone.
      return player.f_8906_ instanceof ClientMoveHolder holder ? holder.vaultGetLastClientHorizontalMove() : Vec3.f_82478_;
   }

   private static Vec3 kickReachingCappedHorizontalSpeed(Vec3 currentHorizontal, Vec3 kick, double topHorizontalSpeed) {
      double resultX = currentHorizontal.f_82479_ + kick.f_82479_;
      double resultZ = currentHorizontal.f_82481_ + kick.f_82481_;
      double resultSpeed = Math.sqrt(resultX * resultX + resultZ * resultZ);
      // Never slow down a motion that is already above the cap.
      double allowedSpeed = Math.max(topHorizontalSpeed, currentHorizontal.m_165924_());
      if (resultSpeed <= allowedSpeed) {
         return kick;
      }
      // The sum is scaled down to allowedSpeed and the current motion subtracted back out, keeping
      // the vertical part: current (0.3, 0), kick (0.5, 0) and cap 0.6 give keptShare 0.75 and a
      // kick of 0.3; with current 1.0 the same kick becomes 0.
      double keptShare = allowedSpeed / resultSpeed;
      return new Vec3(resultX * keptShare - currentHorizontal.f_82479_, kick.f_82480_, resultZ * keptShare - currentHorizontal.f_82481_);
   }

   /** True from the launch until the protection ends. */
   public static boolean isFallProtected(ServerPlayer player) {
      return FALL_PROTECTION.containsKey(player.m_142081_());
   }

   /**
    * Cancels the damage of the first fall after a launch.
    */
   @SubscribeEvent(priority = EventPriority.LOW)
   public static void noFallDamageFromOwnLaunch(LivingFallEvent event) {
      // remove returns non-null only for the first fall after a launch, so the multiplier is
      // zeroed once and the entry is consumed; the event itself is not cancelled.
      if (event.getEntity() instanceof ServerPlayer player && FALL_PROTECTION.remove(player.m_142081_()) != null) {
         event.setDamageMultiplier(0.0F);
      }
   }

   @SubscribeEvent
   public static void endProtectionOnLanding(TickEvent.PlayerTickEvent event) {
      // Only the END phase for server players is handled, so each protected player is checked once
      // per tick.
      if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
         return;
      }
      FallProtection protection = FALL_PROTECTION.get(player.m_142081_());
      if (protection == null) {
         return;
      }
      // && binds before ||: m_20069_ ends protection at once, while m_20096_ ends it only after
      // more than 100 game ticks since the launch, as when the launch never lifts the player off.
      if (player.m_20069_() || player.m_20096_() && player.f_19853_.m_46467_() - protection.launchedAtGameTime > GIVE_UP_WAITING_FOR_TAKEOFF_TICKS) {
         FALL_PROTECTION.remove(player.m_142081_());
         return;
      }
      // A grounded tick removes the entry only after a tick off the ground was seen, so being
      // grounded right after the launch does not end protection.
      if (!player.m_20096_()) {
         protection.leftTheGround = true;
      } else if (protection.leftTheGround) {
         FALL_PROTECTION.remove(player.m_142081_());
      }
   }

   @SubscribeEvent
   public static void forgetOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      // Clears the static map so entries of logged-out players do not linger.
      FALL_PROTECTION.remove(event.getPlayer().m_142081_());
   }
}

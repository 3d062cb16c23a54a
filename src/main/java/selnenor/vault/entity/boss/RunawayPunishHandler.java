/*
 * Runs a punishment sequence against a player who keeps teleporting away from the vessel.
 * recordTeleport counts teleports outside a grace window, and canTrigger turns that count into a
 * chance. start, or forceStart, hands the player to beginPunish, which stuns them, sends a
 * camera-lock message and restarts the grace window. From then on the inherited tick drives onTick
 * through fixed milestones: hold the player rising, hide the vessel, release the player with an
 * effect, add two more effects, then reappear in front of the player and chain into a melee
 * attack. tickCooldown must be called every tick for the grace window to run out.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundCameraLockMessage;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class RunawayPunishHandler extends SpecialAttackHandler {
   /**
    * Ticks after a punish during which teleports are not counted and canTrigger returns false;
    * beginPunish writes the same 400 as a literal.
    */
   private static final int GRACE_PERIOD_TICKS = 400;
   private static final int VANISH_TICK = 70;
   private static final int RELEASE_TICK = 80;
   private static final int DEBUFF_TICK = 130;
   private static final int REAPPEAR_TICK = 170;
   private static final int DURATION = 175;
   private static final int CAMERA_LOCK_TICKS = 80;
   private static final float CAMERA_TURN_RATE = 0.35F;
   private static final int BLINDNESS_TICKS = 100;
   private static final int DEBUFF_DURATION = 200;
   private static final double LIFT_SPEED = 0.12;
   private int gracePeriod;
   private int consecutiveTeleports;
   private boolean hasVanished;
   private boolean hasReleased;
   private boolean hasAppliedDebuffs;
   private boolean hasReappeared;
   @Nullable
   private Player target;

   public RunawayPunishHandler(TheVesselEntity vessel) {
      super(vessel);
   }

   @Override
   public int getDuration() {
      return 175;
   }

   @Override
   public boolean canTrigger() {
      // The chance is 1 - 1/2^n for n counted teleports: n=1 gives 0.5, n=2 gives 0.75 and n=3
      // gives 0.875, so repeated teleports make a punish ever more likely. With n=0, or while the
      // grace window is open, the result is false without drawing a random number.
      return this.gracePeriod <= 0 && this.consecutiveTeleports > 0
         ? this.vessel.m_21187_().nextDouble() < 1.0 - 1.0 / (1 << this.consecutiveTeleports)
         : false;
   }

   public void recordTeleport() {
      // Teleports during the grace window are ignored, so counting restarts from the zero that
      // beginPunish left.
      if (this.gracePeriod <= 0) {
         this.consecutiveTeleports++;
      }
   }

   public void tickCooldown() {
      if (this.gracePeriod > 0) {
         this.gracePeriod--;
      }
   }

   /**
    * Overrides the base start so onStart is not called; all setup happens in beginPunish instead.
    */
   @Override
   public boolean start() {
      if (this.vessel.m_5448_() instanceof ServerPlayer player) {
         if (!this.canTrigger()) {
            return false;
         } else {
            return this.beginPunish(player);
         }
      } else {
         return false;
      }
   }

   /**
    * Skips canTrigger, so it works even with zero teleports or during the grace window, but it
    * still needs m_5448_ to return a ServerPlayer.
    */
   public boolean forceStart() {
      if (this.vessel.m_5448_() instanceof ServerPlayer player) {
         return this.beginPunish(player);
      } else {
         return false;
      }
   }

   private boolean beginPunish(ServerPlayer player) {
      this.target = player;
      this.vessel.stunPlayer(player);
      player.m_20256_(Vec3.f_82478_);
      player.f_19864_ = true;
      player.f_19789_ = 0.0F;
      // The lock uses the vessel's m_142049_ value, 80 ticks and 0.35, the same values as
      // CAMERA_LOCK_TICKS and CAMERA_TURN_RATE; the 80 ticks end together with the release at tick
      // 80.
      ModNetwork.sendTo(new ClientboundCameraLockMessage(this.vessel.m_142049_(), 80, 0.35F), player);
      this.active = true;
      this.elapsedTicks = 0;
      this.hasVanished = false;
      this.hasReleased = false;
      this.hasAppliedDebuffs = false;
      this.hasReappeared = false;
      // Clearing the count and reopening the 400-tick window stops the next punish from firing
      // straight away.
      this.consecutiveTeleports = 0;
      this.gracePeriod = 400;
      this.vessel.setCurrentAttack("spell_runaway_punish");
      return true;
   }

   @Override
   protected void onStart() {
   }

   @Override
   protected void onTick() {
      if (this.target != null && this.target.m_6084_()) {
         // Until the vanish at tick 70, the target gets m_20242_(true) and a velocity of 0.12
         // straight up on every tick, while f_19789_ is kept at zero.
         if (!this.hasVanished) {
            this.target.m_20242_(true);
            this.target.m_20334_(0.0, 0.12, 0.0);
            this.target.f_19864_ = true;
            this.target.f_19789_ = 0.0F;
         }

         // Each milestone tests >= together with its own flag, so it fires once per punish.
         // elapsedTicks is already 1 on the first onTick, because the base tick increments it
         // before calling onTick.
         if (!this.hasVanished && this.elapsedTicks >= 70) {
            this.vessel.playVoidDisappearEffect(this.vessel.m_20182_());
            this.vessel.m_6842_(true);
            this.vessel.setCurrentAttack("");
            this.hasVanished = true;
         }

         if (!this.hasReleased && this.elapsedTicks >= 80) {
            // The 100-tick effect given at tick 80 runs to tick 180, past the reappearance at tick
            // 170.
            this.target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0));
            this.vessel.releaseStunnedPlayer();
            this.hasReleased = true;
         }

         if (!this.hasAppliedDebuffs && this.elapsedTicks >= 130) {
            this.target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 1));
            this.target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1));
            this.hasAppliedDebuffs = true;
         }

         // Clearing active directly ends the attack at tick 170, before DURATION. The base tick
         // then sees active as false and does not call finish, so onFinish does not run on this
         // path and target stays set until reset.
         if (!this.hasReappeared && this.elapsedTicks >= 170) {
            this.vessel.teleportInFrontOfPlayer(this.target, 2.2);
            this.vessel.m_6842_(false);
            this.vessel.playVoidDisappearEffect(this.vessel.m_20182_());
            this.target.f_19789_ = 0.0F;
            this.hasReappeared = true;
            this.active = false;
            this.vessel.startSpecificMeleeAttack("attack_combo_2");
         }
      } else {
         // A dead or missing target ends the punish through finish, which unstuns the player and
         // unhides the vessel.
         this.finish();
      }
   }

   @Override
   protected void onFinish() {
      this.vessel.releaseStunnedPlayer();
      this.vessel.m_6842_(false);
      this.target = null;
   }

   @Override
   protected void onReset() {
      // reset is the only place that calls m_20242_(false) on the target.
      if (this.target != null) {
         this.target.m_20242_(false);
         this.target.f_19789_ = 0.0F;
      }

      this.vessel.releaseStunnedPlayer();
      this.vessel.m_6842_(false);
      this.hasVanished = false;
      this.hasReleased = false;
      this.hasAppliedDebuffs = false;
      this.hasReappeared = false;
      this.target = null;
   }
}

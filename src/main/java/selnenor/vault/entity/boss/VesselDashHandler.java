/*
 * Drives a straight-line charge at the vessel's player target while it is 5 to 14 blocks away.
 * onStart fixes a horizontal direction toward the target once. On ticks 3 through 10, onTick moves
 * the vessel along that direction, leaves ground and trail particles, and damages the players it
 * touches until the first hit lands. The attack lasts 15 ticks, and finishing sets a 60-tick
 * cooldown that tickCooldown counts down.
 */
package selnenor.vault.entity.boss;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class VesselDashHandler extends SpecialAttackHandler {
   private static final int DASH_DURATION = 15;
   private static final int DASH_START_TICK = 3;
   private static final int DASH_END_TICK = 10;
   private static final float DASH_SPEED = 1.5F;
   /**
    * Passed through getScaledDamage before it is dealt.
    */
   private static final float BASE_DASH_DAMAGE = 30.0F;
   private static final double HIT_WIDTH = 2.0;
   private static final int COOLDOWN_TICKS = 60;
   private int cooldown;
   private boolean hasDashed;
   private Vec3 dashDirection = Vec3.f_82478_;
   @Nullable
   private Player target;

   public VesselDashHandler(TheVesselEntity vessel) {
      super(vessel);
   }

   @Override
   public int getDuration() {
      return 15;
   }

   @Override
   public boolean canTrigger() {
      if (this.cooldown > 0) {
         return false;
      } else if (this.vessel.m_5448_() instanceof Player player) {
         if (player.m_6084_() && !player.m_5833_() && !player.m_7500_()) {
            // Both bounds are inclusive: a target at exactly 5.0 or 14.0 qualifies, and one at 4.9
            // does not.
            double dist = this.vessel.m_20270_(player);
            return dist >= 5.0 && dist <= 14.0;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public void tickCooldown() {
      if (this.cooldown > 0) {
         this.cooldown--;
      }
   }

   @Override
   public boolean start() {
      if (!this.canTrigger()) {
         return false;
      } else {
         this.target = (Player)this.vessel.m_5448_();
         this.hasDashed = false;
         this.active = true;
         this.elapsedTicks = 0;
         this.onStart();
         return true;
      }
   }

   @Override
   protected void onStart() {
      this.vessel.setCurrentAttack("dash_front");
      this.vessel.m_21573_().m_26573_();
      this.vessel.faceTarget(this.target);
      // The direction is taken once at the start, so the charge does not follow a target that
      // moves. Y is then dropped and the result passed through m_82541_ again, so only the
      // horizontal part of the direction is kept.
      this.dashDirection = this.target.m_20182_().m_82546_(this.vessel.m_20182_()).m_82541_();
      this.dashDirection = new Vec3(this.dashDirection.f_82479_, 0.0, this.dashDirection.f_82481_).m_82541_();
      if (this.vessel.f_19853_ instanceof ServerLevel) {
         this.vessel
            .f_19853_
            .m_6263_(
               null, this.vessel.m_20185_(), this.vessel.m_20186_(), this.vessel.m_20189_(), SoundEvents.f_12230_, SoundSource.HOSTILE, 1.5F, 0.6F
            );
      }
   }

   @Override
   protected void onTick() {
      if (this.target != null && this.target.m_6084_()) {
         // Ticks 3 to 10 inclusive give eight moves of dashDirection times 1.5, 12 times
         // dashDirection in total. On ticks 1 and 2 and on ticks 11 to 15 the vessel does not
         // move.
         if (this.elapsedTicks >= 3 && this.elapsedTicks <= 10) {
            Vec3 movement = this.dashDirection.m_82490_(1.5);
            // Y is left unchanged, so each step keeps the vessel's current height.
            this.vessel.m_6034_(this.vessel.m_20185_() + movement.f_82479_, this.vessel.m_20186_(), this.vessel.m_20189_() + movement.f_82481_);
            this.vessel.faceTarget(this.target);
            if (this.vessel.f_19853_ instanceof ServerLevel level) {
               BlockState ground = this.getGroundBlock(level, this.vessel.m_20182_());
               BlockParticleOption blockParticle = new BlockParticleOption(ParticleTypes.f_123794_, ground);
               level.m_8767_(blockParticle, this.vessel.m_20185_(), this.vessel.m_20186_() + 0.1, this.vessel.m_20189_(), 4, 0.3, 0.1, 0.3, 0.2);
               // The trail puff sits one dashDirection behind the vessel, opposite its direction
               // of travel.
               level.m_8767_(
                  ParticleTypes.f_123796_,
                  this.vessel.m_20185_() - this.dashDirection.f_82479_,
                  this.vessel.m_20186_() + 0.5,
                  this.vessel.m_20189_() - this.dashDirection.f_82481_,
                  2,
                  0.2,
                  0.1,
                  0.2,
                  0.02
               );
            }

            // hasDashed is set inside the loop, so every player in reach on the first tick with a
            // hit is struck, and later ticks strike no one.
            if (!this.hasDashed) {
               for (Player player : this.vessel
                  .f_19853_
                  .m_6443_(Player.class, this.vessel.m_142469_().m_82400_(2.0), p -> !p.m_5833_() && !p.m_7500_())) {
                  // A player counts as touched when m_20270_ to them is at most 2.0 plus their
                  // m_20205_ value. The search box around the vessel is grown by the same 2.0.
                  if (this.vessel.m_20270_(player) <= 2.0 + player.m_20205_()) {
                     player.f_19802_ = 0;
                     player.m_6469_(DamageSource.m_19370_(this.vessel), this.vessel.getScaledDamage(30.0F));
                     // Knockback of 1.0 uses the negated dash direction; 0.3 is then added to the
                     // player's Y velocity, so the hit also pushes them upward.
                     player.m_147240_(1.0, -this.dashDirection.f_82479_, -this.dashDirection.f_82481_);
                     player.m_20256_(player.m_20184_().m_82520_(0.0, 0.3, 0.0));
                     player.f_19864_ = true;
                     this.hasDashed = true;
                  }
               }
            }
         }
      } else {
         this.finish();
      }
   }

   private BlockState getGroundBlock(ServerLevel level, Vec3 pos) {
      // Looks half a block below the position, then one block lower if m_60795_ holds there. When
      // both checks hold, the default state of Blocks.f_50069_ is returned.
      BlockPos groundPos = new BlockPos(pos.f_82479_, pos.f_82480_ - 0.5, pos.f_82481_);
      BlockState state = level.m_8055_(groundPos);
      if (state.m_60795_()) {
         state = level.m_8055_(groundPos.m_7495_());
      }

      return state.m_60795_() ? Blocks.f_50069_.m_49966_() : state;
   }

   @Override
   protected void onFinish() {
      // Set on every finish, whether by duration or by losing the target. reset keeps the cooldown
      // but sets dashDirection back to Vec3.f_82478_.
      this.cooldown = 60;
      this.target = null;
   }

   @Override
   protected void onReset() {
      this.hasDashed = false;
      this.dashDirection = Vec3.f_82478_;
      this.target = null;
   }
}

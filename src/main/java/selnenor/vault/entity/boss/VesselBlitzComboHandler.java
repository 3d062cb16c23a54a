/*
 * Runs a three-part melee combo against the vessel's player target over 75 ticks. onStart stops
 * the vessel's path, applies an effect to the target, and plays a sound with particles. onTick
 * then acts on exact tick numbers: each part repositions the vessel in front of or behind the
 * target, sets an attack animation and lands two hits through performHit. Ground trail particles
 * appear while the vessel dashes. Finishing, whether by duration or by losing the target, sets a
 * 120-tick cooldown that tickCooldown counts down.
 */
package selnenor.vault.entity.boss;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class VesselBlitzComboHandler extends SpecialAttackHandler {
   private static final int DURATION = 75;
   private static final int COOLDOWN_TICKS = 120;
   private static final int SLOWNESS_AMPLIFIER = 3;
   private static final int SLOWNESS_DURATION = 80;
   /**
    * Timeline: dashes start at ticks 1, 22 and 48, attack animations at 5, 27 and 53, and hits
    * land at 11 and 17, 37 and 45, and 59 and 65. onTick uses these values as literals.
    */
   private static final int DASH_1_START = 1;
   private static final int ATTACK_1_START = 5;
   private static final int ATTACK_1_HIT_1 = 11;
   private static final int ATTACK_1_HIT_2 = 17;
   private static final int DASH_2_START = 22;
   private static final int ATTACK_2_START = 27;
   private static final int ATTACK_2_HIT_1 = 37;
   private static final int ATTACK_2_HIT_2 = 45;
   private static final int DASH_3_START = 48;
   private static final int ATTACK_3_START = 53;
   private static final int ATTACK_3_HIT_1 = 59;
   private static final int ATTACK_3_HIT_2 = 65;
   private int cooldown;
   private int phase;
   @Nullable
   private Player target;

   public VesselBlitzComboHandler(TheVesselEntity vessel) {
      super(vessel);
   }

   @Override
   public int getDuration() {
      return 75;
   }

   @Override
   public boolean canTrigger() {
      // Same gate as the black-hole spell: an expired cooldown and a live player target passing
      // the m_5833_ and m_7500_ checks, with no distance limit.
      if (this.cooldown > 0) {
         return false;
      } else {
         return this.vessel.m_5448_() instanceof Player player ? player.m_6084_() && !player.m_5833_() && !player.m_7500_() : false;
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
         // The cast holds because canTrigger has just confirmed a Player target.
         this.target = (Player)this.vessel.m_5448_();
         this.phase = 0;
         this.active = true;
         this.elapsedTicks = 0;
         this.onStart();
         return true;
      }
   }

   @Override
   protected void onStart() {
      this.vessel.m_21573_().m_26573_();
      this.vessel.faceTarget(this.target);
      // The effect lasts 80 ticks, five more than the 75-tick combo, so it covers the whole
      // sequence.
      this.target
         .m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOWNESS_DURATION, SLOWNESS_AMPLIFIER, false, true));
      if (this.vessel.f_19853_ instanceof ServerLevel level) {
         level.m_6263_(null, this.vessel.m_20185_(), this.vessel.m_20186_(),
            this.vessel.m_20189_(), SoundEvents.f_12230_, SoundSource.HOSTILE, 1.5F, 0.5F);
         level.m_8767_(
            ParticleTypes.f_123799_,
            this.vessel.m_20185_(),
            this.vessel.m_20186_() + 1.0,
            this.vessel.m_20189_(),
            15,
            0.3,
            0.5,
            0.3,
            0.05
         );
      }
   }

   @Override
   protected void onTick() {
      if (this.target != null && this.target.m_6084_()) {
         // Branches compare with ==, so each step happens on exactly one tick. Because
         // elapsedTicks is 1 on the first onTick, the opening dash comes on the attack's first
         // tick.
         if (this.elapsedTicks == 1) {
            this.dashToPlayer(2.5);
            this.vessel.setCurrentAttack("dash_front");
         } else if (this.elapsedTicks == 5) {
            this.vessel.setCurrentAttack("attack_combo_2");
            this.vessel.faceTarget(this.target);
         } else if (this.elapsedTicks == 11 || this.elapsedTicks == 17) {
            this.performHit(this.elapsedTicks == 17 ? 0.5F : 0.0F);
         } else if (this.elapsedTicks == 22) {
            this.dashBehindPlayer();
            this.vessel.setCurrentAttack("dash_front");
         } else if (this.elapsedTicks == 27) {
            this.vessel.setCurrentAttack("spin_attack");
            this.vessel.faceTarget(this.target);
         } else if (this.elapsedTicks == 37 || this.elapsedTicks == 45) {
            this.performHit(0.3F);
         } else if (this.elapsedTicks == 48) {
            this.dashToPlayer(2.0);
            this.vessel.setCurrentAttack("dash_front");
         } else if (this.elapsedTicks == 53) {
            this.vessel.setCurrentAttack("attack_combo");
            this.vessel.faceTarget(this.target);
         } else if (this.elapsedTicks == 59) {
            this.performHit(0.0F);
         } else if (this.elapsedTicks == 65) {
            this.performHit(1.2F);
            if (this.vessel.f_19853_ instanceof ServerLevel level) {
               level.m_6263_(
                  null,
                  this.target.m_20185_(),
                  this.target.m_20186_(),
                  this.target.m_20189_(),
                  SoundEvents.f_11913_,
                  SoundSource.HOSTILE,
                  0.6F,
                  1.2F
               );
               level.m_8767_(
                  ParticleTypes.f_123766_,
                  this.target.m_20185_(),
                  this.target.m_20186_() + 1.0,
                  this.target.m_20189_(),
                  5,
                  0.5,
                  0.3,
                  0.5,
                  0.0
               );
            }
         }

         // Trail particles run in the gap between each dash and its attack animation: ticks 1 to
         // 4, 22 to 26 and 48 to 52.
         if (this.elapsedTicks >= 1 && this.elapsedTicks < 5
            || this.elapsedTicks >= 22 && this.elapsedTicks < 27
            || this.elapsedTicks >= 48 && this.elapsedTicks < 53) {
            this.spawnDashTrail();
         }
      } else {
         this.finish();
      }
   }

   /**
    * The front dashes differ only in distance, 2.5 for the first and 2.0 for the last. The sound
    * plays at the vessel's new position after teleportInFrontOfPlayer.
    */
   private void dashToPlayer(double distance) {
      this.vessel.teleportInFrontOfPlayer(this.target, distance);
      if (this.vessel.f_19853_ instanceof ServerLevel level) {
         level.m_6263_(
            null,
            this.vessel.m_20185_(),
            this.vessel.m_20186_(),
            this.vessel.m_20189_(),
            SoundEvents.f_11852_,
            SoundSource.HOSTILE,
            0.6F,
            1.5F
         );
      }
   }

   private void dashBehindPlayer() {
      // The offset points from the vessel to the player. Adding 2.5 of its m_82541_ result to the
      // player's X and Z places the vessel on the far side of the player from where it stood, at
      // the player's Y; a vessel west of the player lands east of them.
      Vec3 vesselToPlayer = this.target.m_20182_().m_82546_(this.vessel.m_20182_());
      Vec3 behindDir = vesselToPlayer.m_82541_();
      double behindX = this.target.m_20185_() + behindDir.f_82479_ * 2.5;
      double behindZ = this.target.m_20189_() + behindDir.f_82481_ * 2.5;
      this.vessel.m_6021_(behindX, this.target.m_20186_(), behindZ);
      this.vessel.faceTarget(this.target);
      if (this.vessel.f_19853_ instanceof ServerLevel level) {
         level.m_6263_(
            null,
            this.vessel.m_20185_(),
            this.vessel.m_20186_(),
            this.vessel.m_20189_(),
            SoundEvents.f_11852_,
            SoundSource.HOSTILE,
            0.6F,
            1.5F
         );
         level.m_8767_(
            ParticleTypes.f_123789_,
            this.vessel.m_20185_(),
            this.vessel.m_20186_() + 1.0,
            this.vessel.m_20189_(),
            10,
            0.3,
            0.5,
            0.3,
            0.1
         );
      }
   }

   private void performHit(float knockback) {
      // Reach is the vessel's attack reach plus one. For example, an attack reach of 3 gives a
      // radius of 4 and a reachSq of 16, and a player is hit when m_20280_ is at most 16 plus that
      // player's m_20205_ value.
      double reach = this.vessel.getAttackReach() + 1.0;
      double reachSq = reach * reach;

      // Candidates come from the vessel's m_142469_ box grown by reach, skipping players that fail
      // the m_5833_ or m_7500_ check. Every player passing the distance test is hit, not only the
      // target.
      for (Player player : this.vessel
         .f_19853_
         .m_6443_(Player.class, this.vessel.m_142469_().m_82400_(reach), p -> !p.m_5833_() && !p.m_7500_())) {
         if (this.vessel.m_20280_(player) <= reachSq + player.m_20205_()) {
            player.f_19802_ = 0;
            this.vessel.m_7327_(player);
            // Knockback only applies for a positive value, so the 0.0 hits at ticks 11 and 59 land
            // without it. The direction arguments are the negated vessel-to-player X and Z
            // offsets.
            if (knockback > 0.0F) {
               double dx = player.m_20185_() - this.vessel.m_20185_();
               double dz = player.m_20189_() - this.vessel.m_20189_();
               player.m_147240_(knockback, -dx, -dz);
               player.f_19864_ = true;
            }
         }
      }

      // The impact particles spawn whether or not anyone was in reach.
      if (this.vessel.f_19853_ instanceof ServerLevel level) {
         level.m_8767_(
            ParticleTypes.f_123766_,
            this.vessel.m_20185_(),
            this.vessel.m_20186_() + 1.2,
            this.vessel.m_20189_(),
            2,
            0.4,
            0.2,
            0.4,
            0.0
         );
      }
   }

   private void spawnDashTrail() {
      if (this.vessel.f_19853_ instanceof ServerLevel level) {
         // Samples the block half a block below the vessel. If m_60795_ is true for it, the
         // default state of Blocks.f_50069_ is used instead, so the block particle still has a
         // block state.
         BlockState ground = level.m_8055_(
            new BlockPos(this.vessel.m_20185_(), this.vessel.m_20186_() - 0.5, this.vessel.m_20189_())
         );
         if (ground.m_60795_()) {
            ground = Blocks.f_50069_.m_49966_();
         }

         BlockParticleOption blockParticle = new BlockParticleOption(ParticleTypes.f_123794_, ground);
         level.m_8767_(
            blockParticle,
            this.vessel.m_20185_(),
            this.vessel.m_20186_() + 0.1,
            this.vessel.m_20189_(),
            3,
            0.2,
            0.05,
            0.2,
            0.15
         );
         level.m_8767_(
            ParticleTypes.f_123796_, this.vessel.m_20185_(), this.vessel.m_20186_() + 0.3, this.vessel.m_20189_(), 2, 0.15, 0.1, 0.15, 0.02
         );
      }
   }

   @Override
   protected void onFinish() {
      // Set on every finish, including a lost target; reset leaves the cooldown as it is.
      this.cooldown = 120;
      this.target = null;
   }

   @Override
   protected void onReset() {
      this.phase = 0;
      this.target = null;
   }
}

/*
 * Casts a black-hole spell at the vessel's current player target. start records the target, and
 * onStart sets the animation, stops the vessel's path, faces the target and plays a sound. Over
 * 130 ticks the vessel keeps facing the target, and at tick 40 one BlackHoleEntity is spawned
 * where the target stands. Finishing starts a 200-tick cooldown that tickCooldown counts down.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.entity.boss.attack.vessel.BlackHoleEntity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class VesselBlackHoleHandler extends SpecialAttackHandler {
   private static final int SPELL_CAST_DURATION = 130;
   private static final int SPAWN_TICK = 40;
   private static final int COOLDOWN_TICKS = 200;
   private int cooldown;
   private boolean hasSpawnedHole;
   @Nullable
   private Player target;

   public VesselBlackHoleHandler(TheVesselEntity vessel) {
      super(vessel);
   }

   @Override
   public int getDuration() {
      return 130;
   }

   @Override
   public boolean canTrigger() {
      // Needs an expired cooldown and a live player target that passes both the m_5833_ and the
      // m_7500_ checks; distance is not checked.
      return this.cooldown <= 0
         ? this.vessel.m_5448_() instanceof Player player && player.m_6084_() && !player.m_5833_() && !player.m_7500_()
         : false;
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
         // The cast cannot fail here because canTrigger has just confirmed that m_5448_ returns a
         // Player.
         this.target = (Player)this.vessel.m_5448_();
         this.hasSpawnedHole = false;
         this.active = true;
         this.elapsedTicks = 0;
         this.onStart();
         return true;
      }
   }

   @Override
   protected void onStart() {
      this.vessel.setCurrentAttack("spell_black_hole");
      this.vessel.m_21573_().m_26573_();
      this.vessel.faceTarget(this.target);
      if (this.vessel.f_19853_ instanceof ServerLevel) {
         this.vessel
            .f_19853_
            .m_6263_(null, this.vessel.m_20185_(), this.vessel.m_20186_(), this.vessel.m_20189_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.0F, 1.5F);
      }
   }

   @Override
   protected void onTick() {
      if (this.target != null && this.target.m_6084_()) {
         this.vessel.faceTarget(this.target);
         // The flag limits each cast to one hole. The spawn point is the target's position at tick
         // 40, not at the start of the cast.
         if (!this.hasSpawnedHole && this.elapsedTicks >= 40) {
            this.spawnBlackHole();
            this.hasSpawnedHole = true;
         }
      } else {
         this.finish();
      }
   }

   private void spawnBlackHole() {
      if (this.vessel.f_19853_ instanceof ServerLevel level) {
         Vec3 targetPos = this.target.m_20182_();
         BlackHoleEntity blackHole = new BlackHoleEntity(level, targetPos, this.vessel);
         level.m_7967_(blackHole);
         level.m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, SoundEvents.f_11880_, SoundSource.HOSTILE, 1.5F, 0.5F);
      }
   }

   @Override
   protected void onFinish() {
      // The cooldown is set on every finish, including a target dying mid-cast; reset clears the
      // per-cast state but leaves the cooldown unchanged.
      this.cooldown = 200;
      this.target = null;
   }

   @Override
   protected void onReset() {
      this.hasSpawnedHole = false;
      this.target = null;
   }
}

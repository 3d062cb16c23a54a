/*
 * A hostile mob that counts down a fuse and then explodes, in one of two modes. On the side where
 * level flag f_46443_ is false, m_8119_ decrements fuseTimer, copies it into DATA_FUSE_TIME and
 * calls explode at zero; on the other side it copies the fuse values back out of the synced data.
 * getFuseProgress drives both the beep interval and the beep pitch. configureTrap switches on
 * chest-trap mode, which changes the size, hit handling, death and the explosion itself, while
 * setFuseTime keeps the field pair and the synced pair in step and save/load round-trips them.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.entity.VaultCreeperExplosion;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.NovaParticleMessage;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TimeBombEntity extends Monster {
   private static final EntityDataAccessor<Integer> DATA_FUSE_TIME;
   private static final EntityDataAccessor<Boolean> CHEST_TRAP;
   private static final EntityDataAccessor<Integer> MAX_FUSE;
   private static final EntityDataAccessor<Float> HIT_YAW;
   /**
    * Held only in this field and the save tag, never in the synced data, so the side that reads
    * DATA_FUSE_TIME keeps the default 4.0.
    */
   @Getter
   private float trapRadius = 4.0F;
   private static final int DEFAULT_FUSE_TICKS = 200;
   private static final float EXPLOSION_RADIUS = 20.0F;
   /**
    * Counts down from maxFuseTime to 0, one step per m_8119_ call on the counting side.
    */
   @Getter
   private int fuseTimer;
   @Getter
   private int maxFuseTime = 200;

   public TimeBombEntity(EntityType<? extends Monster> entityType, Level level) {
      super(entityType, level);
      this.fuseTimer = this.maxFuseTime;
   }

   protected void m_8097_() {
      super.m_8097_();
      // Initial values match the field defaults (a 200-tick fuse, not a trap, zero yaw), so both
      // sides agree before setFuseTime or configureTrap runs.
      this.f_19804_.m_135372_(DATA_FUSE_TIME, 200);
      this.f_19804_.m_135372_(CHEST_TRAP, false);
      this.f_19804_.m_135372_(MAX_FUSE, 200);
      this.f_19804_.m_135372_(HIT_YAW, 0.0F);
   }

   protected void m_8099_() {
      this.f_21345_.m_25352_(1, new WaterAvoidingRandomStrollGoal(this, 0.8));
      this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, 8.0F));
      this.f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
   }

   public static AttributeSupplier.Builder createAttributes() {
      return Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0).m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22278_, 0.0);
   }

   public void m_8119_() {
      super.m_8119_();
      // Non-trap bombs run the fuse on every call; trap bombs run it only while m_6084_ returns
      // true.
      if (!this.isChestTrap() || this.m_6084_()) {
         if (!this.f_19853_.f_46443_) {
            this.fuseTimer--;
            this.f_19804_.m_135381_(DATA_FUSE_TIME, this.fuseTimer);
            if (this.fuseTimer <= 0) {
               this.explode();
            } else {
               int soundInterval = this.getSoundInterval();
               // Example with a 200-tick fuse: at fuseTimer 40 the progress is 0.8, so the
               // interval is 5 and the sound plays at 40, 35, 30 and so on, at pitch 0.5 + 0.8 *
               // 0.5 = 0.9.
               if (this.fuseTimer % soundInterval == 0) {
                  this.m_5496_(SoundEvents.f_11837_, 1.0F, 0.5F + this.getFuseProgress() * 0.5F);
               }
            }
         } else {
            // This side never counts down itself and only mirrors the values the counting side
            // pushed.
            this.fuseTimer = this.f_19804_.m_135370_(DATA_FUSE_TIME);
            this.maxFuseTime = this.f_19804_.m_135370_(MAX_FUSE);
         }

      }
   }

   private int getSoundInterval() {
      float progress = this.getFuseProgress();
      // The beeps speed up as the fuse burns: every 40 ticks up to a quarter of the way through,
      // then every 20, 10 and 5, and every 2 in the last tenth.
      if (progress > 0.9F) {
         return 2;
      } else if (progress > 0.75F) {
         return 5;
      } else if (progress > 0.5F) {
         return 10;
      } else {
         return progress > 0.25F ? 20 : 40;
      }
   }

   public boolean isChestTrap() {
      return this.f_19804_.m_135370_(CHEST_TRAP);
   }

   public void configureTrap(int fuseTicks, float radius) {
      this.f_19804_.m_135381_(CHEST_TRAP, true);
      this.trapRadius = radius;
      // Clamping to at least 1 tick keeps getFuseProgress from dividing by zero, and setFuseTime
      // restarts the countdown from full.
      this.setFuseTime(Math.max(1, fuseTicks));
      this.m_21557_(true);
      this.m_20242_(true);
      this.m_21530_();
      this.m_6210_();
   }

   public EntityDimensions m_6972_(Pose pose) {
      // Trap bombs use a fixed 0.9 by 0.9 box whatever the pose.
      return this.isChestTrap() ? EntityDimensions.m_20398_(0.9F, 0.9F) : super.m_6972_(pose);
   }

   public void m_7350_(EntityDataAccessor<?> key) {
      super.m_7350_(key);
      // Because m_6972_ depends on CHEST_TRAP, m_6210_ is rerun whenever that key changes, so a
      // side receiving the new flag also picks up the 0.9 box.
      if (CHEST_TRAP.equals(key)) {
         this.m_6210_();
      }

   }

   public float getHitYaw() {
      return this.f_19804_.m_135370_(HIT_YAW);
   }

   public boolean m_6469_(DamageSource source, float amount) {
      boolean hurt = super.m_6469_(source, amount);
      // Recorded only after a hurt that succeeded, only for traps and only on the counting side;
      // the synced value then reaches the other side.
      if (hurt && this.isChestTrap() && !this.f_19853_.f_46443_) {
         Vec3 origin = source.m_7270_();
         if (origin != null) {
            // Radians from atan2(dx, dz) of this entity minus the source position; a source
            // directly on the smaller-x side gives dx > 0, dz = 0 and a yaw of about 1.571.
            this.f_19804_.m_135381_(HIT_YAW, (float)Math.atan2(this.m_20185_() - origin.f_82479_, this.m_20189_() - origin.f_82481_));
         }
      }

      return hurt;
   }

   public void m_147240_(double strength, double x, double z) {
      // Trap bombs skip the superclass handling of this strength and x/z push entirely, so hits do
      // not move them.
      if (!this.isChestTrap()) {
         super.m_147240_(strength, x, z);
      }
   }

   public void m_6667_(DamageSource source) {
      super.m_6667_(source);
      // A trap bomb killed before its fuse ends plays a sound and is removed here; explode is only
      // reached from m_8119_, so no blast follows.
      if (this.isChestTrap() && !this.f_19853_.f_46443_) {
         this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11937_, SoundSource.HOSTILE, 0.6F, 1.3F);
         this.m_146870_();
      }
   }

   private void explode() {
      // Trap damage needs a ServerLevel; a trap bomb in any other level falls through to the
      // block-destroying branch.
      if (this.isChestTrap() && this.f_19853_ instanceof ServerLevel server) {
         // Damage spreads with falloff over trapRadius, based on the f_22281_ attribute, and the
         // particle message uses the same radius.
         VaultCreeperExplosion.damageVisibleEntitiesWithFalloff(server, this, this.trapRadius, this.m_21133_(Attributes.f_22281_), DamageSource.m_19373_(this));
         ModNetwork.sendTracking(new NovaParticleMessage(NovaParticleMessage.Kind.TRAP_BOMB, this.m_20182_(), this.trapRadius), this);
         this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 0.9F);
         this.m_146870_();
      } else {
         // Non-trap bombs use a fixed radius of 20 with block destruction, whatever trapRadius
         // holds.
         this.f_20890_ = true;
         this.f_19853_.m_7703_(this, null, null, this.m_20185_(), this.m_20186_(), this.m_20189_(), 20.0F, false, Explosion.BlockInteraction.DESTROY);
         this.m_146870_();
      }

   }

   public float getFuseProgress() {
      // Runs from 0 at a full fuse to 1 at zero; with a max of 200 and 150 ticks left it gives 1 -
      // 0.75 = 0.25.
      return 1.0F - (float)this.fuseTimer / (float)this.maxFuseTime;
   }

   public void setFuseTime(int ticks) {
      this.maxFuseTime = ticks;
      this.fuseTimer = ticks;
      this.f_19804_.m_135381_(DATA_FUSE_TIME, ticks);
      this.f_19804_.m_135381_(MAX_FUSE, ticks);
   }

   public void m_7380_(CompoundTag tag) {
      super.m_7380_(tag);
      tag.m_128405_("FuseTimer", this.fuseTimer);
      tag.m_128405_("MaxFuseTime", this.maxFuseTime);
      tag.m_128379_("ChestTrap", this.isChestTrap());
      tag.m_128350_("TrapRadius", this.trapRadius);
   }

   public void m_7378_(CompoundTag tag) {
      super.m_7378_(tag);
      // configureTrap resets the fuse; the saved remaining time is restored below
      if (tag.m_128471_("ChestTrap")) {
         // Feeding the saved MaxFuseTime through configureTrap reapplies the trap flag, the radius
         // and the minimum of 1 tick.
         this.configureTrap(tag.m_128451_("MaxFuseTime"), tag.m_128457_("TrapRadius"));
      }

      // Runs after configureTrap so the saved remaining time wins over the full reset.
      if (tag.m_128441_("FuseTimer")) {
         this.fuseTimer = tag.m_128451_("FuseTimer");
      }

      if (tag.m_128441_("MaxFuseTime")) {
         this.maxFuseTime = tag.m_128451_("MaxFuseTime");
      }

      // Pushes the restored values into the synced data so the other side sees the countdown
      // resume instead of the 200 defaults.
      this.f_19804_.m_135381_(DATA_FUSE_TIME, this.fuseTimer);
      this.f_19804_.m_135381_(MAX_FUSE, this.maxFuseTime);
   }

   static {
      // Keys registered on this class: two ints for the remaining and maximum fuse, a boolean for
      // trap mode and a float for the last hit direction.
      DATA_FUSE_TIME = SynchedEntityData.m_135353_(TimeBombEntity.class, EntityDataSerializers.f_135028_);
      CHEST_TRAP = SynchedEntityData.m_135353_(TimeBombEntity.class, EntityDataSerializers.f_135035_);
      MAX_FUSE = SynchedEntityData.m_135353_(TimeBombEntity.class, EntityDataSerializers.f_135028_);
      HIT_YAW = SynchedEntityData.m_135353_(TimeBombEntity.class, EntityDataSerializers.f_135029_);
   }
}

/*
 * Defines a hostile melee monster that chases and attacks players and hits back at whatever hurts
 * it. It keeps a client-synced hat flag. The flag defaults to true when the data is defined. When
 * the spawn is finalized, the flag is re-rolled so that only about one in ten spawns keeps the
 * hat. The flag is saved and restored through NBT. The death sound is chosen at random between two
 * custom sounds.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.init.ModSounds;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GrinchEntity extends Monster {
   /**
    * The hat flag is synced to clients so that rendering can read it through hasHat.
    */
   private static final EntityDataAccessor<Boolean> HAS_HAT = SynchedEntityData.m_135353_(GrinchEntity.class, EntityDataSerializers.f_135035_);

   public GrinchEntity(EntityType<? extends Monster> entityType, Level level) {
      super(entityType, level);
   }

   /**
    * Sets four attribute base values on top of the default monster attributes.
    */
   public static AttributeSupplier.Builder createAttributes() {
      return Monster.m_33035_()
         .m_22268_(Attributes.f_22276_, 28.0)
         .m_22268_(Attributes.f_22279_, 0.26)
         .m_22268_(Attributes.f_22281_, 6.0)
         .m_22268_(Attributes.f_22277_, 20.0);
   }

   protected void m_8099_() {
      this.f_21345_.m_25352_(0, new FloatGoal(this));
      // Chases at 1.1 times speed. The false argument means it does not keep pursuing a target
      // once it loses sight of it.
      this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, false));
      this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.95));
      this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
      this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
      // The empty class array excludes no attacker type from retaliation.
      this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
      // The true argument requires line of sight before a player is chosen as a target.
      this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
   }

   protected void m_8097_() {
      super.m_8097_();
      // Starts as true, so the hat stays unless the spawn roll or loaded data changes it.
      this.f_19804_.m_135372_(HAS_HAT, true);
   }

   @Nullable
   public SpawnGroupData m_6518_(
      @NotNull ServerLevelAccessor levelAccessor,
      @NotNull DifficultyInstance difficulty,
      @NotNull MobSpawnType reason,
      @Nullable SpawnGroupData spawnData,
      @Nullable CompoundTag dataTag
   ) {
      SpawnGroupData data = super.m_6518_(levelAccessor, difficulty, reason, spawnData, dataTag);
      Random random = levelAccessor.m_5822_();
      // nextFloat() must exceed 0.9 for the hat to stay, e.g. 0.95 keeps it and 0.42 removes it,
      // which is about 10% of spawns.
      this.setHasHat(random.nextFloat() > 0.9);
      return data;
   }

   public void m_7380_(CompoundTag tag) {
      super.m_7380_(tag);
      tag.m_128379_("HasHat", this.hasHat());
   }

   /**
    * A missing HasHat key reads as false, so entities loaded from such data have no hat.
    */
   public void m_7378_(CompoundTag tag) {
      super.m_7378_(tag);
      this.setHasHat(tag.m_128471_("HasHat"));
   }

   public boolean hasHat() {
      return this.f_19804_.m_135370_(HAS_HAT);
   }

   public void setHasHat(boolean hasHat) {
      this.f_19804_.m_135381_(HAS_HAT, hasHat);
   }

   /**
    * Plays the scream variant when the roll is below 0.1, about one death in ten.
    */
   protected SoundEvent m_5592_() {
      return this.f_19796_.nextFloat() < 0.1F ? ModSounds.GRINCH_DEATH_SCREAM : ModSounds.GRINCH_DEATH;
   }

   /**
    * Reuses the overgrown zombie's hurt sound for every damage source.
    */
   protected SoundEvent m_7975_(DamageSource damageSource) {
      return ModSounds.OVERGROWN_ZOMBIE_HURT;
   }
}

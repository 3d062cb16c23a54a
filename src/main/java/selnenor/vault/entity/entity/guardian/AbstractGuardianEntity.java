/*
 * Base for guardian mobs built on Piglin, keeping a GuardianType and the GuardianStats looked up
 * for it. On each server tick it reads the current vault's level, fetches stats from
 * ModConfigs.VAULT_GUARDIAN for that level and type, and lets the stats act before and after hits.
 * Incoming damage is filtered by its source, melee hits are computed from attributes, and crossbow
 * shots load an arrow into a crossbow stack before firing. The type is saved and loaded as its
 * enum ordinal under "Type".
 */
package selnenor.vault.entity.entity.guardian;

import com.google.common.collect.ImmutableList;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.entity.EternalEntity;
import selnenor.vault.entity.entity.guardian.helper.CrossbowHelper;
import selnenor.vault.entity.entity.guardian.helper.FixedArrowEntity;
import selnenor.vault.entity.entity.guardian.helper.GuardianStats;
import selnenor.vault.entity.entity.guardian.helper.GuardianType;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.ServerVaults;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractGuardianEntity extends Piglin {
   /**
    * Drives the stats lookup and is persisted by ordinal, so reordering GuardianType constants
    * changes what saved entities load as.
    */
   private GuardianType type;
   /**
    * Starts as GuardianStats.Empty so onTick and onHurt can run before any vault lookup succeeds;
    * it is replaced only when a vault is found and the type is non-null.
    */
   private GuardianStats stats;

   public AbstractGuardianEntity(EntityType<? extends AbstractGuardianEntity> entityType, GuardianType type, Level world) {
      super(entityType, world);
      this.stats = new GuardianStats.Empty();
      this.type = type;
      this.m_34670_(true);
      this.m_21553_(false);
      this.m_21530_();
   }

   public void setGuardianType(GuardianType type) {
      this.type = type;
   }

   public GuardianType getGuardianType() {
      return this.type;
   }

   public boolean m_6779_(@Nonnull LivingEntity target) {
      return true;
   }

   @Nonnull
   public InteractionResult m_6071_(@Nonnull Player player, @Nonnull InteractionHand hand) {
      return InteractionResult.PASS;
   }

   protected boolean m_34665_() {
      return true;
   }

   /**
    * The crossbow stack gets a ChargedProjectiles list holding one Items.f_42412_ stack, so there
    * is always something to shoot; it is fired only if the entity holds a crossbow, but m_5847_
    * runs either way.
    */
   public void m_32336_(@Nonnull LivingEntity entity, float distance) {
      InteractionHand hand = ProjectileUtil.getWeaponHoldingHand(entity, item -> item instanceof CrossbowItem);
      ItemStack stack = entity.m_21120_(hand).m_41777_();
      ListTag projectiles = new ListTag();
      projectiles.add(new ItemStack(Items.f_42412_).serializeNBT());
      stack.m_41784_().m_128365_("ChargedProjectiles", projectiles);
      if (entity.m_21093_(is -> is.m_41720_() instanceof CrossbowItem)) {
         CrossbowHelper.performShooting(entity.f_19853_, entity, hand, stack, 2.2F, 0.0F);
      }

      this.m_5847_();
   }

   /**
    * The projectile must be a FixedArrowEntity, because it is cast unconditionally; its m_36781_
    * value comes from this entity's attack damage attribute, and is left unchanged when that
    * attribute is absent.
    */
   public void m_32322_(@Nonnull LivingEntity shooter, @Nonnull LivingEntity target, @Nonnull Projectile projectile, float angleOffset, float velocity) {
      AttributeInstance attackDamageAttribute = this.m_21051_(Attributes.f_22281_);
      if (attackDamageAttribute != null) {
         ((FixedArrowEntity)projectile).m_36781_(attackDamageAttribute.m_22135_());
      }

      super.m_32322_(shooter, target, projectile, angleOffset, velocity);
   }

   /**
    * Inside vault levels the superclass is never called, so nothing from it happens there.
    */
   protected void m_7625_(@Nonnull DamageSource source, boolean attackedRecently) {
      if (!VaultUtils.isVaultLevel(this.f_19853_)) {
         super.m_7625_(source, attackedRecently);
      }
   }

   /**
    * Stats are refreshed before the superclass tick so onTick, run afterwards, uses the current
    * vault level.
    */
   public void m_8119_() {
      if (!this.f_19853_.f_46443_) {
         ServerVaults.get(this.f_19853_).ifPresent(vault -> {
            if (this.type != null) {
               this.stats = ModConfigs.VAULT_GUARDIAN.get(vault.get(Vault.LEVEL).get(), this.type);
            }
         });
      }

      super.m_8119_();
      if (!this.f_19853_.f_46443_) {
         this.stats.onTick(this);
      }
   }

   /**
    * Only f_19317_ or sources caused by a Player or EternalEntity get through; a source caused by
    * any other mob returns false before stats.onHurt. onHurt runs before the superclass, so it
    * sees every accepted hit even if the superclass then returns false.
    */
   public boolean m_6469_(DamageSource source, float amount) {
      if (source != DamageSource.f_19317_ && !(source.m_7639_() instanceof Player) && !(source.m_7639_() instanceof EternalEntity)) {
         return false;
      } else if (this.m_6673_(source)) {
         return false;
      } else {
         this.stats.onHurt(this, source, amount);
         return super.m_6469_(source, amount);
      }
   }

   /**
    * Adds sources where m_19360_ is true, and f_19315_, to those the superclass already rejects.
    */
   public boolean m_6673_(@Nonnull DamageSource source) {
      return super.m_6673_(source) || source.m_19360_() || source == DamageSource.f_19315_;
   }

   /**
    * Empty body, so calls made on this entity with a strength and direction have no effect.
    */
   public void m_147240_(double strength, double x, double z) {
   }

   /**
    * Example: knockback attribute 2 pushes the target with strength 1.0 in a direction from
    * m_146908_ turned from degrees into radians, and this entity's own motion is scaled by 0.6 on
    * x and z. Fire aspect level 2 gives m_20254_(8). The last two calls run only after a
    * successful hit.
    */
   public boolean m_7327_(@Nonnull Entity entity) {
      float attackDamage = (float)this.m_21051_(Attributes.f_22281_).m_22135_();
      float knockbackStrength = (float)this.m_21051_(Attributes.f_22282_).m_22135_();
      int fireAspectLevel = EnchantmentHelper.m_44914_(this);
      if (fireAspectLevel > 0) {
         entity.m_20254_(fireAspectLevel * 4);
      }

      boolean hurt = entity.m_6469_(DamageSource.m_19370_(this), attackDamage);
      if (hurt) {
         if (knockbackStrength > 0.0F && entity instanceof LivingEntity) {
            ((LivingEntity)entity)
               .m_147240_(
                  knockbackStrength * 0.5F, Mth.m_14031_(this.m_146908_() * (float) (Math.PI / 180.0)), -Mth.m_14089_(this.m_146908_() * (float) (Math.PI / 180.0))
               );
            this.m_20256_(this.m_20184_().m_82542_(0.6, 1.0, 0.6));
         }

         this.m_19970_(this, entity);
         this.m_21335_(entity);
      }

      return hurt;
   }

   public void m_7378_(@Nonnull CompoundTag nbt) {
      super.m_7378_(nbt);
      // A stored number outside the range of GuardianType values throws an index exception.
      this.type = GuardianType.values()[nbt.m_128451_("Type")];
   }

   /**
    * Erasing f_26342_ when f_26341_ is missing means m_34789_ then receives false.
    */
   protected void m_8024_() {
      this.f_19853_.m_46473_().m_6180_("guardianBrain");
      this.m_6274_().m_21865_((ServerLevel)this.f_19853_, this);
      this.f_19853_.m_46473_().m_7238_();
      Brain<Piglin> brain = this.m_6274_();
      brain.m_21926_(
         ImmutableList.of(Activity.f_37990_, Activity.f_37988_, Activity.f_37991_, Activity.f_37989_, Activity.f_37992_, Activity.f_37979_)
      );
      this.m_21561_(brain.m_21874_(MemoryModuleType.f_26372_));
      if (!brain.m_21874_(MemoryModuleType.f_26341_)) {
         brain.m_21936_(MemoryModuleType.f_26342_);
      }

      this.m_34789_(this.f_20939_.m_21874_(MemoryModuleType.f_26342_));
   }

   public void m_7380_(@Nonnull CompoundTag nbt) {
      super.m_7380_(nbt);
      // Needs a non-null type, since ordinal() is called on it.
      nbt.m_128405_("Type", this.type.ordinal());
   }

   /**
    * Returning null here and in the two methods below leaves sound choice to the subclasses.
    */
   protected SoundEvent m_7515_() {
      return null;
   }

   protected SoundEvent m_7975_(@NotNull DamageSource damageSource) {
      return null;
   }

   protected SoundEvent m_5592_() {
      return null;
   }
}

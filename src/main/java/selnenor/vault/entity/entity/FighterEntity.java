/*
 * A zombie-based mob whose appearance is driven by its name and size. On the client it turns the
 * display name into a player skin lookup. On the server it keeps a boss bar in step with its name
 * and health, and sends its size multiplier to tracking clients. When spawned in a vault whose
 * difficulty asks for it, it gains a goal that throws knockback bricks at targets standing just
 * above its reach. Baby state only holds while the synced TRAP_BABY flag is set, so setTrapBaby
 * must set the flag before asking for baby form.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultDifficultyLock;
import selnenor.vault.entity.ai.ThrowProjectilesGoal;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.FighterSizeMessage;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.SkinProfile;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.ServerVaults;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.PacketDistributor;

public class FighterEntity extends Zombie {
   /**
    * Synced boolean that gates baby form: both the baby setter override and the baby check below
    * refuse baby state unless this is true.
    */
   private static final EntityDataAccessor<Boolean> TRAP_BABY = SynchedEntityData.m_135353_(
      FighterEntity.class, EntityDataSerializers.f_135035_
   );

   @Override
   protected void m_8097_() {
      super.m_8097_();
      // Defaults to false, so a fighter is never a baby unless setTrapBaby or saved data turns the
      // flag on.
      this.f_19804_.m_135372_(TRAP_BABY, false);
   }

   public boolean isTrapBaby() {
      return this.f_19804_.m_135370_(TRAP_BABY);
   }

   public void setTrapBaby() {
      // The flag must be written before the baby setter runs, because that override ANDs the
      // request with this flag; in the reverse order the call would set adult.
      this.f_19804_.m_135381_(TRAP_BABY, true);
      this.m_6863_(true);
   }

   @Override
   public void m_6863_(boolean baby) {
      // Any baby request without the flag collapses to false. For example, a vanilla baby roll of
      // true while TRAP_BABY is false stores false.
      super.m_6863_(baby && this.f_19804_.m_135370_(TRAP_BABY));
   }

   /**
    * Projectile factory for snowballs that ignore the shooter and deal 3 damage to a Blaze and 1
    * to anything else.
    */
   public static final ThrowProjectilesGoal.Projectile SNOWBALLS = (world, shooter) -> new Snowball(world, shooter) {
      protected void m_5790_(EntityHitResult raycast) {
         Entity entity = raycast.m_82443_();
         if (entity != shooter) {
            int damage = entity instanceof Blaze ? 3 : 1;
            entity.m_6469_(DamageSource.m_19340_(this, shooter), (float)damage);
         }
      }
   };
   /**
    * Only assigned on the client side of the constructor; the client-only skin accessors read it.
    */
   public SkinProfile skin;
   /**
    * Name most recently resolved to a skin; it also seeds the custom name given in the
    * constructor.
    */
   public String lastName = "Vault Dweller";
   public float sizeMultiplier = 1.0F;
   public ServerBossEvent bossInfo;

   public FighterEntity(EntityType<? extends Zombie> type, Level world) {
      super(type, world);
      // Server side: applies the current multiplier, which also notifies tracking clients, and
      // rolls a movement speed base value in [0.2, 0.35).
      if (!this.f_19853_.f_46443_) {
         this.changeSize(this.sizeMultiplier);
         this.m_21051_(Attributes.f_22279_).m_22100_(this.f_19796_.nextFloat() * 0.15 + 0.2);
      } else {
         this.skin = new SkinProfile();
      }

      // The boss bar must exist before the name is set, because the name setter override below
      // writes the new name into bossInfo.
      this.bossInfo = new ServerBossEvent(this.m_5446_(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
      this.bossInfo.m_7003_(true);
      this.bossInfo.m_8321_(false);
      this.m_6593_(new TextComponent(this.lastName));
   }

   @Override
   protected void m_8099_() {
      this.f_21345_.m_25352_(1, new FloatGoal(this));
      // The brick goal is added only when this level resolves to a vault; otherwise only the float
      // goal and inherited goals apply.
      ServerVaults.get(this.f_19853_).ifPresent(this::registerProjectileGoal);
      super.m_8099_();
   }

   private void registerProjectileGoal(Vault vault) {
      VaultDifficulty vaultDifficulty = VaultDifficultyLock.of(vault);
      // Bricks are added only for difficulties that ask for this AI, at priority 3, with one brick
      // per throw and the configured chance per tick.
      if (vaultDifficulty.shouldAddAntiNerdPoleAi()) {
         this.f_21345_
            .m_25352_(
               3,
               new ThrowProjectilesGoal<FighterEntity>(
                  this, ModConfigs.FIGHTER.chancerPerTick, 1, ThrowableBrick::new
               ) {
                  @Override
                  public void m_8056_() {
                     super.m_8056_();
                     // On start the brick item goes into the offhand, so the mob is seen holding
                     // what it throws.
                     this.getEntity().m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42460_));
                  }

                  @Override
                  public boolean m_8036_() {
                     return super.m_8036_() && this.targetOutOfReachAbove();
                  }

                  @Override
                  public boolean m_8045_() {
                     return super.m_8045_() && this.targetOutOfReachAbove();
                  }

                  // True only for a target above and just out of melee reach. Both sides are
                  // squared distances: with widths 0.6 and 0.6, reach is 4*0.36+0.6 = 2.04, so the
                  // squared distance must fall between 2.04 and 32.64 (about 5.7 blocks), and the
                  // target must stand 2 to 4 blocks higher.
                  private boolean targetOutOfReachAbove() {
                     LivingEntity target = FighterEntity.this.m_5448_();
                     if (target == null) {
                        return false;
                     } else {
                        double targetDistance = FighterEntity.this.m_20280_(target);
                        double attackReach = this.getAttackReachSqr(target);
                        double yDiff = target.m_20186_() - FighterEntity.this.m_20186_();
                        return targetDistance > attackReach && targetDistance < attackReach * 16.0 && yDiff >= 2.0 && yDiff <= 4.0;
                     }
                  }

                  private double getAttackReachSqr(LivingEntity pAttackTarget) {
                     // Evaluates as 4*w*w plus the target's width, where w is this mob's width;
                     // the target width is not squared.
                     return FighterEntity.this.m_20205_() * 2.0F * FighterEntity.this.m_20205_() * 2.0F + pAttackTarget.m_20205_();
                  }
               }
            );
      }
   }

   @OnlyIn(Dist.CLIENT)
   public boolean hasSkin() {
      return !this.skin.isEmpty();
   }

   @OnlyIn(Dist.CLIENT)
   public boolean isSlimSkin() {
      return this.skin.isSlim();
   }

   @OnlyIn(Dist.CLIENT)
   public ResourceLocation getLocationSkin() {
      return this.skin.getLocationSkin();
   }

   /**
    * Needs both the trap flag and the inherited baby state.
    */
   public boolean m_6162_() {
      return this.f_19804_.m_135370_(TRAP_BABY) && super.m_6162_();
   }

   protected boolean m_5884_() {
      return false;
   }

   public void m_8119_() {
      super.m_8119_();
      // Skipped once the mob is dead.
      if (!this.f_20890_) {
         if (this.f_19853_.f_46443_) {
            // Strips leading star characters, trims, then drops a leading bracket tag. For
            // example, "✦✦ [Boss] Steve" becomes "[Boss] Steve", splits on "]" into "[Boss" and "
            // Steve", and ends as "Steve". Only the second piece is kept.
            String name = this.m_7770_().getString();

            String star;
            for (star = String.valueOf('✦'); name.startsWith(star); name = name.substring(1)) {
            }

            name = name.trim();
            if (name.startsWith("[")) {
               String[] data = name.split(Pattern.quote("]"));
               if (data.length > 1) {
                  name = data[1].trim();
               }
            }

            // The skin is fetched again only when the parsed name changes, not on every tick.
            if (!this.lastName.equals(name)) {
               this.skin.updateSkin(name);
               this.lastName = name;
            }
         } else {
            // Squared distance from the velocity to (0, vy, 0), which is the squared horizontal
            // speed. The flag is set above 0.004, that is, faster than about 0.063 blocks per
            // tick.
            double amplitude = this.m_20184_().m_82531_(0.0, this.m_20184_().f_82480_, 0.0);
            if (amplitude > 0.004) {
               this.m_6858_(true);
            } else {
               this.m_6858_(false);
            }

            // Boss bar progress is health over max health, so it runs from 0 to 1.
            this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
         }
      }
   }

   protected SoundEvent m_7515_() {
      // Returning null leaves the mob without an ambient sound.
      return null;
   }

   public SoundEvent m_5592_() {
      return SoundEvents.f_12322_;
   }

   public SoundEvent m_7975_(DamageSource damageSourceIn) {
      return SoundEvents.f_12323_;
   }

   public void m_6593_(Component name) {
      super.m_6593_(name);
      // Keeps the boss bar title equal to the displayed name on every rename.
      this.bossInfo.m_6456_(this.m_5446_());
   }

   public void m_7380_(CompoundTag compound) {
      super.m_7380_(compound);
      compound.m_128350_("SizeMultiplier", this.sizeMultiplier);
      compound.m_128379_("TrapBaby", this.f_19804_.m_135370_(TRAP_BABY));
   }

   public void m_7378_(CompoundTag compound) {
      // The trap flag is restored before the inherited load, so the baby state it reads passes the
      // setter override instead of being forced to adult.
      this.f_19804_.m_135381_(TRAP_BABY, compound.m_128471_("TrapBaby"));
      super.m_7378_(compound);
      // 5 is the NBT float tag type; without a stored float the constructor's multiplier of 1
      // stays in place.
      if (compound.m_128425_("SizeMultiplier", 5)) {
         this.changeSize(compound.m_128457_("SizeMultiplier"));
      }

      this.bossInfo.m_6456_(this.m_5446_());
   }

   public void m_6457_(ServerPlayer player) {
      super.m_6457_(player);
      // The boss bar is shown to a player when they start tracking the mob and removed below when
      // they stop.
      this.bossInfo.m_6543_(player);
   }

   public void m_6452_(ServerPlayer player) {
      super.m_6452_(player);
      this.bossInfo.m_6539_(player);
   }

   public EntityDimensions m_6972_(Pose pose) {
      // A baby uses the entity type's base dimensions scaled by half the multiplier, e.g. 0.5*2 =
      // 1.0 for a multiplier of 2; otherwise the stored dimensions field is returned unchanged.
      return this.m_6162_() ? this.m_6095_().m_20680_().m_20388_(0.5F * this.sizeMultiplier) : this.f_19815_;
   }

   public float getSizeMultiplier() {
      return this.sizeMultiplier;
   }

   /**
    * Stores the multiplier, resizes through EntityHelper, and on the server sends it to every
    * client tracking this entity. It returns this so calls can be chained.
    */
   public FighterEntity changeSize(float multiplier) {
      this.sizeMultiplier = multiplier;
      EntityHelper.changeSize(this, this.sizeMultiplier);
      if (!this.f_19853_.m_5776_()) {
         ModNetwork.CHANNEL
            .send(PacketDistributor.TRACKING_ENTITY.with(() -> this), new FighterSizeMessage(this, this.sizeMultiplier));
      }

      return this;
   }

   protected float m_6431_(Pose pose, EntityDimensions size) {
      // Eye height grows with the multiplier, e.g. twice as high for 2.0.
      return super.m_6431_(pose, size) * this.sizeMultiplier;
   }

   protected void m_7595_() {
   }

   public SpawnGroupData m_6518_(
      ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData spawnData, CompoundTag dataTag
   ) {
      // Setting the name again pushes it into the boss bar; the inherited spawn setup is never
      // called.
      this.m_6593_(this.m_7770_());
      this.m_34336_(true);
      this.m_21553_(true);
      // A non-baby has a 1 in 100 chance (nextInt(100) == 0) to spawn riding a chicken, which is
      // placed at its position, added to the level and then mounted.
      if (!this.m_6162_() && this.f_19796_.nextInt(100) == 0) {
         Chicken chicken = EntityType.f_20555_.m_20615_(this.f_19853_);
         chicken.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), 0.0F);
         chicken.m_6518_(world, difficulty, reason, spawnData, dataTag);
         chicken.m_28273_(true);
         ((ServerLevel)this.f_19853_).m_8847_(chicken);
         this.m_20329_(chicken);
      }

      return spawnData;
   }

   protected void m_7625_(DamageSource damageSource, boolean attackedRecently) {
      super.m_7625_(damageSource, attackedRecently);
      if (!this.f_19853_.m_5776_()) {
      }
   }

   public boolean m_7327_(Entity entity) {
      // On hit, the server shows one particle and plays a sound whose pitch is nextFloat minus
      // nextFloat, so it lies in (-1, 1).
      if (!this.f_19853_.f_46443_) {
         ((ServerLevel)this.f_19853_)
            .m_8767_(ParticleTypes.f_123766_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
         this.f_19853_.m_5594_(null, this.m_142538_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, this.f_19796_.nextFloat() - this.f_19796_.nextFloat());
      }

      return super.m_7327_(entity);
   }

   /**
    * Brick projectile that deals no damage and only knocks back living entities it hits, on the
    * server side.
    */
   public static class ThrowableBrick extends ThrowableItemProjectile {
      @Nullable
      private LivingEntity thrower;

      public ThrowableBrick(EntityType<FighterEntity.ThrowableBrick> entityType, Level level) {
         super(entityType, level);
      }

      public ThrowableBrick(Level level, LivingEntity thrower) {
         super(ModEntities.BRICK, thrower, level);
         this.thrower = thrower;
      }

      protected Item m_7881_() {
         return Items.f_42460_;
      }

      protected void m_5790_(EntityHitResult result) {
         if (!this.f_19853_.m_5776_()) {
            if (result.m_82443_() instanceof LivingEntity livingEntity) {
               if (this.thrower == null) {
                  this.m_146870_();
                  return;
               }

               // The direction runs from the target toward the thrower, which the knockback call
               // uses to push the target away from the thrower.
               double xRatio = this.thrower.m_20185_() - livingEntity.m_20185_();
               double zRatio = this.thrower.m_20189_() - livingEntity.m_20189_();

               // If the two stand at almost the same x and z (squared distance under 1e-4), a tiny
               // random direction is rolled until it is no longer near zero.
               while (xRatio * xRatio + zRatio * zRatio < 1.0E-4) {
                  xRatio = (Math.random() - Math.random()) * 0.01;
                  zRatio = (Math.random() - Math.random()) * 0.01;
               }

               // Marking the entity as hurt makes the knockback velocity reach clients.
               livingEntity.f_19864_ = true;
               livingEntity.m_147240_(ModConfigs.FIGHTER.knockback, xRatio, zRatio);
               this.m_146870_();
            }
         }
      }
   }
}

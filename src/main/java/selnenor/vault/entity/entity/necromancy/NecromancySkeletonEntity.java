/*
 * Runs a summoned skeleton minion tied to one server player, with most of its settings kept in
 * synced entity data. initialize fills that data from a NecromancyAbility, and the tag save and
 * load methods copy the same values so they survive a reload. Each server update in m_8107_
 * discards the minion if the owner is missing, dead or in another level, or the expiry time has
 * passed. Otherwise it recomputes speed, strips effects, stays near the owner, picks a target,
 * shoots if it is an archer and periodically restores its gear. Melee hits and arrows both take
 * their damage from the owner's ability power through NecromancyAbility, not from the minion's own
 * attributes.
 */
package selnenor.vault.entity.entity.necromancy;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.ITotemIgnore;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.skill.ability.effect.NecromancyAbility;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.SidedHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class NecromancySkeletonEntity extends Skeleton implements INecromancySummon, ITotemIgnore, IModifierImmunity,
        IPlayerAttackIgnore {
    /**
     * Holds the MinionKind ordinal; getKind turns it back into the enum. This and the other
     * accessors get defaults in m_8097_ and real values from initialize or m_7378_.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(NecromancySkeletonEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPIRES_AT = SynchedEntityData.m_135353_(NecromancySkeletonEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DAMAGE_PERCENT = SynchedEntityData.m_135353_(NecromancySkeletonEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AOE_RADIUS = SynchedEntityData.m_135353_(NecromancySkeletonEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AOE_MULTIPLIER = SynchedEntityData.m_135353_(NecromancySkeletonEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> ATTACK_INTERVAL = SynchedEntityData.m_135353_(NecromancySkeletonEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> BASE_SPEED = SynchedEntityData.m_135353_(NecromancySkeletonEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> OWNER_SPEED_MULTIPLIER = SynchedEntityData.m_135353_(NecromancySkeletonEntity.class,
            EntityDataSerializers.f_135029_);

    /**
     * Keys for the saved tag; the owner and kind keys are written as the literals "Owner" and
     * "Kind".
     */
    private static final String TAG_EXPIRES_AT = "ExpiresAt";
    private static final String TAG_DAMAGE_PERCENT = "DamagePercent";
    private static final String TAG_AOE_RADIUS = "AoeRadius";
    private static final String TAG_AOE_MULTIPLIER = "AoeMultiplier";
    private static final String TAG_ATTACK_INTERVAL = "AttackInterval";
    private static final String TAG_BASE_SPEED = "BaseSpeed";
    private static final String TAG_OWNER_SPEED_MULTIPLIER = "OwnerSpeedMultiplier";
    /**
     * Serves both as the minimum m_21252_ value before a shot and as the cooldown level at which
     * drawing starts again, so with an interval of 24 drawing begins while 12 steps remain.
     */
    private static final int ARCHER_BOW_DRAW_TICKS = 12;
    /**
     * Anonymous subclass that sets the entity's m_21561_ flag to true in m_8056_ and back to false
     * in m_8041_, so the flag follows this goal's two hooks.
     */
    private final MeleeAttackGoal meleeGoal = new MeleeAttackGoal(this, 1.15D, true) {
        public void m_8056_() {
            super.m_8056_();
            NecromancySkeletonEntity.this.m_21561_(true);
        }

        public void m_8041_() {
            super.m_8041_();
            NecromancySkeletonEntity.this.m_21561_(false);
        }
    };

    /**
     * Not part of the synced data, so it exists only server-side and in the saved tag; it is null
     * until initialize or a load sets it.
     */
    private UUID ownerId;
    /**
     * Counted down by tryArcherAttack and reset after each shot; it is not saved, so it starts at
     * 0 again after a reload.
     */
    private int shootCooldown;

    public NecromancySkeletonEntity(EntityType<? extends Skeleton> type, Level level) {
        super((EntityType) type, level);
        this.m_21530_();
        this.m_20049_("no_champion");
        this.f_19850_ = false;
    }

    /**
     * The f_22276_ base of 60 is replaced in initialize, and the f_22279_ base of 0.35 is
     * overwritten on every server update by updateMovementSpeed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.35D)
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22282_, 0.0D)
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22284_, 0.0D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new NecromancyPathNavigation(this, level);
    }

    /**
     * Called once on the server after creation. Expiry is the current m_46467_ value plus the
     * lifetime, cast to int; for example 1000 + 6000 gives 7000.
     */
    public void initialize(ServerPlayer owner, NecromancyAbility ability) {
        this.ownerId = owner.m_142081_();
        this.f_19804_.m_135381_(KIND, ability.getKind().ordinal());
        this.f_19804_.m_135381_(EXPIRES_AT, (int) (this.f_19853_.m_46467_() + ability.getSummonLifetimeTicks()));
        this.f_19804_.m_135381_(DAMAGE_PERCENT, ability.getPercentAbilityPowerDealt());
        this.f_19804_.m_135381_(AOE_RADIUS, ability.getAoeRadius());
        this.f_19804_.m_135381_(AOE_MULTIPLIER, ability.getAoeDamageMultiplier());
        this.f_19804_.m_135381_(ATTACK_INTERVAL, ability.getAttackIntervalTicks());
        this.f_19804_.m_135381_(BASE_SPEED, ability.getMinionMovementSpeed());
        this.f_19804_.m_135381_(OWNER_SPEED_MULTIPLIER, ability.getOwnerMovementSpeedMultiplier());
        // The owner's m_21233_ value times the health multiplier, with a floor of 10: an owner
        // value of 20 with a multiplier of 0.25 gives 5, which is raised to 10.
        this.m_21051_(Attributes.f_22276_)
                .m_22100_(Math.max(10.0D, owner.m_21233_() * ability.getMinionHealthMultiplier()));
        // Runs after the base change, so the value passed is the new maximum.
        this.m_21153_(this.m_21233_());
        this.equipCosmetics(owner, ability.getKind());
        // Runs after equipCosmetics because it looks for a bow in hand to choose between melee and
        // shooting.
        this.m_32164_();
        NecromancyScaleHelper.applyScale(this, ability.getMinionScale());
    }

    /**
     * Archers get a helmet and a new Items.f_42411_ stack; warriors get a chestplate and a sword.
     * Each slot's m_21409_ value is set to 0.
     */
    private void equipCosmetics(ServerPlayer owner, NecromancyAbility.MinionKind kind) {
        int vaultLevel = SidedHelper.getVaultLevel(owner);
        if (kind == NecromancyAbility.MinionKind.ARCHER) {
            this.m_8061_(EquipmentSlot.HEAD, createCosmeticVaultGear(ModItems.HELMET, vaultLevel));
            this.m_21409_(EquipmentSlot.HEAD, 0.0F);
        } else {
            this.m_8061_(EquipmentSlot.CHEST, createCosmeticVaultGear(ModItems.CHESTPLATE, vaultLevel));
            this.m_21409_(EquipmentSlot.CHEST, 0.0F);
        }

        ItemStack mainHand = kind == NecromancyAbility.MinionKind.ARCHER ? new ItemStack(Items.f_42411_)
                : createCosmeticVaultGear(ModItems.SWORD, vaultLevel);
        this.m_8061_(EquipmentSlot.MAINHAND, mainHand);
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }

    /**
     * Archers have their helmet replaced whenever it is not ModItems.HELMET, and their main hand
     * whenever it holds no BowItem. Warriors are refilled only in slots that are empty.
     */
    private void ensureCosmetics(ServerPlayer owner) {
        NecromancyAbility.MinionKind kind = this.getKind();
        Item heldBefore = this.m_6844_(EquipmentSlot.MAINHAND).m_41720_();
        if (kind == NecromancyAbility.MinionKind.ARCHER) {
            if (this.m_6844_(EquipmentSlot.HEAD).m_41720_() != ModItems.HELMET) {
                this.m_8061_(EquipmentSlot.HEAD, createCosmeticVaultGear(ModItems.HELMET, SidedHelper.getVaultLevel(owner)));
                this.m_21409_(EquipmentSlot.HEAD, 0.0F);
            }

            if (!(this.m_6844_(EquipmentSlot.MAINHAND).m_41720_() instanceof BowItem)) {
                this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
                this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
            }
        } else {
            if (this.m_6844_(EquipmentSlot.CHEST).m_41619_()) {
                this.m_8061_(EquipmentSlot.CHEST, createCosmeticVaultGear(ModItems.CHESTPLATE, SidedHelper.getVaultLevel(owner)));
                this.m_21409_(EquipmentSlot.CHEST, 0.0F);
            }

            if (this.m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
                this.m_8061_(EquipmentSlot.MAINHAND, createCosmeticVaultGear(ModItems.SWORD, SidedHelper.getVaultLevel(owner)));
                this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
            }
        }

        // The weapon goal is re-evaluated only when the main-hand item changed.
        if (this.m_6844_(EquipmentSlot.MAINHAND).m_41720_() != heldBefore) {
            this.m_32164_();
        }
        // Called on every pass, whether or not any slot changed.
        this.m_21315_();
    }

    /**
     * Tags the stack with a "random" model and the IDENTIFIED state under the attributes' registry
     * names, then hands it to initializeVaultLoot at the owner's vault level.
     */
    private static ItemStack createCosmeticVaultGear(Item item, int vaultLevel) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(ModGearAttributes.GEAR_MODEL.getRegistryName().toString(), "random");
        tag.m_128405_(ModGearAttributes.STATE.getRegistryName().toString(), VaultGearState.IDENTIFIED.ordinal());
        return LootInitialization.initializeVaultLoot(stack, vaultLevel);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(KIND, NecromancyAbility.MinionKind.WARRIOR.ordinal());
        this.f_19804_.m_135372_(EXPIRES_AT, 0);
        this.f_19804_.m_135372_(DAMAGE_PERCENT, 0.2F);
        this.f_19804_.m_135372_(AOE_RADIUS, 1.5F);
        this.f_19804_.m_135372_(AOE_MULTIPLIER, 0.5F);
        this.f_19804_.m_135372_(ATTACK_INTERVAL, 24);
        this.f_19804_.m_135372_(BASE_SPEED, 0.35F);
        this.f_19804_.m_135372_(OWNER_SPEED_MULTIPLIER, 1.0F);
    }

    /**
     * Registers only idle goals. The melee goal is added at priority 2 by m_32164_, and targets
     * come from selectTarget rather than from goals.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    /**
     * These hooks are left empty or return a constant, so the inherited behaviour for each one is
     * replaced.
     */
    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public boolean m_7337_(Entity entity) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean isTotemIgnored() {
        return true;
    }

    /**
     * Reports the always-true predicate and ignores any new predicate, so callers can never narrow
     * this immunity.
     */
    @Override
    public ModifierPredicate getImmunity() {
        return ModifierPredicate.TRUE;
    }

    @Override
    public void setImmunity(ModifierPredicate predicate) {
    }

    /**
     * Every effect is refused here, and clearUnexpectedEffects removes any that are present
     * anyway.
     */
    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    public NecromancyAbility.MinionKind getKind() {
        return NecromancyAbility.MinionKind.byId(this.f_19804_.m_135370_(KIND));
    }

    @Nullable
    public UUID getOwnerId() {
        return this.ownerId;
    }

    /**
     * Returns null when ownerId is unset or the level's f_46443_ flag is set; otherwise it looks
     * the player up by id, which gives null when no such player is found.
     */
    @Nullable
    public ServerPlayer getOwnerPlayer() {
        if (this.ownerId == null || this.f_19853_.f_46443_) {
            return null;
        }

        return this.f_19853_.m_142572_().m_6846_().m_11259_(this.ownerId);
    }

    @Override
    public void m_32164_() {
        // Field initializers run after the superclass constructor, so meleeGoal is still null if
        // this is called during that phase; the check makes such a call return early.
        if (this.f_19853_ == null || this.f_19853_.f_46443_ || this.meleeGoal == null) {
            return;
        }

        // The goal is removed before it may be added again, so repeated calls never register it
        // twice. Warriors always get it, and archers get it only when no BowItem is in the hand
        // that ProjectileUtil picks.
        this.f_21345_.m_25363_(this.meleeGoal);
        ItemStack bow = this.m_21120_(ProjectileUtil.getWeaponHoldingHand(this, item -> item instanceof BowItem));
        if (this.getKind() != NecromancyAbility.MinionKind.ARCHER || !(bow.m_41720_() instanceof BowItem)) {
            this.f_21345_.m_25352_(2, this.meleeGoal);
        }
    }

    /**
     * Returns false for non-living targets or a missing owner. Otherwise damage is the owner's
     * ability damage scaled by DAMAGE_PERCENT and is dealt through damageTarget with the synced
     * area radius and multiplier.
     */
    @Override
    public boolean m_7327_(Entity entity) {
        if (!(entity instanceof LivingEntity target)) {
            return false;
        }

        ServerPlayer owner = this.getOwnerPlayer();
        if (owner == null) {
            return false;
        }

        float damage = NecromancyAbility.getOwnerAbilityDamage(owner, this.f_19804_.m_135370_(DAMAGE_PERCENT));
        NecromancyAbility.damageTarget(owner, target, damage, this.f_19804_.m_135370_(AOE_RADIUS),
                this.f_19804_.m_135370_(AOE_MULTIPLIER));
        this.m_6674_(InteractionHand.MAIN_HAND);
        return true;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.f_19853_.f_46443_) {
            return;
        }

        ServerPlayer owner = this.getOwnerPlayer();
        // The expiry test is strict: with EXPIRES_AT at 7000, a time of 7000 keeps the minion and
        // 7001 discards it.
        if (owner == null || !owner.m_6084_() || owner.f_19853_ != this.f_19853_
                || this.f_19853_.m_46467_() > this.f_19804_.m_135370_(EXPIRES_AT)) {
            this.m_146870_();
            return;
        }

        this.updateMovementSpeed(owner);
        this.clearUnexpectedEffects();
        this.leashTo(owner);
        this.selectTarget(owner);
        this.tryArcherAttack(owner);
        // Runs when the f_19797_ counter is a multiple of 20.
        if (this.f_19797_ % 20 == 0) {
            this.ensureCosmetics(owner);
            // Counts living minions of this same kind and owner within 128 of the owner's box.
            // Three archers give amplifier 2, since the amplifier is the count minus one.
            int count = this.f_19853_.m_6443_(NecromancySkeletonEntity.class,
                    owner.m_142469_().m_82400_(128.0D),
                    skeleton -> skeleton.m_6084_() && skeleton.getKind() == this.getKind()
                            && owner.m_142081_().equals(skeleton.getOwnerId()))
                    .size();
            // The effect is removed before being re-added with a duration of 80, which outlasts
            // the 20-step refresh. Minions of every kind refresh the same effect, so it shows the
            // count of whichever kind refreshed last.
            owner.m_21195_(ModEffects.NECROMANCY_SUMMONS);
            if (count > 0) {
                owner.m_7292_(new MobEffectInstance(ModEffects.NECROMANCY_SUMMONS, 80, count - 1, false, false, true));
            }
        }
    }

    /**
     * Only the part of the owner's f_22279_ above 0.10 adds to speed, scaled by
     * OWNER_SPEED_MULTIPLIER and capped at 0.60. With a base of 0.35, multiplier 1 and owner 0.13,
     * the result is 0.38; an owner value of 0.05 gives 0.35.
     */
    private void updateMovementSpeed(ServerPlayer owner) {
        double ownerBonus = Math.max(0.0D, owner.m_21133_(Attributes.f_22279_) - 0.10D);
        double speed = this.f_19804_.m_135370_(BASE_SPEED) + ownerBonus * this.f_19804_.m_135370_(OWNER_SPEED_MULTIPLIER);
        this.m_21051_(Attributes.f_22279_).m_22100_(Math.min(0.60D, speed));
    }

    private void clearUnexpectedEffects() {
        if (!this.m_21220_().isEmpty()) {
            this.m_21219_();
        }
    }

    /**
     * Uses squared distances. Past 24 the minion is placed 5 to 8 from the owner, and its path is
     * stopped only if placement succeeded. With no target, it walks back past 12 and stops within
     * 7; between 7 and 12 nothing changes.
     */
    private void leashTo(ServerPlayer owner) {
        double dist = this.m_20280_(owner);
        if (dist > 24.0D * 24.0D) {
            if (NecromancyAbility.placeNearOwner(this, owner, 5.0D, 8.0D)) {
                this.m_21573_().m_26573_();
            }
        } else if (this.m_5448_() == null && dist > 12.0D * 12.0D) {
            this.m_21573_().m_5624_(owner, 1.25D);
        } else if (this.m_5448_() == null && dist < 7.0D * 7.0D) {
            this.m_21573_().m_26573_();
        }
    }

    /**
     * Keeps a current command target within 40. Next it tries a new command target within 36 when
     * there is no target, the target is invalid, or on every fifth count. It then keeps a valid
     * current target within 30, and otherwise takes the nearest valid entity in an 18-inflated
     * box.
     */
    private void selectTarget(ServerPlayer owner) {
        LivingEntity current = this.m_5448_();
        if (current != null && NecromancySummonHelper.isCommandTarget(owner, current, this.getKind())
                && this.m_20280_(current) < 40.0D * 40.0D) {
            return;
        }

        if (current == null || !NecromancyAbility.isValidTarget(owner, current) || this.f_19797_ % 5 == 0) {
            Optional<LivingEntity> commandTarget = NecromancySummonHelper.findCommandTarget(owner, this,
                    this.getKind(), 36.0D);
            if (commandTarget.isPresent()) {
                this.m_6710_(commandTarget.get());
                return;
            }
        }

        if (current != null && NecromancyAbility.isValidTarget(owner, current) && this.m_20280_(current) < 30.0D * 30.0D) {
            return;
        }

        // The box is inflated by 18 on each axis, so candidates near its corners can be farther
        // than 18 away.
        List<LivingEntity> entities = this.f_19853_.m_6443_(LivingEntity.class, this.m_142469_().m_82400_(18.0D),
                candidate -> NecromancyAbility.isValidTarget(owner, candidate));
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : entities) {
            double distance = this.m_20280_(entity);
            if (distance < nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }

        if (nearest != null) {
            this.m_6710_(nearest);
        }
    }

    /**
     * Floors the interval at 1, so a stored 0 or a negative value still yields a positive
     * cooldown.
     */
    private int getNecromancyAttackInterval() {
        return Math.max(1, this.f_19804_.m_135370_(ATTACK_INTERVAL));
    }

    /**
     * Runs only for archers. It clears the current use when the target is lost, counts the
     * cooldown down and draws the bow. It fires once drawing has lasted ARCHER_BOW_DRAW_TICKS and
     * then resets the cooldown to the interval.
     */
    private void tryArcherAttack(ServerPlayer owner) {
        if (this.getKind() != NecromancyAbility.MinionKind.ARCHER) {
            return;
        }

        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_() || !this.m_142582_(target)
                || !NecromancyAbility.isValidTarget(owner, target)) {
            this.m_5810_();
            return;
        }

        this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (this.shootCooldown > 0) {
            this.shootCooldown--;
            if (this.shootCooldown <= ARCHER_BOW_DRAW_TICKS) {
                this.startDrawingBow();
            }
            return;
        }

        // Reached only when the cooldown is 0; drawing starts here if it did not start during the
        // countdown, for example right after a reload.
        if (!this.m_6117_()) {
            this.startDrawingBow();
            return;
        }

        if (this.m_21252_() < ARCHER_BOW_DRAW_TICKS) {
            return;
        }

        ItemStack arrowStack = this.m_6298_(this.m_21120_(ProjectileUtil.m_37297_(this, Items.f_42411_)));
        AbstractArrow arrow = this.m_7932_(arrowStack, 1.0F);
        arrow.m_36781_(0.01D);
        arrow.m_36735_(0);

        // The arrow carries the owner id and the damage, radius and multiplier as they are at
        // firing time.
        CompoundTag tag = arrow.getPersistentData().m_128469_("the_vault:NecromancyArrow");
        tag.m_128362_("Owner", owner.m_142081_());
        tag.m_128350_("Damage",
                NecromancyAbility.getOwnerAbilityDamage(owner, this.f_19804_.m_135370_(DAMAGE_PERCENT)));
        tag.m_128350_("AoeRadius", this.f_19804_.m_135370_(AOE_RADIUS));
        tag.m_128350_("AoeMultiplier", this.f_19804_.m_135370_(AOE_MULTIPLIER));
        arrow.getPersistentData().m_128365_("the_vault:NecromancyArrow", tag);

        // Aims at one third of the target's height and adds 0.2 of the horizontal distance to the
        // vertical part; at a horizontal distance of 10 that adds 2.
        double dx = target.m_20185_() - this.m_20185_();
        double dy = target.m_20227_(0.3333333333333333D) - arrow.m_20186_();
        double dz = target.m_20189_() - this.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        arrow.m_6686_(dx, dy + horizontal * 0.2D, dz, 2.0F, 2.5F);
        this.m_5496_(SoundEvents.f_12382_, 1.0F, 1.0F);
        this.f_19853_.m_7967_(arrow);
        this.m_5810_();
        this.shootCooldown = this.getNecromancyAttackInterval();
    }

    /**
     * Does nothing if an item is already in use or the hand chosen by getBowHand holds no BowItem.
     */
    private void startDrawingBow() {
        if (this.m_6117_() || !(this.m_21120_(this.getBowHand()).m_41720_() instanceof BowItem)) {
            return;
        }

        this.m_6672_(this.getBowHand());
    }

    private InteractionHand getBowHand() {
        return ProjectileUtil.getWeaponHoldingHand(this, item -> item instanceof BowItem);
    }

    /**
     * Attacks that IPlayerAttackIgnore rules out are refused before the superclass handles them,
     * and m_6673_ applies the same rule.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (IPlayerAttackIgnore.isIgnoredByPlayerAttack(source, this)) {
            return false;
        }

        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return IPlayerAttackIgnore.isIgnoredByPlayerAttack(source, this) || super.m_6673_(source);
    }

    @Override
    public boolean isPlayerAttackIgnored() {
        return true;
    }

    /**
     * Returns the incoming data without calling the superclass, so the gear comes only from
     * initialize and ensureCosmetics.
     */
    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        return data;
    }

    /**
     * Writes the owner only when it is known; all synced values are always written.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.ownerId != null) {
            tag.m_128362_("Owner", this.ownerId);
        }

        tag.m_128405_("Kind", this.f_19804_.m_135370_(KIND));
        tag.m_128405_(TAG_EXPIRES_AT, this.f_19804_.m_135370_(EXPIRES_AT));
        tag.m_128350_(TAG_DAMAGE_PERCENT, this.f_19804_.m_135370_(DAMAGE_PERCENT));
        tag.m_128350_(TAG_AOE_RADIUS, this.f_19804_.m_135370_(AOE_RADIUS));
        tag.m_128350_(TAG_AOE_MULTIPLIER, this.f_19804_.m_135370_(AOE_MULTIPLIER));
        tag.m_128405_(TAG_ATTACK_INTERVAL, this.f_19804_.m_135370_(ATTACK_INTERVAL));
        tag.m_128350_(TAG_BASE_SPEED, this.f_19804_.m_135370_(BASE_SPEED));
        tag.m_128350_(TAG_OWNER_SPEED_MULTIPLIER, this.f_19804_.m_135370_(OWNER_SPEED_MULTIPLIER));
    }

    /**
     * Each key is optional, and a missing key keeps the current value. m_32164_ runs last because
     * the loaded kind can change which attack goal applies.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            this.ownerId = tag.m_128342_("Owner");
        }

        if (tag.m_128441_("Kind")) {
            this.f_19804_.m_135381_(KIND, tag.m_128451_("Kind"));
        }

        if (tag.m_128441_(TAG_EXPIRES_AT)) {
            this.f_19804_.m_135381_(EXPIRES_AT, tag.m_128451_(TAG_EXPIRES_AT));
        }

        if (tag.m_128441_(TAG_DAMAGE_PERCENT)) {
            this.f_19804_.m_135381_(DAMAGE_PERCENT, tag.m_128457_(TAG_DAMAGE_PERCENT));
        }

        if (tag.m_128441_(TAG_AOE_RADIUS)) {
            this.f_19804_.m_135381_(AOE_RADIUS, tag.m_128457_(TAG_AOE_RADIUS));
        }

        if (tag.m_128441_(TAG_AOE_MULTIPLIER)) {
            this.f_19804_.m_135381_(AOE_MULTIPLIER, tag.m_128457_(TAG_AOE_MULTIPLIER));
        }

        if (tag.m_128441_(TAG_ATTACK_INTERVAL)) {
            this.f_19804_.m_135381_(ATTACK_INTERVAL, tag.m_128451_(TAG_ATTACK_INTERVAL));
        }

        if (tag.m_128441_(TAG_BASE_SPEED)) {
            this.f_19804_.m_135381_(BASE_SPEED, tag.m_128457_(TAG_BASE_SPEED));
        }

        if (tag.m_128441_(TAG_OWNER_SPEED_MULTIPLIER)) {
            this.f_19804_.m_135381_(OWNER_SPEED_MULTIPLIER, tag.m_128457_(TAG_OWNER_SPEED_MULTIPLIER));
        }

        this.m_32164_();
    }
}

/*
 * Defines a summoned minion built on Zombie that is tied to one player by UUID and driven by the
 * numbers of a NecromancyAbility. initialize copies the ability's values into synced entity data
 * and sizes health from the owner; addStack later raises the stack count, which multiplies damage,
 * grows the model and raises the owner's status effect level. On the server each tick checks the
 * owner and the expiry time, then adjusts speed, strips effects, keeps the golem near the owner
 * and picks targets, removing the golem when the owner is gone, dead or in another level, or time
 * is up. The synced values are written to NBT and read back so a reloaded golem keeps its
 * settings.
 */
package selnenor.vault.entity.entity.necromancy;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.ITotemIgnore;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModEffects;
import selnenor.vault.skill.ability.effect.NecromancyAbility;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class NecromancyGolemEntity extends Zombie implements INecromancySummon, ITotemIgnore, IModifierImmunity, IPlayerAttackIgnore {
    /**
     * These synced values hold the per-summon settings copied from the ability, so attack, tick
     * and scale code read them without holding a live ability reference.
     */
    private static final EntityDataAccessor<Integer> STACKS = SynchedEntityData.m_135353_(NecromancyGolemEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPIRES_AT = SynchedEntityData.m_135353_(NecromancyGolemEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DAMAGE_PERCENT = SynchedEntityData.m_135353_(NecromancyGolemEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AOE_RADIUS = SynchedEntityData.m_135353_(NecromancyGolemEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AOE_MULTIPLIER = SynchedEntityData.m_135353_(NecromancyGolemEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BASE_SPEED = SynchedEntityData.m_135353_(NecromancyGolemEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> OWNER_SPEED_MULTIPLIER = SynchedEntityData.m_135353_(NecromancyGolemEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BASE_SCALE = SynchedEntityData.m_135353_(NecromancyGolemEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SCALE_PER_STACK = SynchedEntityData.m_135353_(NecromancyGolemEntity.class, EntityDataSerializers.f_135029_);
    private static final String TAG_STACKS = "Stacks";
    private static final String TAG_EXPIRES_AT = "ExpiresAt";
    private static final String TAG_DAMAGE_PERCENT = "DamagePercent";
    private static final String TAG_AOE_RADIUS = "AoeRadius";
    private static final String TAG_AOE_MULTIPLIER = "AoeMultiplier";
    private static final String TAG_BASE_SPEED = "BaseSpeed";
    private static final String TAG_OWNER_SPEED_MULTIPLIER = "OwnerSpeedMultiplier";
    private static final String TAG_BASE_SCALE = "BaseScale";
    private static final String TAG_SCALE_PER_STACK = "ScalePerStack";
    /**
     * Plain field, not synced: it stays null until initialize or load sets it, and while null
     * getOwnerPlayer returns null, so the server tick discards the golem.
     */
    private UUID ownerId;

    public NecromancyGolemEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.m_21530_();
        // Added at construction, so the tag is present before any spawn or load step runs.
        this.m_20049_("no_champion");
        this.f_19850_ = false;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The f_22276_ value here is replaced in initialize by the owner-derived figure, and
        // f_22279_ (0.32) is recomputed every server tick by updateMovementSpeed.
        return Monster.m_33035_().m_22268_(Attributes.f_22277_, (double)40.0F).m_22268_(Attributes.f_22279_, 0.32).m_22268_(Attributes.f_22281_, (double)1.0F).m_22268_(Attributes.f_22282_, (double)0.0F).m_22268_(Attributes.f_22276_, (double)100.0F).m_22268_(Attributes.f_22284_, (double)0.0F).m_22268_(Attributes.f_22287_, (double)0.0F);
    }

    protected PathNavigation m_6037_(Level level) {
        // Swapped in so mob barrier blocks count as walkable when the golem paths.
        return new NecromancyPathNavigation(this, level);
    }

    /**
     * Must run once on the server after construction. Expiry is absolute game time plus lifetime,
     * e.g. time 1000 with a 600-tick lifetime expires at 1600.
     */
    public void initialize(ServerPlayer owner, NecromancyAbility ability, int stacks) {
        this.ownerId = owner.m_142081_();
        this.f_19804_.m_135381_(STACKS, stacks);
        this.f_19804_.m_135381_(EXPIRES_AT, (int)(this.f_19853_.m_46467_() + ability.getSummonLifetimeTicks()));
        this.f_19804_.m_135381_(DAMAGE_PERCENT, ability.getPercentAbilityPowerDealt());
        this.f_19804_.m_135381_(AOE_RADIUS, ability.getAoeRadius());
        this.f_19804_.m_135381_(AOE_MULTIPLIER, ability.getAoeDamageMultiplier());
        this.f_19804_.m_135381_(BASE_SPEED, ability.getMinionMovementSpeed());
        this.f_19804_.m_135381_(OWNER_SPEED_MULTIPLIER, ability.getOwnerMovementSpeedMultiplier());
        this.f_19804_.m_135381_(BASE_SCALE, ability.getMinionScale());
        this.f_19804_.m_135381_(SCALE_PER_STACK, ability.getGolemScalePerStack());
        // The owner's max health times the ability multiplier, never below 20: owner 20 × 0.5 = 10
        // becomes 20, owner 40 × 0.75 = 30 stays 30.
        double ownerMax = Math.max((double)20.0F, (double)(owner.m_21233_() * ability.getMinionHealthMultiplier()));
        this.m_21051_(Attributes.f_22276_).m_22100_(ownerMax);
        // Filled only after the new maximum is set, so the golem starts at the owner-based cap
        // rather than the attribute default.
        this.m_21153_(this.m_21233_());
        this.applyStackScale();
    }

    /**
     * A new stack restarts the lifetime from the current time rather than adding to the old
     * expiry, then rescales and refills health; max health itself is not changed here.
     */
    public void addStack(NecromancyAbility ability) {
        this.f_19804_.m_135381_(STACKS, this.f_19804_.m_135370_(STACKS) + 1);
        this.f_19804_.m_135381_(EXPIRES_AT, (int)(this.f_19853_.m_46467_() + ability.getSummonLifetimeTicks()));
        this.applyStackScale();
        this.m_21153_(this.m_21233_());
    }

    public int getStacks() {
        return this.f_19804_.m_135370_(STACKS);
    }

    @Nullable
    public UUID getOwnerId() {
        return this.ownerId;
    }

    @Nullable
    public ServerPlayer getOwnerPlayer() {
        // Looked up among online players on every call; returns null on the client, with no owner
        // id, or when that player is not online.
        return this.ownerId != null && !this.f_19853_.f_46443_ ? this.f_19853_.m_142572_().m_6846_().m_11259_(this.ownerId) : null;
    }

    /**
     * Defaults that hold until initialize or load overwrite them; a golem never initialized has no
     * owner and is discarded on its first server tick.
     */
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(STACKS, 1);
        this.f_19804_.m_135372_(EXPIRES_AT, 0);
        this.f_19804_.m_135372_(DAMAGE_PERCENT, 0.3F);
        this.f_19804_.m_135372_(AOE_RADIUS, 1.75F);
        this.f_19804_.m_135372_(AOE_MULTIPLIER, 0.5F);
        this.f_19804_.m_135372_(BASE_SPEED, 0.32F);
        this.f_19804_.m_135372_(OWNER_SPEED_MULTIPLIER, 1.0F);
        this.f_19804_.m_135372_(BASE_SCALE, 0.5F);
        this.f_19804_.m_135372_(SCALE_PER_STACK, 0.1F);
    }

    /**
     * Does not call the Zombie version and adds no target goals, so targets come only from
     * selectTarget in the tick, and MeleeAttackGoal then chases and hits whatever was set.
     */
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, (double)1.0F));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    /**
     * The empty bodies and constant false returns from here to m_6087_ turn off whatever the
     * inherited versions would do for these hooks.
     */
    public void m_7334_(Entity entity) {
    }

    protected void m_6138_() {
    }

    public void m_5997_(double x, double y, double z) {
    }

    protected void m_7324_(Entity entity) {
    }

    public boolean m_7337_(Entity entity) {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean isTotemIgnored() {
        return true;
    }

    public ModifierPredicate getImmunity() {
        return ModifierPredicate.TRUE;
    }

    /**
     * Ignores the new predicate, so getImmunity keeps answering ModifierPredicate.TRUE.
     */
    public void setImmunity(ModifierPredicate predicate) {
    }

    /**
     * Returns false for every effect instance; clearUnexpectedEffects in the tick removes any
     * effect that still ends up on the golem.
     */
    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    /**
     * Returns false without hitting when the entity is not living or the owner is offline, because
     * damage is computed from the owner. Damage is linear in stacks: the owner's ability damage at
     * DAMAGE_PERCENT times stacks, so a base of 10 with 3 stacks deals 30.
     */
    public boolean m_7327_(Entity entity) {
        if (!(entity instanceof LivingEntity target)) {
            return false;
        } else {
            ServerPlayer owner = this.getOwnerPlayer();
            if (owner == null) {
                return false;
            } else {
                float damage = NecromancyAbility.getOwnerAbilityDamage(owner, this.f_19804_.m_135370_(DAMAGE_PERCENT)) * (float)this.getStacks();
                // Splash radius grows by the owner's best GOLEM_STACKS etching value: radius 1.75
                // with a value of 0.5 becomes 1.75 × 1.5 = 2.625.
                NecromancyAbility.damageTarget(owner, target, damage, this.f_19804_.m_135370_(AOE_RADIUS) * this.getColossusSplashMultiplier(owner), this.f_19804_.m_135370_(AOE_MULTIPLIER));
                this.m_6674_(InteractionHand.MAIN_HAND);
                return true;
            }
        }
    }

    private float getColossusSplashMultiplier(ServerPlayer owner) {
        // With no such etching the optional is empty and the multiplier is exactly 1.
        return 1.0F + EtchingHelper.getBestEtchingValue(owner, EtchingGearAttributes.GOLEM_STACKS).orElse(0.0F);
    }

    public void m_8107_() {
        super.m_8107_();
        // Client copies only run the inherited logic; owner lookup, upkeep and removal happen on
        // the server.
        if (!this.f_19853_.f_46443_) {
            ServerPlayer owner = this.getOwnerPlayer();
            // Expiry is inclusive: the golem survives the tick where game time equals EXPIRES_AT
            // and is removed on the next one.
            if (owner != null && owner.m_6084_() && owner.f_19853_ == this.f_19853_ && this.f_19853_.m_46467_() <= (long)this.f_19804_.m_135370_(EXPIRES_AT)) {
                this.updateMovementSpeed(owner);
                this.clearUnexpectedEffects();
                this.leashTo(owner);
                this.selectTarget(owner);
                // Every 20 ticks the owner's NECROMANCY_SUMMONS effect is removed and re-added for
                // 80 ticks, so it stays up while the golem lives and lapses within 80 ticks after.
                // Removing first lets the amplifier follow the current count, which is stacks
                // minus one: 3 stacks give amplifier 2.
                if (this.f_19797_ % 20 == 0) {
                    owner.m_21195_(ModEffects.NECROMANCY_SUMMONS);
                    owner.m_7292_(new MobEffectInstance(ModEffects.NECROMANCY_SUMMONS, 80, this.getStacks() - 1, false, false, true));
                }
            } else {
                this.m_146870_();
            }
        }
    }

    private void updateMovementSpeed(ServerPlayer owner) {
        // Only owner speed above 0.1 counts: owner 0.13, base 0.32 and multiplier 1.0 give 0.32 +
        // 0.03 = 0.35, and any result is capped at 0.55.
        double ownerBonus = Math.max((double)0.0F, owner.m_21133_(Attributes.f_22279_) - 0.1);
        double speed = (double)this.f_19804_.m_135370_(BASE_SPEED) + ownerBonus * (double)this.f_19804_.m_135370_(OWNER_SPEED_MULTIPLIER);
        this.m_21051_(Attributes.f_22279_).m_22100_(Math.min(0.55, speed));
    }

    private void clearUnexpectedEffects() {
        // Clears every effect whenever any are present.
        if (!this.m_21220_().isEmpty()) {
            this.m_21219_();
        }

    }

    private void leashTo(ServerPlayer owner) {
        // Distances are squared: 576 is 24 blocks, 144 is 12 and 49 is 7.
        double dist = this.m_20280_(owner);
        if (dist > (double)576.0F) {
            // Beyond 24 blocks the golem is placed 5 to 8 units from the owner, and its path is
            // stopped only if that placement succeeded.
            if (NecromancyAbility.placeNearOwner(this, owner, (double)5.0F, (double)8.0F)) {
                this.m_21573_().m_26573_();
            }
        } else if (this.m_5448_() == null && dist > (double)144.0F) {
            this.m_21573_().m_5624_(owner, 1.15);
        } else if (this.m_5448_() == null && dist < (double)49.0F) {
            this.m_21573_().m_26573_();
        }

    }

    private void selectTarget(ServerPlayer owner) {
        LivingEntity current = this.m_5448_();
        // A GOLEM command target within 40 blocks (1600 squared) is kept as is and nothing below
        // runs.
        if (current == null || !NecromancySummonHelper.isCommandTarget(owner, current, NecromancyAbility.MinionKind.GOLEM) || !(this.m_20280_(current) < (double)1600.0F)) {
            // The command search runs when there is no valid target and also every fifth tick, so
            // a new command can replace an ordinary target.
            if (current == null || !NecromancyAbility.isValidTarget(owner, current) || this.f_19797_ % 5 == 0) {
                Optional<LivingEntity> commandTarget = NecromancySummonHelper.findCommandTarget(owner, this, NecromancyAbility.MinionKind.GOLEM, (double)36.0F);
                if (commandTarget.isPresent()) {
                    this.m_6710_(commandTarget.get());
                    return;
                }
            }

            // Falls back to the nearest valid entity within 18 blocks of the bounding box when the
            // current target is missing, invalid or beyond 30 blocks (900 squared); if none is
            // found the current target is left unchanged.
            if (current == null || !NecromancyAbility.isValidTarget(owner, current) || !(this.m_20280_(current) < (double)900.0F)) {
                List<LivingEntity> entities = this.f_19853_.m_6443_(LivingEntity.class, this.m_142469_().m_82400_((double)18.0F), (candidate) -> NecromancyAbility.isValidTarget(owner, candidate));
                LivingEntity nearest = null;
                double nearestDistance = Double.MAX_VALUE;

                for(LivingEntity entity : entities) {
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
        }
    }

    private void applyStackScale() {
        // With the defaults this is 0.5 + 0.1 × stacks: 1 stack gives 0.6, 4 stacks give 0.9.
        float scale = this.f_19804_.m_135370_(BASE_SCALE) + this.f_19804_.m_135370_(SCALE_PER_STACK) * (float)this.getStacks();
        NecromancyScaleHelper.applyScale(this, scale);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        // Hits that IPlayerAttackIgnore marks as ignored are refused before the Zombie damage
        // handling; m_6673_ below reports the same sources as ones it is immune to, so both checks
        // agree.
        return IPlayerAttackIgnore.isIgnoredByPlayerAttack(source, this) ? false : super.m_6469_(source, amount);
    }

    public boolean m_6673_(DamageSource source) {
        return IPlayerAttackIgnore.isIgnoredByPlayerAttack(source, this) || super.m_6673_(source);
    }

    public boolean isPlayerAttackIgnored() {
        return true;
    }

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // Returns the incoming data without calling the Zombie version, so none of its spawn-time
        // setup runs.
        return data;
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Owner is written only when set, so a tag without it loads back with a null owner.
        if (this.ownerId != null) {
            tag.m_128362_("Owner", this.ownerId);
        }

        tag.m_128405_("Stacks", this.f_19804_.m_135370_(STACKS));
        tag.m_128405_("ExpiresAt", this.f_19804_.m_135370_(EXPIRES_AT));
        tag.m_128350_("DamagePercent", this.f_19804_.m_135370_(DAMAGE_PERCENT));
        tag.m_128350_("AoeRadius", this.f_19804_.m_135370_(AOE_RADIUS));
        tag.m_128350_("AoeMultiplier", this.f_19804_.m_135370_(AOE_MULTIPLIER));
        tag.m_128350_("BaseSpeed", this.f_19804_.m_135370_(BASE_SPEED));
        tag.m_128350_("OwnerSpeedMultiplier", this.f_19804_.m_135370_(OWNER_SPEED_MULTIPLIER));
        tag.m_128350_("BaseScale", this.f_19804_.m_135370_(BASE_SCALE));
        tag.m_128350_("ScalePerStack", this.f_19804_.m_135370_(SCALE_PER_STACK));
    }

    public void m_7378_(CompoundTag tag) {
        // Each key is read only if present, so a partial tag keeps the m_8097_ defaults for the
        // missing ones.
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            this.ownerId = tag.m_128342_("Owner");
        }

        if (tag.m_128441_("Stacks")) {
            this.f_19804_.m_135381_(STACKS, tag.m_128451_("Stacks"));
        }

        if (tag.m_128441_("ExpiresAt")) {
            this.f_19804_.m_135381_(EXPIRES_AT, tag.m_128451_("ExpiresAt"));
        }

        if (tag.m_128441_("DamagePercent")) {
            this.f_19804_.m_135381_(DAMAGE_PERCENT, tag.m_128457_("DamagePercent"));
        }

        if (tag.m_128441_("AoeRadius")) {
            this.f_19804_.m_135381_(AOE_RADIUS, tag.m_128457_("AoeRadius"));
        }

        if (tag.m_128441_("AoeMultiplier")) {
            this.f_19804_.m_135381_(AOE_MULTIPLIER, tag.m_128457_("AoeMultiplier"));
        }

        if (tag.m_128441_("BaseSpeed")) {
            this.f_19804_.m_135381_(BASE_SPEED, tag.m_128457_("BaseSpeed"));
        }

        if (tag.m_128441_("OwnerSpeedMultiplier")) {
            this.f_19804_.m_135381_(OWNER_SPEED_MULTIPLIER, tag.m_128457_("OwnerSpeedMultiplier"));
        }

        if (tag.m_128441_("BaseScale")) {
            this.f_19804_.m_135381_(BASE_SCALE, tag.m_128457_("BaseScale"));
        }

        if (tag.m_128441_("ScalePerStack")) {
            this.f_19804_.m_135381_(SCALE_PER_STACK, tag.m_128457_("ScalePerStack"));
        }

        // These tags hold no scale value, so scale is recomputed from the loaded base, per-stack
        // and stack values.
        this.applyStackScale();
    }
}

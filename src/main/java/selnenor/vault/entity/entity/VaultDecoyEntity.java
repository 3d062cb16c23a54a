/*
 * A stationary mob wearing a player skin that draws nearby monsters away from players for a
 * limited number of ticks, then optionally deals burst damage on its owner's behalf and vanishes.
 * Server-side instances join a shared live set when added to the world and leave it when removed.
 * A static targeting override checks that set so a monster inside a decoy's attract radius and
 * line of sight ignores players. Each server tick counts down the synced despawn ticks and re-aims
 * every eligible monster in range at the decoy. Hits only record a reaction, play a sound and turn
 * the attacker toward the decoy, and the owner, profile, remaining ticks and radius are synced and
 * saved.
 */
package selnenor.vault.entity.entity;

import com.mojang.authlib.GameProfile;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.ILandmineIgnore;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.IPlayerSkinHolder;
import selnenor.vault.entity.ITotemIgnore;
import selnenor.vault.entity.Targeting;
import selnenor.vault.entity.dummy.DummyHitReaction;
import selnenor.vault.entity.dummy.TrainingDummyMotion;
import selnenor.vault.entity.entity.necromancy.NecromancyGolemEntity;
import selnenor.vault.entity.entity.necromancy.NecromancySkeletonEntity;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.damage.AreaBurstDamage;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class VaultDecoyEntity extends PathfinderMob
        implements IPlayerSkinHolder, ITotemIgnore, ILandmineIgnore, IModifierImmunity, IPlayerAttackIgnore {

    /**
     * Synced so clients can render the owner's skin and read the remaining time and radius.
     */
    private static final EntityDataAccessor<Optional<GameProfile>> GAME_PROFILE = SynchedEntityData.<Optional<GameProfile>>m_135353_(
            VaultDecoyEntity.class, IPlayerSkinHolder.OPTIONAL_GAME_PROFILE_SERIALIZER);

    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.<Optional<UUID>>m_135353_(
            VaultDecoyEntity.class, EntityDataSerializers.f_135041_);

    private static final EntityDataAccessor<Integer> DESPAWN_TICKS = SynchedEntityData.<Integer>m_135353_(
            VaultDecoyEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Float> ATTRACT_RADIUS = SynchedEntityData.<Float>m_135353_(
            VaultDecoyEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Hit-reaction data is defined once for this class and registered into the synced entity data
     * alongside the other accessors.
     */
    private static final DummyHitReaction.SyncedHitData HIT_DATA = DummyHitReaction.defineSyncedData(VaultDecoyEntity.class);

    /**
     * The game profile is saved under the owner-profile key, while the owner UUID is saved
     * separately and may be present without a profile.
     */
    private static final String OWNER_PROFILE_TAG = "ownerProfile";
    private static final String OWNER_UUID_TAG = "ownerUuid";
    private static final String DESPAWN_TICKS_TAG = "despawnTicks";
    private static final String ATTRACT_RADIUS_TAG = "attractRadius";

    /**
     * Coarse box half-size used only to prefilter decoys; the exact check is the attract radius in
     * isAttracting.
     */
    private static final double TARGET_OVERRIDE_SEARCH_RADIUS = 64.0D;
    private static final int DESPAWN_PUFF_PIXELS = 26;
    private static final float DESPAWN_PUFF_RADIUS = 0.9f;
    private static final float VOLATILE_DECOY_BURST_RADIUS = 4.0f;
    /**
     * Shared by all instances and only ever holds server-side decoys, so the static override never
     * matches client copies; removal is also called on the client, where it simply finds nothing.
     */
    private static final Set<VaultDecoyEntity> LIVE_SERVER_DECOYS = ConcurrentHashMap.newKeySet();

    static {
        // Registered once, when the class is initialised, so the override is active only after
        // this class has loaded.
        Targeting.addIgnoredTargetOverride(VaultDecoyEntity::shouldIgnorePlayerTarget);
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();

        // Client-side copies are excluded so the target override only sees decoys that actually
        // pull aggro.
        if (!this.f_19853_.f_46443_) {
            LIVE_SERVER_DECOYS.add(this);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        LIVE_SERVER_DECOYS.remove(this);
    }

    private final DummyHitReaction hitReaction = new DummyHitReaction(this, HIT_DATA);
    @Nullable
    private ResourceLocation skinLocation;
    private boolean updatingSkin;
    private boolean slimSkin;

    // region Core entity setup and synced state

    public VaultDecoyEntity(EntityType<? extends VaultDecoyEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19850_ = false;
        this.m_20331_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100_000.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22287_, 0.0);
    }

    @Override
    protected void m_8099_() {
        // Decoys have no AI goals.
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(GAME_PROFILE, Optional.empty());
        this.f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        // Defaults of 200 ticks and radius 10 match the load fallbacks and the projectile's
        // defaults.
        this.f_19804_.m_135372_(DESPAWN_TICKS, 200);
        this.f_19804_.m_135372_(ATTRACT_RADIUS, 10.0f);
        HIT_DATA.define(this.f_19804_);
    }

    public void setOwnerUuid(UUID ownerUuid) {
        this.f_19804_.m_135381_(OWNER_UUID, Optional.ofNullable(ownerUuid));
    }

    public Optional<UUID> getOwnerUuid() {
        return this.f_19804_.m_135370_(OWNER_UUID);
    }

    public void setDespawnTicks(int despawnTicks) {
        // The duration is clamped to at least 1, so setting 0 stores 1; the next server tick then
        // decrements it to 0 and expires the decoy on that tick.
        this.f_19804_.m_135381_(DESPAWN_TICKS, Math.max(1, despawnTicks));
    }

    public int getDespawnTicks() {
        return this.f_19804_.m_135370_(DESPAWN_TICKS);
    }

    public void setAttractRadius(float attractRadius) {
        // Negative radii become 0, which leaves the search box unexpanded, and isAttracting then
        // needs a distance of exactly 0.
        this.f_19804_.m_135381_(ATTRACT_RADIUS, Math.max(0.0f, attractRadius));
    }

    public float getAttractRadius() {
        return this.f_19804_.m_135370_(ATTRACT_RADIUS);
    }

    public TrainingDummyMotion getHitMotion() {
        return this.hitReaction.getMotion();
    }

    // endregion

    // region Despawn, enemy attraction, and expiry effects

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.hitReaction.tick();

        if (this.f_19853_.f_46443_) {
            return;
        }

        // The countdown runs only on the server and is written back to synced data so clients see
        // it. A default of 200 expires on the 200th server tick.
        int remainingTicks = this.getDespawnTicks() - 1;
        this.f_19804_.m_135381_(DESPAWN_TICKS, remainingTicks);

        if (remainingTicks <= 0) {
            // Burst and particles run before discarding, while the decoy still has its level and
            // position.
            this.burstIfVolatile();
            this.spawnDespawnParticles();
            this.m_146870_();
            return;
        }

        // Skipped on the expiry tick, so no mob is re-aimed at a decoy that is being removed.
        this.pullAggro();
    }

    private void pullAggro() {
        // The box is a cube, so its corners reach past the radius. With radius 10, a mob at offset
        // (8, 0, 8), about 11.3 blocks away, is pulled here even though isAttracting rejects it.
        AABB searchBox = this.m_142469_().m_82400_((double) this.getAttractRadius());
        for (Mob mob : this.f_19853_.m_6443_(Mob.class, searchBox, this::canAttract)) {
            if (!this.m_142582_(mob)) {
                continue;
            }

            // The decoy is set as both attacker and target and written into one brain memory, and
            // four other memories are cleared. Goal-driven and brain-driven monsters both switch
            // to it, and the look control also faces it.
            mob.m_6703_(this);
            mob.m_6710_(this);
            mob.m_6274_().m_21879_(MemoryModuleType.f_26372_, this);
            mob.m_6274_().m_21936_(MemoryModuleType.f_148206_);
            mob.m_6274_().m_21936_(MemoryModuleType.f_26334_);
            mob.m_6274_().m_21936_(MemoryModuleType.f_26335_);
            mob.m_6274_().m_21936_(MemoryModuleType.f_26326_);
            mob.m_21563_().m_148051_(this);
        }
    }

    /**
     * Fires only when the owner resolves to a ServerPlayer and holds a decoy-burst etching value.
     * Damage is ability power times that share, so power 40 with a share of 0.5 deals 20.
     */
    private void burstIfVolatile() {
        this.getOwnerPlayer().ifPresent(owner ->
                EtchingHelper.getBestEtchingValue(owner, EtchingGearAttributes.DECOY_BURST).ifPresent(shareOfAbilityPower ->
                        this.burst(owner, AbilityPowerHelper.getAbilityPower(owner) * shareOfAbilityPower)
                )
        );
    }

    private Optional<ServerPlayer> getOwnerPlayer() {
        // Looks up the owner by UUID in the decoy's own level; the result is empty when no player
        // is found or when it is not a ServerPlayer.
        return this.getOwnerUuid()
                .map(((EntityGetter) this.f_19853_)::m_46003_)
                .filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast);
    }

    private void burst(ServerPlayer owner, float damage) {
        // Damages mobs within 4 blocks of the decoy's position on the owner's behalf, then plays
        // one particle and a sound.
        AreaBurstDamage.damageMobsAround(owner, this.f_19853_, this.m_20182_(), VOLATILE_DECOY_BURST_RADIUS, damage);

        if (this.f_19853_ instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + 0.5D, this.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        this.f_19853_.m_5594_(null, this.m_142538_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.6F, 1.2F);
    }

    /**
     * Returning true tells the targeting code that this attacker should drop a player target.
     * Non-mob attackers, non-player targets and an empty live set exit early.
     */
    private static boolean shouldIgnorePlayerTarget(LivingEntity attacker, Entity target) {
        if (!(attacker instanceof Mob mob) || !(target instanceof Player) || LIVE_SERVER_DECOYS.isEmpty()) {
            return false;
        }

        AABB searchBox = mob.m_142469_().m_82400_(TARGET_OVERRIDE_SEARCH_RADIUS);
        for (VaultDecoyEntity decoy : LIVE_SERVER_DECOYS) {
            // The level is compared by reference, then the 64-block box prefilters before the
            // exact attraction test.
            if (decoy.f_19853_ == mob.f_19853_
                    && decoy.m_142469_().m_82381_(searchBox)
                    && decoy.isAttracting(mob)) {
                return true;
            }
        }

        return false;
    }

    private boolean isAttracting(Mob mob) {
        double radius = (double) this.getAttractRadius();
        // A spherical test on squared distance: radius 10 admits squared distances up to 100, and
        // the decoy must also be alive, the mob eligible and in sight.
        return this.m_6084_()
                && this.canAttract(mob)
                && this.m_20280_(mob) <= radius * radius
                && this.m_142582_(mob);
    }

    /**
     * Only living monster-category mobs other than this decoy qualify, and bosses are excluded.
     */
    private boolean canAttract(Mob mob) {
        return mob.m_6084_()
                && mob != this
                && mob.m_6095_().m_20674_() == MobCategory.MONSTER
                && !EntityHelper.isAnyBoss(mob)
                // Do not let decoys redirect each other.
                && !(mob instanceof VaultDecoyEntity)
                // Necromancy summons are never redirected.
                && !(mob instanceof NecromancySkeletonEntity)
                && !(mob instanceof NecromancyGolemEntity);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Attacks the decoy marks as player-ignored report false, so they count as not landing.
        if (IPlayerAttackIgnore.isIgnoredByPlayerAttack(source, this)) {
            return false;
        }

        if (!this.f_19853_.f_46443_) {
            // Whatever mob caused the damage is retargeted onto the decoy, which keeps retaliating
            // monsters locked on.
            if (source.m_7639_() instanceof Mob attackingMob) {
                attackingMob.m_6710_(this);
            }

            if (source.m_7639_() != null) {
                this.hitReaction.record(source.m_7639_(), source, amount);
            }

            this.f_19853_.m_5594_(
                    null,
                    this.m_142538_(),
                    SoundEvents.f_11718_,
                    SoundSource.HOSTILE,
                    0.65F,
                    0.8F + this.f_19796_.nextFloat() * 0.4F
            );
        }

        return true;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Mirrors the ignored-attack check in the damage handler, so those sources also count as
        // invulnerable.
        return IPlayerAttackIgnore.isIgnoredByPlayerAttack(source, this) || super.m_6673_(source);
    }

    private void spawnDespawnParticles() {
        if (this.f_19853_ instanceof ServerLevel level) {
            GreedPixelBurstMessage.sendDustPuff(level, this.m_20182_(), DESPAWN_PUFF_PIXELS, DESPAWN_PUFF_RADIUS);
        }
    }

    // endregion

    // region Entity disabling and movement overrides

    public boolean m_142066_() {
        return true;
    }

    /**
     * Both effect overloads reject every effect instance.
     */
    public boolean m_7301_(MobEffectInstance effectInstance) {
        return false;
    }

    @Override
    public boolean m_147207_(MobEffectInstance effectInstance, @Nullable Entity source) {
        return false;
    }
    @Override
    public boolean m_5825_() {
        return true;
    }

    @Override
    public void m_7311_(int ticks) {}

    @Override
    public boolean m_6094_() {
        return false;
    }

    public void m_7334_(Entity entity) {}

    @Override
    public void m_5997_(double xForce, double yForce, double zForce) {

    }

    // Disable standard entity knockback so decoys remain stationary.
    @Override
    public void m_147240_(double strength, double x, double z) {

    }

    public void m_7023_(Vec3 travelVector) {
        return;
    }

    // Death drops and experience are disabled.
    protected void m_7472_(DamageSource damageSource, int looting, boolean recentlyHit) {}

    protected int m_6552_(Player player) {
        return 0;
    }

    public boolean m_21532_() {
        return false;
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    // endregion

    // region Player skin holder

    @Override
    public Optional<GameProfile> getGameProfile() {
        return this.f_19804_.m_135370_(GAME_PROFILE);
    }

    @Override
    public void setGameProfile(@Nullable GameProfile gameProfile) {
        this.f_19804_.m_135381_(GAME_PROFILE, Optional.ofNullable(gameProfile));
    }

    @Override
    public Optional<ResourceLocation> getSkinLocation() {
        // The skin location and the slim and updating flags are plain local fields, not synced or
        // saved, unlike the profile.
        return Optional.ofNullable(this.skinLocation);
    }

    @Override
    public boolean isUpdatingSkin() {
        return this.updatingSkin;
    }

    @Override
    public void setSkinLocation(ResourceLocation skinLocation) {
        this.skinLocation = skinLocation;
    }

    @Override
    public void startUpdatingSkin() {
        this.updatingSkin = true;
    }

    @Override
    public void stopUpdatingSkin() {
        this.updatingSkin = false;
    }

    @Override
    public boolean hasSlimSkin() {
        return this.slimSkin;
    }

    @Override
    public void setSlimSkin(boolean slimSkin) {
        this.slimSkin = slimSkin;
    }

    // endregion

    // region Vault-specific marker interfaces

    @Override
    public boolean isTotemIgnored() {
        return true;
    }

    @Override
    public boolean isLandmineIgnored() {
        return true;
    }

    @Override
    public ModifierPredicate getImmunity() {
        // The always-true predicate makes the decoy immune to every modifier; the setter below
        // ignores its argument to keep it that way.
        return ModifierPredicate.TRUE;
    }

    @Override
    public void setImmunity(ModifierPredicate predicate) {
        // Immunity is fixed; decoys are immune to all modifiers.
    }

    @Override
    public boolean isPlayerAttackIgnored() {
        return true;
    }

    // endregion

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);

        // The profile is written as a nested compound, which the loader checks for by tag type 10.
        this.getGameProfile().ifPresent(profile -> tag.m_128365_(OWNER_PROFILE_TAG, NbtUtils.m_129230_(new CompoundTag(), profile)));
        this.getOwnerUuid().ifPresent(uuid -> tag.m_128362_(OWNER_UUID_TAG, uuid));
        tag.m_128405_(DESPAWN_TICKS_TAG, this.getDespawnTicks());
        tag.m_128350_(ATTRACT_RADIUS_TAG, this.getAttractRadius());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);

        // A missing or non-compound profile entry clears the profile to empty.
        this.setGameProfile(tag.m_128425_(OWNER_PROFILE_TAG, 10)
                ? NbtUtils.m_129228_(tag.m_128469_(OWNER_PROFILE_TAG))
                : null);

        // The owner UUID is only assigned when present, so a tag without one keeps whatever owner
        // was already set.
        if (tag.m_128403_(OWNER_UUID_TAG)) {
            this.setOwnerUuid(tag.m_128342_(OWNER_UUID_TAG));
        }

        // Loaded values pass through the same setters, so saved values are clamped again: a stored
        // 0 ticks becomes 1 and a negative radius becomes 0.
        this.setDespawnTicks(tag.m_128441_(DESPAWN_TICKS_TAG)
                ? tag.m_128451_(DESPAWN_TICKS_TAG)
                : 200);
        this.setAttractRadius(tag.m_128441_(ATTRACT_RADIUS_TAG)
                ? tag.m_128457_(ATTRACT_RADIUS_TAG)
                : 10.0f);
    }

}

/*
 * Runs a boss fight entity that counts down a spawn phase on the server, then lazily builds a
 * RoyaleKingFightHost and ticks it every server tick until death or removal ends it. startFight is
 * expected first; it stores the arena centre, reward multiplier and a scaled maximum-health
 * modifier, and the tick loop falls back to the entity's own position if no centre was stored.
 * Fight state the client needs (spawning, enraged, arena centre, stagger share and stagger state)
 * lives in synced entity data written on the server and read by the visual getters and the
 * animation controller. Damage, effects and saving all consult spawnTicks and the host, so their
 * order relative to the tick loop matters.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.config.VaultRoyaleBossConfig;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.fight.BossPlayerScaling;
import selnenor.vault.entity.boss.fight.BossRangedFalloff;
import selnenor.vault.entity.boss.fight.BossStagger;
import selnenor.vault.entity.boss.fight.FightBossEntity;
import selnenor.vault.entity.boss.fight.RangedFalloffBoss;
import selnenor.vault.entity.boss.fight.StaggerableBoss;
import selnenor.vault.entity.boss.royale.RoyaleKingFightHost;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModConfigs;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeMod;

import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;

/** Vault Royale boss with a fight host, stagger handling and ranged damage falloff. */
public class SkeletonGladiatorEntity extends FightBossEntity implements RangedFalloffBoss, StaggerableBoss {

    public static final String WALK_ANIMATION = "walk";

    public static final String SPIN_ANIMATION = "spin";

    private static final UUID FIGHT_HEALTH_MODIFIER_ID = UUID.fromString("6b1f0c52-3d4e-4f7a-9c21-8e5d7a4b2f19");

    /** Added to the step height so the boss can walk up a full block. */
    private static final double EXTRA_STEP_HEIGHT = 0.5D;

    /**
     * Encodings for STAGGER_STATE; showFightState writes them and the two visual getters compare
     * against them.
     */
    private static final byte STAGGER_NONE = 0;
    private static final byte STAGGER_ACTIVE = 1;
    private static final byte STAGGER_LOCKED = 2;

    private static final float DEATH_SOUND_VOLUME = 1.5F;
    private static final float DEATH_SOUND_PITCH = 1.2F;

    private static final AnimationBuilder DEATH_ANIM = new AnimationBuilder()
            .addAnimation("death", ILoopType.EDefaultLoopTypes.HOLD_ON_LAST_FRAME);
    private static final AnimationBuilder SPAWN_ANIM = new AnimationBuilder()
            .addAnimation("spawn", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

    /** True until the spawn ticks run out — drives the spawn animation. */
    private static final EntityDataAccessor<Boolean> IS_SPAWNING = SynchedEntityData.m_135353_(SkeletonGladiatorEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> IS_ENRAGED = SynchedEntityData.m_135353_(SkeletonGladiatorEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<BlockPos>> ARENA_CENTRE = SynchedEntityData.m_135353_(SkeletonGladiatorEntity.class, EntityDataSerializers.f_135039_);
    /** Client-readable mirror of the stagger bar share. */
    private static final EntityDataAccessor<Float> STAGGER_SHARE = SynchedEntityData.m_135353_(SkeletonGladiatorEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> STAGGER_STATE = SynchedEntityData.m_135353_(SkeletonGladiatorEntity.class, EntityDataSerializers.f_135027_);

    /** Ticks left before the fight host starts. */
    private int spawnTicks;
    /**
     * Kept at least 1 by startFight and by loading, so the reward-based health term never goes
     * below its base.
     */
    private int rewardMultiplier = 1;

    /**
     * Null during the spawn countdown, on the client, and after endFight; created on the first
     * server tick after spawnTicks reaches zero.
     */
    @Nullable
    private RoyaleKingFightHost host;

    public SkeletonGladiatorEntity(EntityType<? extends Monster> type, Level world) {
        super(type, world);
    }

    /**
     * Base attribute values before any fight scaling; startFight multiplies the attribute it reads
     * as maxHealth on top of the 500 set here.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500D)
                .m_22268_(Attributes.f_22277_, 40D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22281_, 15D)
                .m_22268_(Attributes.f_22284_, 8D)
                .m_22268_(Attributes.f_22285_, 4D)
                .m_22268_(Attributes.f_22282_, 2D)
                .m_22268_(ModAttributes.CRIT_CHANCE, 0D)
                .m_22268_(ModAttributes.CRIT_MULTIPLIER, 0D)
                .m_22268_(Attributes.f_22278_, 0.8D)
                .m_22268_(ForgeMod.STEP_HEIGHT_ADDITION.get(), EXTRA_STEP_HEIGHT);
    }

    @Override
    protected void m_8097_() {
        // Registers every synced value with its default so the client can read them before
        // startFight runs; IS_SPAWNING starts true so the spawn animation shows from the first
        // frame.
        super.m_8097_();
        this.f_19804_.m_135372_(IS_SPAWNING, true);
        this.f_19804_.m_135372_(IS_ENRAGED, false);
        this.f_19804_.m_135372_(ARENA_CENTRE, Optional.empty());
        this.f_19804_.m_135372_(STAGGER_SHARE, 0F);
        this.f_19804_.m_135372_(STAGGER_STATE, STAGGER_NONE);
    }

    /** Sets the arena centre, reward multiplier and scaled health for the fight. */
    public void startFight(BlockPos arenaCentre, int runRewardMultiplier, int playerCount) {
        // Multiplies three factors: the config base, the player-count scaling (at least one
        // player), and 1 plus a percentage per reward multiplier above 1. With a base of 1, player
        // factor 1.2, 10 percent per level and reward multiplier 3, the result is 1 × 1.2 × (1 +
        // 0.1 × 2) = 1.44.
        VaultRoyaleBossConfig config = ModConfigs.ROYALE_BOSS;
        this.f_19804_.m_135381_(ARENA_CENTRE, Optional.of(arenaCentre));
        this.rewardMultiplier = Math.max(1, runRewardMultiplier);
        this.spawnTicks = config.getSpawnTicks();

        double healthMultiplier = config.getHealthMultiplier()
                * BossPlayerScaling.healthMultiplier(Math.max(1, playerCount),
                config.getHealthPercentPerExtraPlayer())
                * (1D + config.getHealthPercentPerRewardMultiplier() / 100D * (this.rewardMultiplier - 1));
        AttributeInstance maxHealth = this.m_21051_(Attributes.f_22276_);

        if (maxHealth != null) {
            // Removing by the fixed UUID first means a repeated startFight replaces the earlier
            // modifier instead of stacking a second one.
            maxHealth.m_22120_(FIGHT_HEALTH_MODIFIER_ID);
            // MULTIPLY_TOTAL scales by 1 plus the amount, so passing healthMultiplier minus 1
            // yields exactly healthMultiplier times the value; 1.44 gives an amount of 0.44 and
            // turns 500 into 720 if no other modifiers apply.
            maxHealth.m_22125_(new AttributeModifier(
                    FIGHT_HEALTH_MODIFIER_ID,
                    "Royale Boss Fight",
                    healthMultiplier - 1D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
            // Fills health to the new maximum so the boss starts the fight at full scaled health.
            this.m_21153_(this.m_21233_());
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // All fight logic is server-only; the client just reads the synced mirror values.
        if (!(this.f_19853_ instanceof ServerLevel serverLevel)) {
            return;
        }

        // While counting down, the method returns before clearing IS_SPAWNING or creating the
        // host, so no fight logic runs during the spawn phase.
        if (this.spawnTicks > 0) {
            this.spawnTicks--;
            return;
        }
        if (this.f_19804_.m_135370_(IS_SPAWNING)) {
            this.f_19804_.m_135381_(IS_SPAWNING, false);
        }
        // Skips host creation and ticking when m_6084_ reports false, so a dead boss does not
        // restart its fight.
        if (!this.m_6084_()) {
            return;
        }

        if (this.host == null) {
            // Captures the arena and reward multiplier once; later changes to ARENA_CENTRE or
            // rewardMultiplier do not reach an existing host.
            this.host = new RoyaleKingFightHost(serverLevel, this, arena(), this.rewardMultiplier);
        }
        this.host.tick();
    }

    /**
     * Builds the arena from the synced centre, writing the entity's block position into
     * ARENA_CENTRE if none was set so later calls and saving see the same centre.
     */
    private BossArena arena() {
        BlockPos centre = this.f_19804_.m_135370_(ARENA_CENTRE)
                // safety net for a missing startFight call: centre on the entity once
                .orElseGet(() -> {
                    BlockPos here = this.m_142538_();
                    this.f_19804_.m_135381_(ARENA_CENTRE, Optional.of(here));
                    return here;
                });
        return arenaAround(centre);
    }

    /** The arena around the given centre, using the configured radius. */
    public static BossArena arenaAround(BlockPos centre) {
        // The first two coordinates get 0.5 added to reach the middle of the block while the third
        // is used as is; the radius is read from config on every call.
        return new BossArena(
                centre.m_123341_() + 0.5D,
                centre.m_123343_() + 0.5D,
                centre.m_123342_(),
                ModConfigs.ROYALE_BOSS.getArenaRadius());
    }

    /** Stops the fight host, if any, and restores gravity. */
    private void endFight() {
        // Nulling the host after end lets the tick loop, damage checks and stagger calls see that
        // no fight is running.
        if (this.host != null) {
            this.host.end();
            this.host = null;
        }
        this.m_20242_(false);
    }

    // ---------- client-readable mirror state ----------

    public void showFightState(double staggerShare, boolean staggered, boolean locked) {
        this.f_19804_.m_135381_(STAGGER_SHARE, (float) staggerShare);
        this.f_19804_.m_135381_(STAGGER_STATE, staggered ? STAGGER_ACTIVE : locked ? STAGGER_LOCKED : STAGGER_NONE);
    }

    public Optional<BlockPos> getArenaCentre() {
        return this.f_19804_.m_135370_(ARENA_CENTRE);
    }

    public boolean isEnraged() {
        return this.f_19804_.m_135370_(IS_ENRAGED);
    }

    public void setEnraged(boolean enraged) {
        this.f_19804_.m_135381_(IS_ENRAGED, enraged);
    }

    public boolean isSpawningVisual() {
        return this.f_19804_.m_135370_(IS_SPAWNING);
    }

    public boolean isStaggeredVisual() {
        return this.f_19804_.m_135370_(STAGGER_STATE) == STAGGER_ACTIVE;
    }

    public boolean isStaggerLockedVisual() {
        return this.f_19804_.m_135370_(STAGGER_STATE) == STAGGER_LOCKED;
    }

    // ---------- staggerable ----------

    @Override
    public void onStaggerSource(BossStagger.Source source) {
        // Stagger sources that arrive before the host exists are dropped rather than queued.
        if (this.host != null) {
            this.host.getStagger().add(source);
        }
    }

    @Override
    public double getStaggerBarShare() {
        // On the server with a live host this reads the host's value directly; elsewhere,
        // including the client where no host is built, it falls back to the synced mirror.
        return this.host != null
                ? this.host.getStagger().barShare()
                : this.f_19804_.m_135370_(STAGGER_SHARE);
    }

    @Override
    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        // Effects that map to a stagger source never apply; they return false even when no host
        // exists to receive the stagger.
        BossStagger.Source staggerSource = BossStagger.sourceOfEffect(effect.m_19544_());
        if (staggerSource != null) {
            this.onStaggerSource(staggerSource);
            return false; // feeds the stagger instead of applying the effect
        }
        return super.m_147207_(effect, source);
    }

    // ---------- presentation & rules ----------

    @Override
    protected boolean isLoopingAnimation(String animationName) {
        // Only walk and spin count as looping; every other animation name is treated as
        // non-looping by the parent.
        return WALK_ANIMATION.equals(animationName) || SPIN_ANIMATION.equals(animationName);
    }

    @Override
    @Nullable
    public BossRangedFalloff getRangedFalloff() {
        return ModConfigs.ROYALE_BOSS.getRangedFalloff();
    }

    @Override
    public boolean m_7998_(Entity entity, boolean immediately) {
        return false;
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_12423_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12381_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12424_;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // immune during the spawn ticks and while the host is roaring, except for special sources
        if (this.spawnTicks > 0 && !source.m_19390_()) {
            return false;
        }
        // While the host is roaring only sources passing m_19378_ get through; with no host this
        // check never blocks.
        if (this.host != null && this.host.isRoaring() && !source.m_19378_()) {
            return false;
        }

        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Ends the fight before the parent death handling so the host is stopped and gravity
        // restored first.
        this.endFight();
        this.m_6842_(false);
        super.m_6667_(source);
        // The death sound is played by the server level at the boss position with a raised volume
        // and pitch.
        if (this.f_19853_ instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12556_, SoundSource.HOSTILE,
                    DEATH_SOUND_VOLUME, DEATH_SOUND_PITCH);
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // end the fight when the entity leaves the world
        this.endFight();
        this.m_6842_(false);
        super.m_142687_(reason);
    }

    @Override
    public AABB m_6921_() {
        // enlarged box so the large model is not culled too early
        return super.m_6921_().m_82377_(2D, 1D, 2D);
    }

    public int m_8085_() {
        return 30;
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    // ---------- persistence & animation ----------

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // The host itself is not saved; after loading, the next server tick rebuilds it from the
        // saved centre and reward multiplier once spawnTicks is zero.
        compound.m_128405_("FightSpawnTicks", this.spawnTicks);
        compound.m_128379_("Enraged", this.isEnraged());
        compound.m_128405_("RewardMultiplier", this.rewardMultiplier);
        this.getArenaCentre().ifPresent(centre -> compound.m_128365_("ArenaCentre", NbtUtils.m_129224_(centre)));
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // A missing tag reads as 0, so an entity without saved fight data is treated as past its
        // spawn phase.
        this.spawnTicks = compound.m_128451_("FightSpawnTicks");
        this.setEnraged(compound.m_128471_("Enraged"));
        // An absent or zero stored value reads as 0 and is clamped back to 1.
        this.rewardMultiplier = Math.max(1, compound.m_128451_("RewardMultiplier"));
        if (compound.m_128441_("ArenaCentre")) {
            this.f_19804_.m_135381_(ARENA_CENTRE, Optional.of(NbtUtils.m_129239_(compound.m_128469_("ArenaCentre"))));
        }

        // a fight already past its spawn phase must not replay the spawn animation
        if (this.spawnTicks <= 0) {
            this.f_19804_.m_135381_(IS_SPAWNING, false);
        }
    }

    @Override
    public void registerControllers(AnimationData data) {
        // The spawn controller is registered before the parent's controllers.
        data.addAnimationController(new AnimationController<>(this, "SpawnAnimation", 0, this::spawnAnimController));
        super.registerControllers(data);
    }

    private PlayState spawnAnimController(AnimationEvent<SkeletonGladiatorEntity> event) {
        // Spawning is checked before death, so the spawn clip wins if both hold; otherwise death
        // holds its last frame.
        if (this.f_19804_.m_135370_(IS_SPAWNING)) {
            event.getController().setAnimation(SPAWN_ANIM);
            return PlayState.CONTINUE;
        }
        if (this.m_21224_()) {
            event.getController().setAnimation(DEATH_ANIM);
            return PlayState.CONTINUE;
        }
        // Stopping leaves the other controllers registered by the parent to drive animation
        // outside spawn and death.
        return PlayState.STOP;
    }
}

/*
 * Defines an animated, wandering mob that can wave, lie down or sit, and picks a matching
 * animation each frame. The current pose is kept as an enum name in synced entity data and saved
 * to a tag, so both sides and reloads see the same state. Every state change goes through
 * setAnimationState, which flags a reload when the value actually changes. A server-side wave
 * countdown puts the pose back to DEFAULT when it expires, and the animation predicate reads the
 * synced state to choose a clip.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.VaultMod;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class SantaEntity extends PathfinderMob implements IAnimatable {
    /**
     * Holds the state as a name string rather than an ordinal; names are parsed back with
     * AnimationState.fromName, so an unknown name reads as DEFAULT.
     */
    private static final EntityDataAccessor<String> ANIMATION_STATE = SynchedEntityData.m_135353_(SantaEntity.class, EntityDataSerializers.f_135030_);

    private static final AnimationBuilder WAVE_ANIMATION = new AnimationBuilder()
            .addAnimation("wave", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    private static final AnimationBuilder WALK_ANIMATION = new AnimationBuilder()
            .addAnimation("walking", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIMATION = new AnimationBuilder()
            .addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder LAYING_ANIMATION = new AnimationBuilder()
            .addAnimation("laying", ILoopType.EDefaultLoopTypes.LOOP);
    /**
     * Plays "sit" once, then keeps looping "sitting_down" for as long as the state stays SITTING.
     */
    private static final AnimationBuilder SITTING_ANIMATION = new AnimationBuilder()
            .addAnimation("sit", ILoopType.EDefaultLoopTypes.PLAY_ONCE)
            .addAnimation("sitting_down", ILoopType.EDefaultLoopTypes.LOOP);

    private static final int DEFAULT_WAVE_TICKS = 30;

    private final AnimationFactory animationFactory = GeckoLibUtil.createFactory(this);
    /**
     * Last state the predicate acted on. Comparing against it catches changes that arrive through
     * synced data, where setAnimationState never ran on this instance.
     */
    private AnimationState cachedState = AnimationState.DEFAULT;
    /**
     * Set by setAnimationState and cleared by the predicate once it has marked the controller for
     * reload.
     */
    private boolean animationNeedsReload;
    /**
     * Remaining ticks of the current wave. It counts down even if another pose replaces the wave,
     * but then it does not revert that pose.
     */
    private int waveTicks;

    public SantaEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.23D)
                .m_22268_(Attributes.f_22277_, 16.0D);
    }

    @Override
    protected void m_8099_() {
        // Registers four goals with priorities 0 to 3 in the order shown.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the synced key with DEFAULT, so a new entity starts in the idle-or-walk branch
        // of the predicate.
        this.f_19804_.m_135372_(ANIMATION_STATE, AnimationState.DEFAULT.name());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The countdown runs only when f_46443_ is false, so only that side ever reverts the
        // state.
        if (!this.f_19853_.f_46443_ && this.waveTicks > 0) {
            this.waveTicks--;
            // For example, startWave(30) followed by 30 ticks brings this to 0 and returns a
            // still-waving mob to DEFAULT.
            if (this.waveTicks == 0 && this.getAnimationState() == AnimationState.WAVE) {
                this.setAnimationState(AnimationState.DEFAULT);
            }
        }
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor levelAccessor, @NotNull DifficultyInstance difficulty,
                                  @NotNull MobSpawnType reason, @Nullable SpawnGroupData spawnData,
                                  @Nullable CompoundTag dataTag) {
        SpawnGroupData data = super.m_6518_(levelAccessor, difficulty, reason, spawnData, dataTag);
        // Each spawn through this setup call begins with a 30-tick wave.
        this.startWave(DEFAULT_WAVE_TICKS);
        return data;
    }

    public void layDown() {
        this.setAnimationState(AnimationState.LAYING);
    }

    public void sit() {
        this.setAnimationState(AnimationState.SITTING);
    }

    public void waveAt(Player player) {
        if (player != null) {
            Vec3 target = player.m_20182_();
            // Aims the look at the player's position raised by m_20192_. A null player still
            // waves, just without turning.
            this.m_21563_().m_24946_(target.f_82479_, target.f_82480_ + player.m_20192_(), target.f_82481_);
        }

        startWave(DEFAULT_WAVE_TICKS);
    }

    private void startWave(int ticks) {
        // Clamped to at least 1. A 0 here would never pass the tick guard, so the wave would never
        // end on its own.
        this.waveTicks = Math.max(ticks, 1);
        this.setAnimationState(AnimationState.WAVE);
    }

    private AnimationState getAnimationState() {
        return AnimationState.fromName(this.f_19804_.m_135370_(ANIMATION_STATE));
    }

    private void setAnimationState(AnimationState state) {
        // Writing only on change means a repeated call, such as waving while already waving,
        // refreshes no reload flag. A repeat wave resets waveTicks but does not restart the
        // play-once clip.
        if (state != this.getAnimationState()) {
            this.f_19804_.m_135381_(ANIMATION_STATE, state.name());
            this.animationNeedsReload = true;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("AnimationState", this.getAnimationState().name());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing or unrecognised tag value falls back to DEFAULT through fromName.
        AnimationState loadedState = AnimationState.fromName(tag.m_128461_("AnimationState"));
        // Written directly rather than through setAnimationState, so no reload flag is set. The
        // predicate still reloads because the state differs from cachedState.
        this.f_19804_.m_135381_(ANIMATION_STATE, loadedState.name());
        if (loadedState == AnimationState.WAVE) {
            // The remaining wave ticks are not saved, so a reloaded wave always runs a full 30
            // ticks again.
            this.waveTicks = DEFAULT_WAVE_TICKS;
        }
    }

    @Override
    public void registerControllers(AnimationData data) {
        // A transition length of 0 switches clips without blending.
        data.addAnimationController(new AnimationController<>(this, "santa", 0, this::animationPredicate));
    }

    private PlayState animationPredicate(AnimationEvent<SantaEntity> event) {
        AnimationController<SantaEntity> controller = event.getController();
        AnimationState state = this.getAnimationState();

        if (this.animationNeedsReload || state != this.cachedState) {
            controller.markNeedsReload();
            this.cachedState = state;
            this.animationNeedsReload = false;
            VaultMod.LOGGER.debug("Santa animation state changed to {}", state);
        }

        switch (state) {
            case LAYING -> controller.setAnimation(LAYING_ANIMATION);
            case SITTING -> controller.setAnimation(SITTING_ANIMATION);
            case WAVE -> controller.setAnimation(WAVE_ANIMATION);
            default -> {
                // In DEFAULT the mob counts as moving when the m_165925_ value of its m_20184_
                // vector exceeds 1.0E-6, or when m_26572_ on m_21573_ is true.
                boolean isMoving = this.m_20184_().m_165925_() > 1.0E-6D || this.m_21573_().m_26572_();
                if (isMoving) {
                    controller.setAnimation(WALK_ANIMATION);
                } else {
                    controller.setAnimation(IDLE_ANIMATION);
                }
            }
        }

        return PlayState.CONTINUE;
    }

    @Override
    public AnimationFactory getFactory() {
        return this.animationFactory;
    }

    public enum AnimationState {
        DEFAULT,
        WAVE,
        LAYING,
        SITTING;

        public static AnimationState fromName(String name) {
            try {
                // Matching ignores case, so "wave" and "WAVE" both give WAVE. Any name that is not
                // a constant is caught below and becomes DEFAULT.
                return valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return DEFAULT;
            }
        }
    }
}

/*
 * Defines a crab mob whose behaviour hinges on one synced shell flag. The flag starts true, is
 * saved and loaded under "HasShell", and halves incoming damage while it is set. On each tick,
 * once m_21223_() drops to half of m_21233_() or below, the shell breaks: the flag clears,
 * m_21662_() runs and a smash sound plays. The three nested goal classes read the same flag, so a
 * shelled crab may target and melee players, while a crab without its shell can only flee from
 * them. GeckoLib picks walk or idle loops from whether the entity is moving.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.init.ModSounds;

import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.TimeUtil;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.ResetUniversalAngerTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeMod;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class CrabEntity extends Animal implements IAnimatable, NeutralMob {

    /**
     * Synced shell flag. m_8097_ registers it with a default of true, and the damage, tick, save
     * and goal code all read it through hasShell().
     */
    private static final EntityDataAccessor<Boolean> DATA_SHELL = SynchedEntityData.m_135353_(CrabEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * Range built from 20 and 39; m_6825_ draws from it to refill remainingPersistentAngerTime.
     */
    private static final UniformInt PERSISTENT_ANGER_TIME = TimeUtil.m_145020_(20, 39);

    private int remainingPersistentAngerTime;
    @Nullable
    private UUID persistentAngerTarget;

    private final AnimationFactory animationFactory = GeckoLibUtil.createFactory(this);
    private static final AnimationBuilder WALK_ANIMATION = new AnimationBuilder()
            .addAnimation("animation.crab.walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIMATION = new AnimationBuilder()
            .addAnimation("animation.crab.idle", ILoopType.EDefaultLoopTypes.LOOP);

    public CrabEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /**
     * Returning null means no offspring object is ever produced by this entity.
     */
    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel pLevel, AgeableMob pOtherParent) {
        return null;
    }

    /**
     * No item stack is accepted here, whatever it is.
     */
    @Override
    public boolean m_6898_(ItemStack pStack) {
        return false;
    }

    /**
     * The avoid goal (1) and melee goal (2) are gated on opposite values of the shell flag, so at
     * most one of them can start at a time.
     */
    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(1, new CrabAvoidGoal<>(this, Player.class, 8.0f, 2.0d, 2.0d));
        this.f_21345_.m_25352_(2, new CrabMeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(3, new FloatGoal(this));
        this.f_21345_.m_25352_(4, new RandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Scans for players every 10 ticks on average, requires sight but not a reachable path,
        // and filters candidates through this::m_21674_. It starts only while the crab has its
        // shell.
        this.f_21346_.m_25352_(2, new CrabNearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::m_21674_));
        this.f_21346_.m_25352_(3, new ResetUniversalAngerTargetGoal<>(this, false));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AgeableMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0d)
                .m_22268_(Attributes.f_22277_, 20.0d)
                .m_22268_(Attributes.f_22281_, 2.0d)
                .m_22268_(ForgeMod.REACH_DISTANCE.get(), 3.0d)
                .m_22268_(Attributes.f_22279_, 0.25d);
    }

    /**
     * With a shell, the amount is halved before super sees it, so 6.0 becomes 3.0. Without a
     * shell, the full amount passes through.
     */
    @Override
    public boolean m_6469_(DamageSource pSource, float pAmount) {
        return super.m_6469_(pSource, this.hasShell() ? pAmount / 2.0f : pAmount);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The hasShell() guard makes the break happen once, because breakShell clears the flag.
        // For example, with m_21233_() at 20.0, the shell breaks as soon as m_21223_() reaches
        // 10.0 or less.
        if (this.m_21223_() <= this.m_21233_() / 2.0f && this.hasShell()) {
            this.breakShell();
        }
    }

    /**
     * The flag is cleared first, so the shell-gated goals stop on their next check, and later
     * damage is no longer halved.
     */
    private void breakShell() {
        this.setHasShell(false);
        this.m_21662_();
        this.playShellSmashSound();
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    protected float m_6108_() {
        return 0.98F;
    }

    @Override
    public boolean m_142535_(float pFallDistance, float pMultiplier, DamageSource pSource) {
        return false;
    }

    @Override
    public boolean m_6573_(Player pPlayer) {
        return false;
    }

    public void setHasShell(boolean hasShell) {
        this.f_19804_.m_135381_(DATA_SHELL, hasShell);
    }

    public boolean hasShell() {
        return this.f_19804_.m_135370_(DATA_SHELL);
    }

    /**
     * The flag must be registered here before setHasShell or hasShell touch the accessor. Each new
     * crab therefore starts with a shell.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_SHELL, true);
    }

    @Override
    public void m_7380_(CompoundTag pCompound) {
        super.m_7380_(pCompound);
        pCompound.m_128379_("HasShell", this.hasShell());
    }

    /**
     * A tag without a "HasShell" key yields a shelled crab, not whatever state the entity held
     * before loading.
     */
    @Override
    public void m_7378_(CompoundTag pCompound) {
        super.m_7378_(pCompound);
        if (pCompound.m_128441_("HasShell")) {
            this.setHasShell(pCompound.m_128471_("HasShell"));
        }
        else {
            this.setHasShell(true);
        }
    }

    /**
     * This and the next two overrides only delegate to super, unchanged.
     */
    @Override
    protected @Nullable SoundEvent m_7515_() {
        return super.m_7515_();
    }

    @Override
    protected @Nullable SoundEvent m_7975_(DamageSource pDamageSource) {
        return super.m_7975_(pDamageSource);
    }

    @Override
    protected @Nullable SoundEvent m_5592_() {
        return super.m_5592_();
    }

    /**
     * Every step plays the same vanilla sound at volume 0.15 and pitch 1.0, whatever block is
     * underfoot.
     */
    @Override
    protected void m_7355_(BlockPos pPos, BlockState pBlock) {
        this.m_5496_(SoundEvents.f_12435_, 0.15F, 1.0F);
    }

    protected void playShellSmashSound() {
        this.m_5496_(ModSounds.CRAB_SHELL_SMASH, 0.2F, 1.0F);
    }

    /**
     * The two predicates test the same isMoving() with opposite results, so for each event one
     * controller continues and the other stops. "Walking" blends over 5.0 ticks, while "Idle"
     * switches with no transition.
     */
    @Override
    public void registerControllers(AnimationData data) {
        data.addAnimationController(new AnimationController<>(this, "Walking", 5.0F,
                this::walkAnimationController));
        data.addAnimationController(new AnimationController<>(this, "Idle", 0.0f,
                this::idleAnimController));
    }

    private <E extends IAnimatable> PlayState walkAnimationController(final AnimationEvent<E> event) {
        if (event.isMoving()) {
            event.getController().setAnimation(WALK_ANIMATION);
            return PlayState.CONTINUE;
        } else {
            return PlayState.STOP;
        }
    }

    private <E extends IAnimatable> PlayState idleAnimController(final AnimationEvent<E> event) {
        if (!event.isMoving()) {
            event.getController().setAnimation(IDLE_ANIMATION);
            return PlayState.CONTINUE;
        } else {
            return PlayState.STOP;
        }
    }

    @Override
    public AnimationFactory getFactory() {
        return this.animationFactory;
    }

    @Override
    public int m_6784_() {
        return this.remainingPersistentAngerTime;
    }

    @Override
    public void m_7870_(int pRemainingPersistentAngerTime) {
        this.remainingPersistentAngerTime = pRemainingPersistentAngerTime;
    }

    @Nullable
    @Override
    public UUID m_6120_() {
        return this.persistentAngerTarget;
    }

    @Override
    public void m_6925_(@Nullable UUID pTarget) {
        this.persistentAngerTarget = pTarget;
    }

    /**
     * Draws a value from PERSISTENT_ANGER_TIME using f_19796_ and stores it through m_7870_.
     */
    @Override
    public void m_6825_() {
        this.m_7870_(PERSISTENT_ANGER_TIME.m_142270_(this.f_19796_));
    }

    /**
     * Melee goal that can start and continue only while the crab still has its shell.
     */
    static class CrabMeleeAttackGoal extends MeleeAttackGoal {

        private final CrabEntity crab;

        public CrabMeleeAttackGoal(CrabEntity pMob, double pSpeedModifier, boolean pFollowingTargetEvenIfNotSeen) {
            super(pMob, pSpeedModifier, pFollowingTargetEvenIfNotSeen);
            this.crab = pMob;
        }

        @Override
        public boolean m_8036_() {
            return this.crab.hasShell() ? super.m_8036_() : false;
        }

        @Override
        public boolean m_8045_() {
            return this.crab.hasShell() ? super.m_8045_() : false;
        }

        /**
         * If the shell was lost after the start check passed, the goal calls m_21561_(false) and
         * m_8041_ instead of starting the attack.
         */
        @Override
        public void m_8056_() {
            if (!this.crab.hasShell()) {
                this.crab.m_21561_(false);
                this.m_8041_();
            }
            else {
                super.m_8056_();
            }
        }
    }

    /**
     * Flee goal with the opposite gate: it can start only once the shell is gone.
     */
    static class CrabAvoidGoal<T extends LivingEntity> extends AvoidEntityGoal<T> {

        private final CrabEntity crab;

        public CrabAvoidGoal(CrabEntity pMob, Class<T> pEntityClassToAvoid, float pMaxDistance, double pWalkSpeedModifier, double pSprintSpeedModifier) {
            // Uses EntitySelector.f_20408_ as the filter on which players are fled. It flees
            // within 8.0 blocks, with both speed modifiers set to 2.0.
            super(pMob, pEntityClassToAvoid, pMaxDistance, pWalkSpeedModifier, pSprintSpeedModifier, EntitySelector.f_20408_::test);
            this.crab = pMob;
        }

        @Override
        public boolean m_8036_() {
            return this.crab.hasShell() ? false : super.m_8036_();
        }
    }

    /**
     * Targeting goal that only starts while the crab has a shell. Without one, no new player
     * target is chosen, and the crab flees instead.
     */
    static class CrabNearestAttackableTargetGoal<T extends LivingEntity> extends NearestAttackableTargetGoal<T> {

        private final CrabEntity crab;

        public CrabNearestAttackableTargetGoal(CrabEntity pMob, Class<T> pTargetType, int pRandomInterval, boolean pMustSee, boolean pMustReach, @Nullable Predicate<LivingEntity> pTargetPredicate) {
            super(pMob, pTargetType, pRandomInterval, pMustSee, pMustReach, pTargetPredicate);
            this.crab = pMob;
        }

        @Override
        public boolean m_8036_() {
            return this.crab.hasShell() ? super.m_8036_() : false;
        }
    }
}

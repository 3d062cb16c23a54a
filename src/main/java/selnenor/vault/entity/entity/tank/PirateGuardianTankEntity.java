/*
 * Ranged pirate tank that swaps the inherited melee goal for a cannon goal and drives a GeckoLib
 * model. AttackGoal fires a CannonBallEntity at the current target every 25 to 35 ticks. After
 * each shot it calls playAttackAnimation, which sets animationTick to 30 and broadcasts event 4,
 * and the client's m_7822_ mirrors that value. m_8107_ counts animationTick down. The three
 * animation controllers read it: attack plays while it is nonzero, and idle or walk plays only
 * once it reaches zero.
 */
package selnenor.vault.entity.entity.tank;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.entity.entity.CannonBallEntity;
import selnenor.vault.init.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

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

public class PirateGuardianTankEntity extends BaseTankEntity implements IAnimatable {

    /**
     * Attack animation ticks left. Nonzero suppresses the idle and walk controllers.
     */
    private int animationTick;

    public PirateGuardianTankEntity(EntityType<PirateGuardianTankEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void m_8099_() {
        // Same goal set as the base class, except priority 1 is the cannon goal instead of melee.
        this.f_21345_.m_25352_(1, new AttackGoal(this));
        this.f_21345_.m_25352_(2, new MoveTowardsTargetGoal(this, 0.9D, 32.0F));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public int m_8100_() {
        // Fixed 160, overriding whatever the parent class returns.
        return 160;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12000_;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(DamageSource pDamageSource) {
        return SoundEvents.f_12006_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12003_;
    }

    @Override
    public void m_8107_() {
        // super also counts down the inherited attackAnimationTick, so both counters tick here.
        super.m_8107_();
        if (animationTick > 0) {
            animationTick--;
        }
    }

    static class AttackGoal extends Goal {

        protected final PirateGuardianTankEntity mob;
        protected int attackTick;

        public AttackGoal(PirateGuardianTankEntity mob) {
            this.mob = mob;
        }

        @Override
        public void m_8056_() {
            // Each start of the goal waits 25 ticks before the first shot.
            attackTick = 25;
        }

        @Override
        public void m_8037_() {
            // With no target the counter keeps falling below zero, so the first tick after a
            // target appears fires at once.
            --attackTick;

            if (attackTick <= 0) {
                LivingEntity target = mob.m_5448_();
                if (target != null) {
                    double distanceToSqr = mob.m_20280_(target);
                    double vectorX = target.m_20185_() - mob.m_20185_();
                    double vectorY = target.m_20227_(0.5D) - mob.m_20227_(0.5D);
                    double vectorZ = target.m_20189_() - mob.m_20189_();
                    // This value is not passed on: the shot below uses 0 inaccuracy.
                    double inaccuracy = Math.sqrt(Math.sqrt(distanceToSqr)) * 0.1D;
                    CannonBallEntity fireball = new CannonBallEntity(mob.f_19853_, mob);
                    // Keeps the ball's own x and z and lifts it 0.6 above the tank's mid-height.
                    fireball.m_6034_(fireball.m_20185_(), mob.m_20227_(0.5D) + 0.6D, fireball.m_20189_());
                    // Aims along the vector between the two mid-heights at speed 1.6.
                    fireball.m_6686_(vectorX, vectorY, vectorZ, 1.6F, 0.0F);
                    mob.f_19853_.m_7967_(fireball);
                    // The denominator runs from 0.8 up to just under 1.2, so the pitch falls
                    // between about 0.33 and 0.5.
                    mob.f_19853_.m_5594_(null, mob.m_142538_(), ModSounds.CANNON_EXPLOSION, SoundSource.HOSTILE, 1.0F, 0.4F / (mob.f_19853_.f_46441_.nextFloat() * 0.4F + 0.8F));
                    // Picks the next reload delay between 25 and 35 ticks from a fresh
                    // nanosecond-time random.
                    attackTick = IntRoll.ofUniform(25, 35).get(JavaRandom.ofNanoTime());
                    mob.playAttackAnimation();
                }
            }
        }

        @Override
        public boolean m_8036_() {
            // Always true, so this goal can start on any tick.
            return true;
        }
    }

    protected static final AnimationBuilder IDLE_ANIM = new AnimationBuilder().addAnimation("animation.pirate_guardian_tank.idle", ILoopType.EDefaultLoopTypes.LOOP);
    protected static final AnimationBuilder WALKING_ANIM = new AnimationBuilder().addAnimation("animation.pirate_guardian_tank.walk", ILoopType.EDefaultLoopTypes.LOOP);
    protected static final AnimationBuilder ATTACK_ANIM = new AnimationBuilder().addAnimation("animation.pirate_guardian_tank.attack", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);

    @Override
    public void registerControllers(AnimationData data) {
        // All three controllers run at once with no transition time. The tick checks in each
        // predicate keep attack and idle/walk from overlapping.
        data.addAnimationController(new AnimationController(this, "Idle", 0.0F, this::idleAnimController));
        data.addAnimationController(new AnimationController(this, "Walking", 0.0F, this::walkingAnimController));
        data.addAnimationController(new AnimationController(this, "Attack", 0.0F, this::attackAnimController));
    }

    private PlayState idleAnimController(AnimationEvent<PirateGuardianTankEntity> event) {
        if (!event.isMoving() && animationTick == 0) {
            event.getController().setAnimation(IDLE_ANIM);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    private PlayState walkingAnimController(AnimationEvent<PirateGuardianTankEntity> event) {
        if (event.isMoving() && animationTick == 0) {
            event.getController().setAnimation(WALKING_ANIM);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    private PlayState attackAnimController(AnimationEvent<PirateGuardianTankEntity> event) {
        if (animationTick != 0) {
            event.getController().setAnimation(ATTACK_ANIM);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    private void playAttackAnimation() {
        this.animationTick = 30;
        // Byte 4 reaches clients' m_7822_ so their animationTick matches.
        this.f_19853_.m_7605_(this, (byte) 4);
    }

    @Override
    public void m_7822_(byte id) {
        if (id == 4) {
            // Handles byte 4 fully here, so the parent class's handling of 4 (its tick of 10 and
            // swing sound) does not run for this mob. Other ids still reach it.
            this.animationTick = 30;
        } else {
            super.m_7822_(id);
        }
    }

    @Override
    public AnimationFactory getFactory() {
        return factory;
    }
}

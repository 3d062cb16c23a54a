/*
 * Defines a hostile mob animated through GeckoLib, with a walk/idle controller and a separate
 * attack controller gated by a shared isAttacking flag. startGroundSlamAttack sets that flag and
 * the attack type, then restarts the one-shot attack animation on the Attack controller.
 * stopAttacking clears both, after which the Attack controller's predicate returns STOP. Goal
 * registration places AcidPursuerGroundSlamGoal ahead of the plain melee goal in the same
 * selector.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.entity.ai.greed.AcidPursuerGroundSlamGoal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.IAnimationTickable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class AcidPursuerEntity extends Monster implements IAnimatable, IAnimationTickable {

    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);
    /**
     * Written only by startGroundSlamAttack and stopAttacking, and read on each animation tick by
     * the Attack controller's predicate, so it decides whether the attack animation keeps playing.
     */
    private boolean isAttacking = false;
    /**
     * Kept in step with isAttacking: GROUND_SLAM while attacking, NONE otherwise.
     */
    private AttackType currentAttackType = AttackType.NONE;
    
    private static final AnimationBuilder WALK_ANIMATION = new AnimationBuilder()
            .addAnimation("animation.acid_pursuer.walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIMATION = new AnimationBuilder()
            .addAnimation("animation.acid_pursuer.idle", ILoopType.EDefaultLoopTypes.LOOP);
    
    private static final AnimationBuilder TELEPORT_STARTUP = new AnimationBuilder()
            .addAnimation("animation.acid_pursuer.teleportattack.startup", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    public static final AnimationBuilder TELEPORT_ATTACK = new AnimationBuilder()
            .addAnimation("animation.acid_pursuer.teleportattack.attack", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

    public enum AttackType {
        NONE,
        GROUND_SLAM
    }
    
    public AcidPursuerEntity(EntityType<? extends AcidPursuerEntity> entityType, Level level) {
        super((EntityType) entityType, level);
    }

    /**
     * Starts from Monster's base attribute builder and sets four fixed attribute values on top of
     * it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.addBehaviourGoals();
    }

    /**
     * Within each selector a lower priority number is tried first. The ground slam goal at 2
     * therefore wins over MeleeAttackGoal at 3, and HurtByTargetGoal at 1 is preferred over
     * nearest-player targeting at 2.
     */
    protected void addBehaviourGoals() {
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        
        // Add ground slam attack
        this.f_21345_.m_25352_(2, new AcidPursuerGroundSlamGoal(this));
        
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]).m_26044_(new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }
    
    public void startGroundSlamAttack() {
        this.isAttacking = true;
        this.currentAttackType = AttackType.GROUND_SLAM;
        
        // Get the animation controller and start the attack animation
        AnimationData data = factory.getOrCreateAnimationData(m_142049_());
        // The key must match the controller name given in registerControllers. If no controllers
        // are registered for this id yet, the lookup yields null and only the two fields change.
        AnimationController<?> controller = (AnimationController<?>) data.getAnimationControllers().get("Attack");
        
        if (controller != null) {
            // Marking for reload lets the PLAY_ONCE animation start over even when the same
            // builder played on a previous attack.
            controller.markNeedsReload();
            controller.setAnimation(TELEPORT_ATTACK);
        }
    }
    
    public void stopAttacking() {
        this.isAttacking = false;
        this.currentAttackType = AttackType.NONE;
    }
    
    public boolean isAttacking() {
        return this.isAttacking;
    }
    
    public AttackType getCurrentAttackType() {
        return this.currentAttackType;
    }

    public void registerControllers(AnimationData data) {
        // Both controllers use a transition length of 0, so animations switch without blending.
        data.addAnimationController(new AnimationController(this, "Movement", 0, this::movementController));
        // Attack controller; its animation is set in startGroundSlamAttack
        data.addAnimationController(new AnimationController(this, "Attack", 0, event -> this.isAttacking ? PlayState.CONTINUE : PlayState.STOP));
    }

    /**
     * Always returns CONTINUE, so movement animation never stops; event.isMoving() alone picks
     * walk or idle on each tick.
     */
    private <T extends IAnimatable> PlayState movementController(AnimationEvent<AcidPursuerEntity> event) {
        AnimationController<AcidPursuerEntity> controller = event.getController();
        
        if (event.isMoving()) {
            controller.setAnimation(WALK_ANIMATION);
            return PlayState.CONTINUE;
        } else {
            controller.setAnimation(IDLE_ANIMATION);
            return PlayState.CONTINUE;
        }
    }

    public AnimationFactory getFactory() {
        return this.factory;
    }

    /**
     * Feeds GeckoLib's tick-based animation timing from the inherited counter f_19797_.
     */
    public int tickTimer() {
        return this.f_19797_;
    }

}

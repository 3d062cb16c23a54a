/*
 * Runs a DEATH-faction melee native whose attack is a tell followed by a two-hit swing.
 * DeathKnightAttackGoal at priority 1 calls startAttack, which hands beginSwing to the inherited
 * startAfterTell with an 8-tick delay. beginSwing then sets the synced ATTACKING flag. While the
 * flag is set, the server tick counts attackTicks, lands a quick close hit at tick 3 and a wider,
 * heavier hit at tick 16, and clears the flag at 20. The animation controllers read the same flag
 * to switch between the walk/idle loop and the one-shot attack.
 */
package selnenor.vault.entity.entity.greed.death;

import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.ai.greed.DeathKnightAttackGoal;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.util.damage.DamageUtil;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;

public class DeathKnightEntity extends GreedEntity {

    /**
     * Synced flag that covers only the swing, not the tell; the server tick and the client
     * animation both read it.
     */
    private static final EntityDataAccessor<Boolean> ATTACKING =
            SynchedEntityData.m_135353_(DeathKnightEntity.class, EntityDataSerializers.f_135035_);

    public static final int ATTACK_DURATION = 20;

    /**
     * Hit ticks within the 20-tick swing. They are counted from 1, because beginSwing zeroes
     * attackTicks.
     */
    public static final int ATTACK_HIT_FIRST  = 3;
    public static final int ATTACK_HIT_SECOND = 16;

    private static final int ATTACK_TELL_TICKS = 8;

    private static final AnimationBuilder WALK_ANIM =
            new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIM =
            new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder ATTACK_ANIM =
            new AnimationBuilder().addAnimation("attack", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

    private int attackTicks;
    private boolean wasAttacking;

    public DeathKnightEntity(EntityType<? extends DeathKnightEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The f_22281_ default of 7.0 is what performAttackHit scales: 6.3 for the quick hit and 7.7
     * for the heavy one.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 36.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22281_, 7.0)
                .m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.30);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ATTACKING, false);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new DeathKnightAttackGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]).m_26044_(new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    public void startAttack() {
        this.startAfterTell(ATTACK_TELL_TICKS, this::beginSwing);
    }

    private void beginSwing() {
        this.f_19804_.m_135381_(ATTACKING, true);
        this.attackTicks = 0;
    }

    /**
     * True through both the tell and the swing, so callers see the whole sequence as one attack.
     * isSwinging alone drives the hits and the animation.
     */
    public boolean isAttacking() {
        return this.isTelling() || this.isSwinging();
    }

    private boolean isSwinging() {
        return (boolean) this.f_19804_.m_135370_(ATTACKING);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.f_19853_.f_46443_ || !this.isSwinging() || !this.m_6084_()) {
            return;
        }
        this.attackTicks++;

        // Exact equality fires each hit once per swing, since attackTicks only climbs until it is
        // reset at 20.
        if (this.attackTicks == ATTACK_HIT_FIRST) {
            this.performAttackHit(true);
        }
        if (this.attackTicks == ATTACK_HIT_SECOND) {
            this.performAttackHit(false);
        }

        if (this.attackTicks >= ATTACK_DURATION) {
            this.f_19804_.m_135381_(ATTACKING, false);
            this.attackTicks = 0;
        }
    }

    private void performAttackHit(boolean fastHit) {
        // The quick hit uses range 2.2, ×0.9 damage and 0.35 knockback, and reaches the front half
        // only. The heavy hit uses range 3.0, ×1.1 damage and 0.7 knockback, and reaches a little
        // past the sides.
        double range = fastHit ? 2.2 : 3.0;
        float damageMultiplier = fastHit ? 0.9F : 1.1F;
        float knockback = fastHit ? 0.35F : 0.7F;

        float damage = (float) this.m_21133_(Attributes.f_22281_) * damageMultiplier;
        // The box grows the bounding box by the range sideways and by 1 up and down. Candidates
        // pass canHitTarget and are then rechecked below.
        AABB area = this.m_142469_().m_82377_(range, 1.0, range);
        Vec3 facing = this.m_20154_();

        for (LivingEntity target : this.f_19853_.m_6443_(LivingEntity.class, area, t -> this.canHitTarget(t))) {
            Vec3 toTarget = target.m_20182_().m_82546_(this.m_20182_());
            // Squared distance between positions. A target 2.5 blocks ahead (6.25) is skipped by
            // the quick hit (limit 4.84) but taken by the heavy one (limit 9.0).
            if (toTarget.m_82556_() > range * range) {
                continue;
            }
            // A target almost on the same position gives no direction that can be normalized, so
            // it is skipped.
            if (toTarget.m_82556_() < 0.0001) {
                continue;
            }
            // Dot of the look vector with the unit direction to the target. A minimum of 0 keeps a
            // 180° front arc, and -0.2 widens it to about 203°. The direction is 3D, so a height
            // difference lowers the dot.
            double dot = facing.m_82526_(toTarget.m_82541_());
            double minDot = fastHit ? 0.0 : -0.2;
            if (dot < minDot) {
                continue;
            }

            DamageUtil.shotgunAttack(target, t -> t.m_6469_(DamageSource.m_19370_(this), damage));
            // Knockback is given source minus target, the same convention the inquisitor's strike
            // uses.
            target.m_147240_(knockback, this.m_20185_() - target.m_20185_(), this.m_20189_() - target.m_20189_());
        }

        this.sendStrikePuff(range, fastHit ? 1.3F : 1.8F);
    }

    @Override
    public GreedNatives.Faction getFaction() {
        return GreedNatives.Faction.DEATH;
    }

    @Override
    public void registerControllers(AnimationData data) {
        data.addAnimationController(new AnimationController(this, "Movement", 5.0F, this::movementController));
        data.addAnimationController(new AnimationController(this, "Attack", 0.0F, this::attackController));
    }

    private <T extends IAnimatable> PlayState movementController(AnimationEvent<T> event) {
        // Stops during the swing only, so the walk/idle loop keeps playing through the tell.
        if (this.isSwinging()) {
            return PlayState.STOP;
        }
        if (event.isMoving()) {
            event.getController().setAnimation(WALK_ANIM);
            return PlayState.CONTINUE;
        }
        event.getController().setAnimation(IDLE_ANIM);
        return PlayState.CONTINUE;
    }

    /**
     * wasAttacking catches the rising edge of the swing flag. The PLAY_ONCE animation is reloaded
     * once per swing, so back-to-back attacks each play from the start.
     */
    private <T extends IAnimatable> PlayState attackController(AnimationEvent<T> event) {
        AnimationController<T> controller = event.getController();
        if (this.isSwinging()) {
            if (!this.wasAttacking) {
                controller.markNeedsReload();
            }
            this.wasAttacking = true;
            controller.setAnimation(ATTACK_ANIM);
            return PlayState.CONTINUE;
        }
        this.wasAttacking = false;
        return PlayState.STOP;
    }

    @Override
    public int tickTimer() {
        return this.f_19797_;
    }
}

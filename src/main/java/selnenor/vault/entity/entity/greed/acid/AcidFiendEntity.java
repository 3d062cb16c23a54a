/*
 * Runs a melee mob whose attack is a tell followed by a fixed-length swing that hits twice.
 * startAttack delays the swing behind the shared tell. The swing itself is a synced boolean plus a
 * server-side tick counter: the update step lands a hit on two fixed ticks and clears the flag
 * when the swing ends. Each hit searches a box around the fiend, drops anything outside a distance
 * limit or behind a facing cone, then damages and knocks back the rest. Clients only read the
 * boolean to choose walk, idle or the swing animation.
 */
package selnenor.vault.entity.entity.greed.acid;

import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.ai.greed.AcidFiendAttackGoal;
import selnenor.vault.entity.entity.greed.GreedEntity;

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

/**
 * The acid melee variant: after a tell it swings, hitting everything in range that is not behind it
 * twice per swing, with a strike puff on each hit.
 */
public class AcidFiendEntity extends GreedEntity {

    /**
     * Synced so that clients start and stop the swing animation from server state.
     */
    private static final EntityDataAccessor<Boolean> ATTACKING = SynchedEntityData.m_135353_(AcidFiendEntity.class, EntityDataSerializers.f_135035_);

    /** Length of the swing in ticks. */
    public static final int ATTACK_DURATION = 24;

    /** Tell window before the swing starts. */
    private static final int ATTACK_TELL_TICKS = 8;

    /** Swing ticks on which the hit lands. */
    public static final int ATTACK_HIT_FIRST = 4;
    /**
     * Hits land on ticks 4 and 16 of the 24-tick swing. With the 8-tick tell, an attack takes 32
     * ticks from startAttack to the end of the swing.
     */
    public static final int ATTACK_HIT_SECOND = 16;

    private static final AnimationBuilder WALK_ANIM = new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIM = new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder ATTACK_ANIM = new AnimationBuilder().addAnimation("attack", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    /**
     * Server-side count since beginSwing; it only advances while swinging.
     */
    private int attackTicks;
    /** Attack-state tracking for animation restart detection. */
    private boolean wasAttacking;

    public AcidFiendEntity(EntityType<? extends AcidFiendEntity> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 24.0D)
                .m_22268_(Attributes.f_22279_, 0.33D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 3.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults to false, so a new fiend is not swinging.
        this.f_19804_.m_135372_(ATTACKING, false);
    }

    @Override
    protected void m_8099_() {
        // The attack goal at priority 1 outranks the stroll (7) and look (8) goals. Targeting
        // prefers whoever hurt the fiend, then the nearest player.
        this.f_21345_.m_25352_(1, new AcidFiendAttackGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, (new HurtByTargetGoal(this, new Class[0])).m_26044_(new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    /** Kicks off an attack: the tell first, THEN the swing. */
    public void startAttack() {
        this.startAfterTell(ATTACK_TELL_TICKS, this::beginSwing);
    }

    private void beginSwing() {
        // Setting the flag starts the client animation. The counter is reset, so the next update
        // counts as tick 1.
        this.f_19804_.m_135381_(ATTACKING, true);
        this.attackTicks = 0;
    }

    public boolean isAttacking() {
        // The wind-up counts: a telling fiend is treated as attacking.
        return this.isTelling() || this.isSwinging();
    }

    private boolean isSwinging() {
        return this.f_19804_.m_135370_(ATTACKING);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Runs only on the server, only during the swing, and only while alive, so a fiend killed
        // mid-swing lands no further hits.
        if (this.f_19853_.f_46443_ || !this.isSwinging() || !this.m_6084_()) {
            return;
        }
        this.attackTicks++;
        // Exact comparisons after the increment give exactly two hits per swing.
        if (this.attackTicks == ATTACK_HIT_FIRST || this.attackTicks == ATTACK_HIT_SECOND) {
            this.performAttackHit();
        }
        if (this.attackTicks >= ATTACK_DURATION) {
            this.f_19804_.m_135381_(ATTACKING, false);
            this.attackTicks = 0;
        }
    }

    /** Damages and knocks back every hittable entity within range that is not behind the fiend,
     *  then sends the strike puff. */
    private void performAttackHit() {
        // The box is grown by this reach horizontally and by 1 block vertically.
        double radius = 2.75D;
        // 85% of the attack attribute. With the base 4.0 from createAttributes, each hit deals
        // 3.4, or 6.8 per swing before any reductions.
        float damage = (float) this.m_21133_(Attributes.f_22281_) * 0.85F;
        AABB box = this.m_142469_().m_82377_(radius, 1.0D, radius);
        Vec3 facing = this.m_20154_();
        // Candidates must also pass the parent's canHitTarget filter.
        for (LivingEntity target : this.f_19853_.m_6443_(LivingEntity.class, box, this::canHitTarget)) {
            Vec3 toTarget = target.m_20182_().m_82546_(this.m_20182_());
            // The box's corners reach beyond 2.75 blocks, so this trims candidates to a true
            // distance between positions, including the vertical difference.
            if (toTarget.m_82556_() > radius * radius) {
                continue;
            }
            // A dot product below -0.15 means more than about 98.6 degrees away from the facing
            // vector. Targets a little behind the side are still hit; only those clearly behind
            // are skipped.
            if (facing.m_82526_(toTarget.m_82541_()) < -0.15D) {
                continue;
            }
            target.m_6469_(DamageSource.m_19370_(this), damage);
            // The direction passed is from target to fiend, which pushes the target away from the
            // fiend.
            target.m_147240_(0.45F, this.m_20185_() - target.m_20185_(), this.m_20189_() - target.m_20189_());
        }
        // Sent once per hit tick, whether or not anything was struck.
        this.sendStrikePuff(radius, 1.4F);
    }

    @Override
    public GreedNatives.Faction getFaction() {
        return GreedNatives.Faction.ACID;
    }

    @Override
    public void registerControllers(AnimationData animationData) {
        animationData.addAnimationController(new AnimationController<>(this, "Movement", 5.0F, this::movementController));
        animationData.addAnimationController(new AnimationController<>(this, "Attack", 0.0F, this::attackController));
    }

    private <T extends IAnimatable> PlayState movementController(AnimationEvent<T> event) {
        // Only the swing hides movement. During the tell, walk or idle still play.
        if (this.isSwinging()) {
            return PlayState.STOP;
        } else if (event.isMoving()) {
            event.getController().setAnimation(WALK_ANIM);
            return PlayState.CONTINUE;
        } else {
            event.getController().setAnimation(IDLE_ANIM);
            return PlayState.CONTINUE;
        }
    }

    private <T extends IAnimatable> PlayState attackController(AnimationEvent<T> event) {
        AnimationController<T> controller = event.getController();
        if (this.isSwinging()) {
            // Catches the change from not swinging to swinging, so back-to-back swings restart the
            // animation from the beginning.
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
        // Returns the entity's own running tick counter unchanged.
        return this.f_19797_;
    }
}

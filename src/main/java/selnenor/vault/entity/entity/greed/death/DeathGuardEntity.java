/*
 * Drives a melee mob with two timed attacks, a slash and a kick, whose current type lives in a
 * synced byte. startAttack begins an attack. Each tick on the server, m_8107_ counts attackTicks,
 * fires sweep hits on fixed ticks and clears the type once the duration passes. A kick also
 * captures a horizontal direction and slides the entity along it, following a keyframed distance
 * curve, then snaps to the end point. The GeckoLib controllers read the same byte to choose the
 * walk, slash or kick animation.
 */
package selnenor.vault.entity.entity.greed.death;

import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.ai.greed.DeathGuardAttackGoal;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.util.damage.DamageUtil;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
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

public class DeathGuardEntity extends GreedEntity {
    /**
     * Synced entity data so that attackController, which runs on whichever side animates, sees the
     * current attack. It holds one of the three ATTACK_ values.
     */
    private static final EntityDataAccessor<Byte> ATTACK_TYPE = SynchedEntityData.m_135353_(DeathGuardEntity.class, EntityDataSerializers.f_135027_);
    public static final byte ATTACK_NONE = 0;
    public static final byte ATTACK_SLASH = 1;
    public static final byte ATTACK_KICK = 2;
    /**
     * Ticks are counted from 1 by m_8107_. A slash hits close on tick 8, hits wide on tick 18 and
     * ends on tick 23.
     */
    private static final int SLASH_DURATION = 23;
    private static final int SLASH_CLOSE_HIT_TICK = 8;
    private static final int SLASH_NORMAL_HIT_TICK = 18;
    /**
     * A kick hits close on tick 2, then on 15 and heavily on 24, and ends on 27. Tick 27 equals
     * the last keyframe tick, so movement progress reaches 1.0 on the ending tick.
     */
    private static final int KICK_DURATION = 27;
    private static final int KICK_CLOSE_HIT_TICK = 2;
    private static final int KICK_FIRST_HIT_TICK = 15;
    private static final int KICK_SECOND_HIT_TICK = 24; // 1.2 sec
    private static final double KICK_FIRST_LUNGE_DISTANCE = 0.7996875D;
    private static final double KICK_RECOVERY_DISTANCE = 0.1196875D;
    private static final double KICK_SECOND_LUNGE_DISTANCE = 0.855D;
    private static final double KICK_TOTAL_DISTANCE = 1.774375D;
    /**
     * Keyframe ticks for the kick slide, paired index by index with KICK_MOTION_DISTANCES. Both
     * arrays must stay sorted and equal in length, because getKickProgress walks them as
     * consecutive segments.
     */
    private static final int[] KICK_MOTION_TICKS = {
        0, 1, 2, 4, 8, 11, 14, 15, 20, 22, 25, 27
    };
    /**
     * Cumulative distance travelled at each keyframe. The last entry is KICK_TOTAL_DISTANCE, so
     * the final keyframe maps to progress 1.0.
     */
    private static final double[] KICK_MOTION_DISTANCES = {
        0.0D,
        0.0625D,
        0.1875D,
        0.25D,
        0.290625D,
        0.3515625D,
        0.741875D,
        0.7996875D,
        0.8821875D,
        0.919375D,
        1.6365625D,
        KICK_TOTAL_DISTANCE
    };
    private static final AnimationBuilder WALK_ANIM = new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder SLASH_ANIM = new AnimationBuilder().addAnimation("attack", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    private static final AnimationBuilder KICK_ANIM = new AnimationBuilder().addAnimation("kick", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    /**
     * Last attack type seen by attackController, kept only to detect changes. This field is per
     * instance and is not synced.
     */
    private byte previousAttackType = ATTACK_NONE;
    private int attackTicks;
    /**
     * Filled once by captureKickVector. A near-zero kickDirection means no kick is active, which
     * is the test used by updateKickMovement, finishKickMovement and getActiveFacingDirection.
     */
    private Vec3 kickDirection = Vec3.f_82478_;
    private Vec3 kickStartPosition = Vec3.f_82478_;
    private Vec3 kickEndPosition = Vec3.f_82478_;
    private float kickYaw;

    public DeathGuardEntity(EntityType<? extends DeathGuardEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Overrides are chained onto Monster's base builder. The 6.0 given to f_22281_ is the
        // value every hit multiplier in performSweepHit scales.
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 34.0D)
            .m_22268_(Attributes.f_22279_, 0.35D)
            .m_22268_(Attributes.f_22281_, 6.0D)
            .m_22268_(Attributes.f_22277_, 32.0D)
            .m_22268_(Attributes.f_22284_, 5.0D)
            .m_22268_(Attributes.f_22278_, 0.25D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the attack byte with ATTACK_NONE as its default after the parent's entries, so
        // getAttackType reads "not attacking" until startAttack runs.
        this.f_19804_.m_135372_(ATTACK_TYPE, ATTACK_NONE);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence, so the attack goal at 1 outranks strolling at 7 and
        // looking around at 8.
        this.f_21345_.m_25352_(1, new DeathGuardAttackGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Resetting attackTicks to 0 makes the first processed tick number 1. Zeroing velocity stops
     * leftover momentum. A slash clears the kick vectors so that facing falls back to the look
     * direction.
     */
    public void startAttack(byte attackType) {
        this.f_19804_.m_135381_(ATTACK_TYPE, attackType);
        this.attackTicks = 0;
        this.m_20256_(Vec3.f_82478_);
        if (attackType == ATTACK_KICK) {
            this.captureKickVector();
        } else {
            this.resetKickState();
        }
    }

    public byte getAttackType() {
        return this.f_19804_.m_135370_(ATTACK_TYPE);
    }

    public boolean isAttacking() {
        return this.getAttackType() != ATTACK_NONE;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Timing, hits and movement advance only on the server side and only while the entity is
        // alive. Clients just see the synced type change.
        if (!this.f_19853_.f_46443_ && this.isAttacking() && this.m_6084_()) {
            this.attackTicks++;
            byte attackType = this.getAttackType();
            if (attackType == ATTACK_SLASH) {
                if (this.attackTicks == SLASH_CLOSE_HIT_TICK) {
                    this.performSlashHit(true);
                }

                if (this.attackTicks == SLASH_NORMAL_HIT_TICK) {
                    this.performSlashHit(false);
                }

                if (this.attackTicks >= SLASH_DURATION) {
                    this.finishAttack();
                }
            } else if (attackType == ATTACK_KICK) {
                // Movement runs before the hit checks, so a kick hit sweeps from the position
                // reached on that same tick.
                this.updateKickMovement();
                if (this.attackTicks == KICK_CLOSE_HIT_TICK) {
                    this.performKickHit(true, false);
                }

                if (this.attackTicks == KICK_FIRST_HIT_TICK) {
                    this.performKickHit(false, false);
                }

                if (this.attackTicks == KICK_SECOND_HIT_TICK) {
                    this.performKickHit(false, true);
                }

                if (this.attackTicks >= KICK_DURATION) {
                    // The snap must come before finishAttack, which clears kickEndPosition and
                    // kickDirection.
                    this.finishKickMovement();
                    this.finishAttack();
                }
            }
        }
    }

    private void captureKickVector() {
        LivingEntity target = this.m_5448_();
        // Aims at the target's position, or uses the look vector when there is no target. The Y
        // component is then dropped so the kick stays horizontal.
        Vec3 direction = target == null ? this.m_20154_() : target.m_20182_().m_82546_(this.m_20182_());
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        // A target almost directly above or below leaves a near-zero horizontal vector, so the
        // horizontal look direction is used instead.
        if (direction.m_82556_() < 1.0E-4D) {
            direction = new Vec3(this.m_20154_().f_82479_, 0.0D, this.m_20154_().f_82481_);
        }

        this.kickDirection = direction.m_82541_();
        this.kickStartPosition = this.m_20182_();
        this.kickEndPosition = this.kickStartPosition.m_82549_(this.kickDirection.m_82490_(KICK_TOTAL_DISTANCE));
        // Converts the direction to yaw degrees. For example, direction (0, 0, 1) gives atan2(1,
        // 0) = 90°, and 90 − 90 yields a yaw of 0.
        this.kickYaw = (float)(Mth.m_14136_(this.kickDirection.f_82481_, this.kickDirection.f_82479_) * (180.0D / Math.PI)) - 90.0F;
        this.faceKickDirection();
    }

    private void finishAttack() {
        this.f_19804_.m_135381_(ATTACK_TYPE, ATTACK_NONE);
        this.attackTicks = 0;
        this.resetKickState();
    }

    private void resetKickState() {
        this.kickDirection = Vec3.f_82478_;
        this.kickStartPosition = Vec3.f_82478_;
        this.kickEndPosition = Vec3.f_82478_;
        this.kickYaw = this.m_146908_();
    }

    private void updateKickMovement() {
        double progress = this.getKickProgress(this.attackTicks);
        // Skips tick 0 and any kick whose direction stayed near zero, leaving the entity where it
        // is.
        if (progress <= 0.0D || this.kickDirection.m_82556_() < 1.0E-4D) {
            return;
        }

        Vec3 currentPosition = this.m_20182_();
        Vec3 expectedPosition = this.kickStartPosition.m_165921_(this.kickEndPosition, progress);
        // Only X and Z follow the slide. Y stays at the current height, and vertical velocity is
        // kept while horizontal velocity is zeroed, so the entity is placed directly each tick
        // rather than pushed.
        Vec3 nextPosition = new Vec3(expectedPosition.f_82479_, currentPosition.f_82480_, expectedPosition.f_82481_);
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
        this.m_7678_(nextPosition.f_82479_, nextPosition.f_82480_, nextPosition.f_82481_, this.kickYaw, this.m_146909_());
        this.faceKickDirection();
    }

    private void finishKickMovement() {
        if (this.kickDirection.m_82556_() < 1.0E-4D) {
            return;
        }

        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
        this.m_7678_(this.kickEndPosition.f_82479_, this.m_20186_(), this.kickEndPosition.f_82481_, this.kickYaw, this.m_146909_());
        this.faceKickDirection();
    }

    /**
     * Linearly interpolates cumulative distance within the keyframe segment holding the tick, then
     * divides by the total. For example, tick 3 lies halfway between ticks 2 and 4, giving
     * distance 0.21875 and progress 0.21875 / 1.774375 ≈ 0.123.
     */
    private double getKickProgress(int attackTick) {
        if (attackTick <= KICK_MOTION_TICKS[0]) {
            return 0.0D;
        }

        if (attackTick >= KICK_MOTION_TICKS[KICK_MOTION_TICKS.length - 1]) {
            return 1.0D;
        }

        // The first segment whose end tick is at least attackTick contains it. The ticks are
        // sorted, and the bounds checks above guarantee a match.
        for (int index = 1; index < KICK_MOTION_TICKS.length; index++) {
            int startTick = KICK_MOTION_TICKS[index - 1];
            int endTick = KICK_MOTION_TICKS[index];
            if (attackTick <= endTick) {
                float segmentProgress = (float)(attackTick - startTick) / (float)(endTick - startTick);
                double startDistance = KICK_MOTION_DISTANCES[index - 1];
                double endDistance = KICK_MOTION_DISTANCES[index];
                return Mth.m_14179_(segmentProgress, (float)startDistance, (float)endDistance) / KICK_TOTAL_DISTANCE;
            }
        }

        return 1.0D;
    }

    private void performSlashHit(boolean closeRange) {
        // A close slash has a shorter reach, weaker damage and knockback, and the narrower 0.2
        // facing cone. A wide slash reaches 2.9 and also catches targets slightly behind the
        // facing side, with a threshold of −0.15.
        double range = closeRange ? 1.85D : 2.9D;
        float damageMultiplier = closeRange ? 0.85F : 1.1F;
        float knockback = closeRange ? 0.3F : 0.7F;
        this.performSweepHit(range, damageMultiplier, knockback, closeRange ? 0.2D : -0.15D);
        this.sendStrikePuff(range, closeRange ? 1.3F : 1.8F);
    }

    private void performKickHit(boolean closeRange, boolean heavyKick) {
        double range = closeRange ? 1.7D : 2.85D;
        // A close kick uses multiplier 0.8. Otherwise the heavy second kick uses 1.2 and knockback
        // 1.0, compared with 1.0 and 0.8 for the first.
        float damageMultiplier = closeRange ? 0.8F : (heavyKick ? 1.2F : 1.0F);
        float knockback = closeRange ? 0.35F : (heavyKick ? 1.0F : 0.8F);
        this.performSweepHit(range, damageMultiplier, knockback, closeRange ? 0.25D : -0.2D);
        this.sendStrikePuff(range, heavyKick ? 2.4F : 1.9F);
    }

    private void performSweepHit(double range, float damageMultiplier, float knockback, double facingThreshold) {
        // With the base 6.0, a wide slash deals 6.6, a close slash 5.1 and a heavy kick 7.2.
        float damage = (float)this.m_21133_(Attributes.f_22281_) * damageMultiplier;
        // The box pre-filters candidates, with range added horizontally and 1 added vertically.
        // The precise spherical range is checked below.
        AABB area = this.m_142469_().m_82377_(range, 1.0D, range);
        Vec3 facing = this.getActiveFacingDirection();
        for (LivingEntity target : this.f_19853_.m_6443_(LivingEntity.class, area, candidate -> this.canHitTarget(candidate))) {
            Vec3 toTarget = target.m_20182_().m_82546_(this.m_20182_());
            // Compares squared distances to avoid a square root. A target at the exact same
            // position is skipped, because normalizing its offset would be meaningless.
            if (toTarget.m_82556_() > range * range || toTarget.m_82556_() < 1.0E-4D) {
                continue;
            }

            // The dot product of two unit vectors is the cosine of the angle between them. A
            // threshold of 0.2 keeps targets within about 78° of facing, and −0.15 keeps those
            // within about 99°.
            if (facing.m_82526_(toTarget.m_82541_()) < facingThreshold) {
                continue;
            }

            DamageUtil.shotgunAttack(target, entity ->
                entity.m_6469_(DamageSource.m_19370_(this), damage)
            );
            // The offsets point from the target back toward the guard, the direction this
            // knockback call takes.
            target.m_147240_(knockback, this.m_20185_() - target.m_20185_(), this.m_20189_() - target.m_20189_());
        }
    }

    private Vec3 getActiveFacingDirection() {
        // During a kick, the locked kick direction is used so hits follow the slide even if the
        // look vector drifts.
        if (this.kickDirection.m_82556_() >= 1.0E-4D) {
            return this.kickDirection;
        }

        Vec3 lookDirection = this.m_20154_();
        Vec3 horizontalLookDirection = new Vec3(lookDirection.f_82479_, 0.0D, lookDirection.f_82481_);
        // If the look vector is almost vertical, +Z is used so the dot-product cone test still has
        // a unit vector.
        return horizontalLookDirection.m_82556_() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontalLookDirection.m_82541_();
    }

    private void faceKickDirection() {
        // Writes kickYaw to every rotation field listed, so no separately stored angle keeps
        // turning the model away from the kick line.
        this.m_146922_(this.kickYaw);
        this.f_19859_ = this.kickYaw;
        this.f_20883_ = this.kickYaw;
        this.f_20884_ = this.kickYaw;
        this.f_20885_ = this.kickYaw;
        this.f_20886_ = this.kickYaw;
    }

    @Override
    public GreedNatives.Faction getFaction() {
        return GreedNatives.Faction.DEATH;
    }

    @Override
    public void registerControllers(AnimationData animationData) {
        // The movement controller blends over 5 ticks, while the attack controller uses 0 so
        // strikes start instantly.
        animationData.addAnimationController(new AnimationController<>(this, "Movement", 5.0F, this::movementController));
        animationData.addAnimationController(new AnimationController<>(this, "Attack", 0.0F, this::attackController));
    }

    private <T extends IAnimatable> PlayState movementController(AnimationEvent<T> event) {
        // Stops the walk loop during attacks so it does not compete with the attack controller.
        if (this.isAttacking()) {
            return PlayState.STOP;
        } else if (event.isMoving()) {
            event.getController().setAnimation(WALK_ANIM);
            return PlayState.CONTINUE;
        }

        return PlayState.STOP;
    }

    private <T extends IAnimatable> PlayState attackController(AnimationEvent<T> event) {
        AnimationController<T> controller = event.getController();
        byte attackType = this.getAttackType();
        // The slash and kick animations play once, so when the type changes to a new attack the
        // controller is reloaded to restart from the first frame. A change to ATTACK_NONE only
        // records the value, and the STOP below ends playback.
        if (attackType != this.previousAttackType) {
            this.previousAttackType = attackType;
            if (attackType != ATTACK_NONE) {
                controller.markNeedsReload();
            }
        }

        if (attackType == ATTACK_SLASH) {
            controller.setAnimation(SLASH_ANIM);
            return PlayState.CONTINUE;
        } else if (attackType == ATTACK_KICK) {
            controller.setAnimation(KICK_ANIM);
            return PlayState.CONTINUE;
        }

        return PlayState.STOP;
    }

    @Override
    public int tickTimer() {
        return this.f_19797_;
    }
}

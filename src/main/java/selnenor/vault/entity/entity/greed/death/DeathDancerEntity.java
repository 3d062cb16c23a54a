/*
 * A Greed-faction melee mob that runs two timed attacks, a two-hit slash and a forward dash
 * strike, off one tick counter. An attack goal calls startAttack with an attack type, which goes
 * into synced entity data so both the tick logic and the animation controllers read the same
 * value. Each tick on the non-client side, the attack-tick override advances attackTicks, fires
 * hits on fixed ticks and calls finishAttack when the duration ends. For the forward strike,
 * startAttack first fixes a flat direction, start and end points and a yaw, and lays a floor
 * telegraph along that path. Movement then interpolates along the path and damages each target at
 * most once.
 */
package selnenor.vault.entity.entity.greed.death;

import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.ai.greed.DeathDancerAttackGoal;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.util.damage.DamageUtil;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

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

public class DeathDancerEntity extends GreedEntity {

    /**
     * Synced byte holding the running attack; ATTACK_NONE means idle. Only startAttack and
     * finishAttack write it, and isAttacking and both animation controllers read it.
     */
    private static final EntityDataAccessor<Byte> ATTACK_TYPE =
        SynchedEntityData.m_135353_(DeathDancerEntity.class, EntityDataSerializers.f_135027_);

    public static final byte ATTACK_NONE = 0;
    public static final byte ATTACK_SLASH = 1;
    public static final byte ATTACK_FORWARD_STRIKE = 2;

    /**
     * Longest dash asked for; the end point uses whatever distance clearDistanceAhead returns for
     * this request.
     */
    public static final double FORWARD_STRIKE_DISTANCE_BLOCKS = 10.1515625D;

    /**
     * Slash timeline in attack ticks: hits land on ticks 5 and 15 and the attack ends on tick 16.
     * Counting starts at 1, because the counter is zeroed in startAttack and incremented before
     * any check.
     */
    private static final int SLASH_DURATION = 16;
    private static final int SLASH_HIT_FIRST = 5;
    private static final int SLASH_HIT_SECOND = 15;

    /**
     * Forward strike timeline: hits on ticks 5 and 14 while standing, no movement through tick 22,
     * 0.697 of the path reached by tick 26, and the end point reached on tick 33.
     */
    private static final int FORWARD_STRIKE_DURATION = 33;
    private static final int FORWARD_STRIKE_HIT_FIRST = 5;
    private static final int FORWARD_STRIKE_HIT_SECOND = 14;
    private static final int FORWARD_STRIKE_MOVE_START = 22;
    private static final int FORWARD_STRIKE_MOVE_PEAK_TICK = 26;
    private static final double FORWARD_STRIKE_MOVE_PEAK_PROGRESS = 0.6969370478682468D;
    /**
     * Horizontal radius of each contact box and half the width of the dash telegraph.
     */
    private static final double FORWARD_STRIKE_CONTACT_RADIUS = 1.35D;
    private static final double FORWARD_STRIKE_CONTACT_STEP_DISTANCE = 0.75D;
    private static final double FORWARD_STRIKE_CONTACT_FORWARD_OFFSET = 0.75D;
    private static final double FORWARD_STRIKE_CONTACT_HEIGHT = 2.1D;
    /**
     * Contact damage is attack damage times 0.35; with the 5.5 base from createAttributes that is
     * 1.925 per contact hit.
     */
    private static final float FORWARD_STRIKE_CONTACT_DAMAGE_MULTIPLIER = 0.35F;

    private static final AnimationBuilder WALK_ANIM =
        new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder SLASH_ANIM =
        new AnimationBuilder().addAnimation("attack", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    private static final AnimationBuilder FORWARD_STRIKE_ANIM =
        new AnimationBuilder().addAnimation("forwardstrike", ILoopType.EDefaultLoopTypes.HOLD_ON_LAST_FRAME);

    /**
     * Ticks since startAttack; it only means something while isAttacking is true.
     */
    private int attackTicks;
    @Nullable
    private FloorTelegraph dashMarker;
    /**
     * Last attack type seen by attackController; this field is per instance and not synced, so it
     * only serves to spot changes.
     */
    private byte previousAttackType = ATTACK_NONE;
    /**
     * A zero vector here means no forward strike is active; several methods test a squared length
     * below 1e-4 for this.
     */
    private Vec3 forwardStrikeDirection = Vec3.f_82478_;
    private Vec3 forwardStrikeStartPosition = Vec3.f_82478_;
    private Vec3 forwardStrikeEndPosition = Vec3.f_82478_;
    private float forwardStrikeYaw;
    /**
     * Ids of entities already hit by this dash's contact damage; it is cleared on start and on
     * finish, so a target takes at most one contact hit per dash.
     */
    private final Set<Integer> dashHitTargetIds = new HashSet<>();

    public DeathDancerEntity(EntityType<? extends DeathDancerEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The f_22281_ value of 5.5 is the base that every hit method multiplies.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 26.0D).m_22268_(Attributes.f_22279_, 0.34D)
            .m_22268_(Attributes.f_22281_, 5.5D).m_22268_(Attributes.f_22277_, 32.0D)
            .m_22268_(Attributes.f_22284_, 3.0D).m_22268_(Attributes.f_22278_, 0.1D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers ATTACK_TYPE with ATTACK_NONE, so a new entity starts idle.
        this.f_19804_.m_135372_(ATTACK_TYPE, ATTACK_NONE);
    }

    @Override
    protected void m_8099_() {
        // The attack goal has priority 1, ahead of strolling and looking, which sit at 7 and 8.
        this.f_21345_.m_25352_(1, new DeathDancerAttackGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]).m_26044_(new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    /**
     * Starts any attack from a clean state: tick counter, hit set and motion are reset before
     * branching. For a forward strike the vector must be captured before markDashPath, because the
     * telegraph is built from the start, end and yaw. Any other type resets strike state, so
     * facing falls back to the look direction.
     */
    public void startAttack(byte attackType) {
        this.f_19804_.m_135381_(ATTACK_TYPE, attackType);
        this.attackTicks = 0;
        this.dashHitTargetIds.clear();
        this.m_20256_(Vec3.f_82478_);
        if (attackType == ATTACK_FORWARD_STRIKE) {
            this.captureForwardStrikeVector();
            this.markDashPath();
        } else {
            this.resetForwardStrikeState();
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
        // Runs only when the level's f_46443_ flag is false, an attack is active and m_6084_
        // holds. The counter increments first, so tick 1 is the first tick checked.
        if (!this.f_19853_.f_46443_ && this.isAttacking() && this.m_6084_()) {
            this.attackTicks++;
            byte attackType = this.getAttackType();
            if (attackType == ATTACK_SLASH) {
                if (this.attackTicks == SLASH_HIT_FIRST) {
                    this.performSlashHit(true);
                }
                if (this.attackTicks == SLASH_HIT_SECOND) {
                    this.performSlashHit(false);
                }
                if (this.attackTicks >= SLASH_DURATION) {
                    this.finishAttack();
                }
            } else if (attackType == ATTACK_FORWARD_STRIKE) {
                // Tick 23 is the first tick with nonzero dash progress. The telegraph was struck
                // with the same delay of MOVE_START + 1, so it lands as the dash begins.
                if (this.attackTicks == FORWARD_STRIKE_MOVE_START + 1 && this.dashMarker != null) {
                    this.floor().showLanded(this.dashMarker);
                    this.dashMarker = null;
                }
                // Called on every tick of the strike but does nothing until progress rises above
                // zero.
                this.updateForwardStrikeMovement();
                if (this.attackTicks == FORWARD_STRIKE_HIT_FIRST) {
                    this.performForwardStrikeHit(false);
                }
                if (this.attackTicks == FORWARD_STRIKE_HIT_SECOND) {
                    this.performForwardStrikeHit(true);
                }
                // The snap must run before finishAttack, because finishAttack resets
                // forwardStrikeEndPosition to zero.
                if (this.attackTicks >= FORWARD_STRIKE_DURATION) {
                    this.finishForwardStrike();
                    this.finishAttack();
                }
            }
        }
    }

    /**
     * Aims at the target, or along the look vector with no target, dropping the vertical part. If
     * the flat vector is nearly zero (target straight above or below), it falls back to the
     * flattened look vector. The yaw is atan2(z, x) in degrees minus 90; for a direction of
     * (0,0,1) that gives 90 - 90 = 0.
     */
    private void captureForwardStrikeVector() {
        LivingEntity target = this.m_5448_();
        Vec3 direction =
            target == null ? this.m_20154_() : target.m_20182_().m_82546_(this.m_20182_());
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (direction.m_82556_() < 1.0E-4D) {
            direction = new Vec3(this.m_20154_().f_82479_, 0.0D, this.m_20154_().f_82481_);
        }
        this.forwardStrikeDirection = direction.m_82541_();
        this.forwardStrikeStartPosition = this.m_20182_();
        double dashDistance =
            this.clearDistanceAhead(this.forwardStrikeDirection, FORWARD_STRIKE_DISTANCE_BLOCKS);
        this.forwardStrikeEndPosition =
            this.forwardStrikeStartPosition.m_82549_(this.forwardStrikeDirection.m_82490_(dashDistance));
        this.forwardStrikeYaw = (float)(Mth.m_14136_(this.forwardStrikeDirection.f_82481_,
            this.forwardStrikeDirection.f_82479_) * (180D / Math.PI)) - 90.0F;
        this.faceForwardStrikeDirection();
    }

    private void finishAttack() {
        this.f_19804_.m_135381_(ATTACK_TYPE, ATTACK_NONE);
        this.attackTicks = 0;
        this.resetForwardStrikeState();
        this.dashHitTargetIds.clear();
    }

    private void resetForwardStrikeState() {
        this.forwardStrikeDirection = Vec3.f_82478_;
        this.forwardStrikeStartPosition = Vec3.f_82478_;
        this.forwardStrikeEndPosition = Vec3.f_82478_;
        // The yaw is set to the entity's current m_146908_ value, so a later
        // faceForwardStrikeDirection call leaves the heading unchanged.
        this.forwardStrikeYaw = this.m_146908_();
    }

    private void markDashPath() {
        double dashLength = this.forwardStrikeStartPosition.m_82554_(this.forwardStrikeEndPosition)
            + FORWARD_STRIKE_CONTACT_RADIUS;
        FloorShape path = FloorShape.line(this.forwardStrikeStartPosition.f_82479_,
            this.forwardStrikeStartPosition.f_82481_, (float) Math.toRadians(this.forwardStrikeYaw),
            (float) dashLength, (float) FORWARD_STRIKE_CONTACT_RADIUS * 2.0F);
        // Telegraph damage uses the same 0.35 factor as contact damage and fires after 23 ticks.
        this.dashMarker = this.floor().strike(path, FloorTelegraph.Style.DANGER,
            FloorDamage.hit(0.35F), FORWARD_STRIKE_MOVE_START + 1);
    }

    /**
     * First slash hit: shorter range, weaker, threshold 0, so only targets within 90° of facing.
     * Second hit: longer range, stronger, threshold -0.15, so slightly wider than a half-plane.
     */
    private void performSlashHit(boolean fastHit) {
        double range = fastHit ? 2.75D : 3.45D;
        float damageMultiplier = fastHit ? 0.90F : 1.05F;
        float knockback = fastHit ? 0.35F : 0.65F;
        this.performSweepHit(range, damageMultiplier, knockback, fastHit ? 0.0D : -0.15D);
        this.sendStrikePuff(range, fastHit ? 1.30F : 1.70F);
    }

    /**
     * Both forward strike hits happen in place before the dash; the second, heavy one reaches
     * farther and knocks back more than twice as hard.
     */
    private void performForwardStrikeHit(boolean heavyHit) {
        double range = heavyHit ? 3.6D : 3.1D;
        float damageMultiplier = heavyHit ? 1.15F : 0.95F;
        float knockback = heavyHit ? 1.1F : 0.45F;
        this.performSweepHit(range, damageMultiplier, knockback, heavyHit ? -0.20D : 0.0D);
        this.sendStrikePuff(range, heavyHit ? 2.40F : 1.80F);
    }

    private void updateForwardStrikeMovement() {
        // Progress examples: tick 24 gives 0.697 * 2 / 4 = 0.348; tick 30 gives lerp(4/7, 0.697,
        // 1) = 0.870.
        double progress = this.getForwardStrikeProgress(this.attackTicks);
        if (progress <= 0.0D || this.forwardStrikeDirection.m_82556_() < 1.0E-4D) {
            return;
        }

        Vec3 previousPosition = this.m_20182_();
        Vec3 expectedPosition =
            this.forwardStrikeStartPosition.m_165921_(this.forwardStrikeEndPosition, progress);
        // Keeps the current height, so the dash follows only the horizontal path.
        Vec3 nextPosition = new Vec3(expectedPosition.f_82479_, previousPosition.f_82480_,
            expectedPosition.f_82481_);

        // Horizontal motion is zeroed and vertical motion kept, so nothing else drifts the entity
        // off the interpolated point.
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
        this.m_7678_(nextPosition.f_82479_, nextPosition.f_82480_, nextPosition.f_82481_,
            this.forwardStrikeYaw, this.m_146909_());
        this.faceForwardStrikeDirection();
        if (this.attackTicks > 22) {
            this.performForwardStrikeContactDamage(previousPosition, nextPosition);
        }
    }

    // Fast linear dash up to the peak tick, then a slower lerp to the end of the attack.
    private double getForwardStrikeProgress(int attackTick) {
        // Covers tick 22 and earlier, so the mob stands still through both hits.
        if (attackTick <= FORWARD_STRIKE_MOVE_START) {
            return 0.0D;
        }
        if (attackTick <= FORWARD_STRIKE_MOVE_PEAK_TICK) {
            return FORWARD_STRIKE_MOVE_PEAK_PROGRESS
                * (attackTick - FORWARD_STRIKE_MOVE_START)
                / (double) (FORWARD_STRIKE_MOVE_PEAK_TICK - FORWARD_STRIKE_MOVE_START);
        }
        if (attackTick >= FORWARD_STRIKE_DURATION) {
            return 1.0D;
        }
        return Mth.m_14179_((attackTick - FORWARD_STRIKE_MOVE_PEAK_TICK)
                / (float) (FORWARD_STRIKE_DURATION - FORWARD_STRIKE_MOVE_PEAK_TICK),
            (float) FORWARD_STRIKE_MOVE_PEAK_PROGRESS, 1.0F);
    }

    /**
     * Sweeps contact boxes along the segment just moved, pushed 0.75 ahead, so a fast tick cannot
     * skip a target. Samples are at most 0.75 apart. A 2.5-block step gives ceil(2.5 / 0.75) = 4
     * intervals, which means 5 sample points including both ends.
     */
    private void performForwardStrikeContactDamage(Vec3 previousPosition, Vec3 currentPosition) {
        float damage = (float) this.m_21133_(Attributes.f_22281_) * FORWARD_STRIKE_CONTACT_DAMAGE_MULTIPLIER;
        Vec3 direction = this.getActiveFacingDirection();
        Vec3 sampleStart =
            previousPosition.m_82549_(direction.m_82490_(FORWARD_STRIKE_CONTACT_FORWARD_OFFSET));
        Vec3 sampleEnd =
            currentPosition.m_82549_(direction.m_82490_(FORWARD_STRIKE_CONTACT_FORWARD_OFFSET));
        double distance = sampleStart.m_82554_(sampleEnd);
        int sampleCount = Math.max(1, Mth.m_14165_(distance / FORWARD_STRIKE_CONTACT_STEP_DISTANCE));

        for (int sample = 0; sample <= sampleCount; sample++) {
            double progress = sample / (double) sampleCount;
            Vec3 samplePosition = sampleStart.m_165921_(sampleEnd, progress);
            // Each box is 2.7 wide and runs from 0.5 below to 2.1 above the sample point.
            AABB sampleArea = new AABB(samplePosition.f_82479_ - FORWARD_STRIKE_CONTACT_RADIUS,
                samplePosition.f_82480_ - 0.5D,
                samplePosition.f_82481_ - FORWARD_STRIKE_CONTACT_RADIUS,
                samplePosition.f_82479_ + FORWARD_STRIKE_CONTACT_RADIUS,
                samplePosition.f_82480_ + FORWARD_STRIKE_CONTACT_HEIGHT,
                samplePosition.f_82481_ + FORWARD_STRIKE_CONTACT_RADIUS);
            for (LivingEntity target : this.f_19853_.m_6443_(LivingEntity.class, sampleArea,
                candidate -> this.canHitTarget(candidate))) {
                if (this.dashHitTargetIds.contains(target.m_142049_())) {
                    continue;
                }
                Vec3 toTarget = target.m_20182_().m_82546_(samplePosition);
                double horizontalDistanceSqr = toTarget.f_82479_ * toTarget.f_82479_
                    + toTarget.f_82481_ * toTarget.f_82481_;
                // Narrows the box to a radius-1.35 circle and keeps only targets whose flat offset
                // has a dot product of at least -0.1 with the dash direction, meaning targets not
                // behind the sample.
                if (horizontalDistanceSqr <= FORWARD_STRIKE_CONTACT_RADIUS * FORWARD_STRIKE_CONTACT_RADIUS
                    && direction.m_82526_(new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_)
                    .m_82541_()) >= -0.1D) {
                    DamageUtil.shotgunAttack(target,
                        entity -> entity.m_6469_(DamageSource.m_19370_(this), damage));
                    target.m_147240_(0.20F, samplePosition.f_82479_ - target.m_20185_(),
                        samplePosition.f_82481_ - target.m_20189_());
                    // Recording the id stops later samples and later ticks of this dash from
                    // hitting the same target again.
                    this.dashHitTargetIds.add(target.m_142049_());
                }
            }
        }
        // One ground puff per tick, at the current position, after all samples.
        this.sendGroundPuff(currentPosition, 0.60F, 4);
    }

    /**
     * Places the mob exactly at the end point on the final tick, keeping its current height. It
     * does nothing if no direction was captured.
     */
    private void finishForwardStrike() {
        if (this.forwardStrikeDirection.m_82556_() < 1.0E-4D) {
            return;
        }

        Vec3 destination = this.forwardStrikeEndPosition;
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
        this.m_7678_(destination.f_82479_, this.m_20186_(), destination.f_82481_, this.forwardStrikeYaw,
            this.m_146909_());
        this.faceForwardStrikeDirection();
    }

    private void performSweepHit(double range, float damageMultiplier, float knockback,
        double facingThreshold) {
        float damage = (float) this.m_21133_(Attributes.f_22281_) * damageMultiplier;
        // The box is widened by range horizontally and by 1 vertically. The distance check then
        // cuts it to a sphere, and the facing check cuts it to a cone.
        AABB area = this.m_142469_().m_82377_(range, 1.0D, range);
        Vec3 facing = this.getActiveFacingDirection();
        for (LivingEntity target : this.f_19853_
            .m_6443_(LivingEntity.class, area, candidate -> this.canHitTarget(candidate))) {
            Vec3 toTarget = target.m_20182_().m_82546_(this.m_20182_());
            // Targets at the same point are skipped because they have no direction to test against
            // facing.
            if (toTarget.m_82556_() > range * range || toTarget.m_82556_() < 1.0E-4D) {
                continue;
            }
            if (facing.m_82526_(toTarget.m_82541_()) < facingThreshold) {
                continue;
            }
            DamageUtil.shotgunAttack(target,
                entity -> entity.m_6469_(DamageSource.m_19370_(this), damage));
            target.m_147240_(knockback, this.m_20185_() - target.m_20185_(),
                this.m_20189_() - target.m_20189_());
        }
    }

    /**
     * Uses the strike direction while one is set, otherwise the flattened look vector. A
     * straight-up or straight-down look falls back to +Z.
     */
    private Vec3 getActiveFacingDirection() {
        if (this.forwardStrikeDirection.m_82556_() >= 1.0E-4D) {
            return this.forwardStrikeDirection;
        }
        Vec3 lookDirection = this.m_20154_();
        Vec3 horizontalLookDirection = new Vec3(lookDirection.f_82479_, 0.0D, lookDirection.f_82481_);
        if (horizontalLookDirection.m_82556_() < 1.0E-4D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return horizontalLookDirection.m_82541_();
    }

    /**
     * Copies forwardStrikeYaw into m_146922_ and into the fields f_19859_ through f_20886_, so
     * none of the yaw values lags behind during the dash.
     */
    private void faceForwardStrikeDirection() {
        this.m_146922_(this.forwardStrikeYaw);
        this.f_19859_ = this.forwardStrikeYaw;
        this.f_20883_ = this.forwardStrikeYaw;
        this.f_20884_ = this.forwardStrikeYaw;
        this.f_20885_ = this.forwardStrikeYaw;
        this.f_20886_ = this.forwardStrikeYaw;
    }

    @Override
    public GreedNatives.Faction getFaction() {
        return GreedNatives.Faction.DEATH;
    }

    @Override
    public void registerControllers(AnimationData data) {
        // The movement controller blends over 5 ticks, while the attack controller has no blend,
        // so attacks snap in.
        data.addAnimationController(
            new AnimationController(this, "Movement", 5.0F, this::movementController));
        data.addAnimationController(
            new AnimationController(this, "Attack", 0.0F, this::attackController));
    }

    private <T extends IAnimatable> PlayState movementController(AnimationEvent<T> event) {
        // Walking plays only while moving and not attacking; during an attack only the attack
        // controller animates.
        if (this.isAttacking()) {
            return PlayState.STOP;
        }
        if (event.isMoving()) {
            event.getController().setAnimation(WALK_ANIM);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    private <T extends IAnimatable> PlayState attackController(AnimationEvent<T> event) {
        AnimationController<T> controller = event.getController();
        byte attackType = this.getAttackType();
        // Reloading whenever the type changes to a non-idle value restarts the animation from its
        // first frame, even when a new attack follows right after another.
        if (attackType != this.previousAttackType) {
            this.previousAttackType = attackType;
            if (attackType != ATTACK_NONE) {
                controller.markNeedsReload();
            }
        }
        if (attackType == ATTACK_SLASH) {
            controller.setAnimation(SLASH_ANIM);
            return PlayState.CONTINUE;
        }
        if (attackType == ATTACK_FORWARD_STRIKE) {
            controller.setAnimation(FORWARD_STRIKE_ANIM);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    @Override
    public int tickTimer() {
        return this.f_19797_;
    }
}

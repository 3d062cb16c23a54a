/*
 * Runs a monster with two telegraphed attacks: a wide forward cone strike and a charge combo that
 * dashes, then hits. startAttack paints the strike cone and delays beginAttack through
 * startAfterTell. The charge begins at once: it records its start point, direction and speed and
 * paints the whole dash as a line. m_8107_ then counts attackTicks to lock, move, hit and finish,
 * and finishAttack clears the synced ATTACK_TYPE and the charge state. Each hit damages only the
 * entities land() returns for its stored marker, and the marker is consumed on use; the GeckoLib
 * controllers read the same synced byte.
 */
package selnenor.vault.entity.entity.greed.acid;

import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.ai.greed.AcidPriestAttackGoal;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.entity.greed.GreedEntity;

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
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;

public class AcidPriestEntity extends GreedEntity {
    private static final EntityDataAccessor<Byte> ATTACK_TYPE =
            SynchedEntityData.m_135353_(AcidPriestEntity.class, EntityDataSerializers.f_135027_);

    /**
     * startAttack delays only ATTACK_STRIKE; every other value goes straight to beginAttack.
     */
    public static final byte ATTACK_NONE = 0;
    public static final byte ATTACK_STRIKE = 1;
    public static final byte ATTACK_CHARGE_COMBO = 2;

    /**
     * Upper bound on the dash length; spread over the 13 dash ticks, it gives at most 5.69375 / 13
     * ≈ 0.438 per tick.
     */
    public static final double CHARGE_DISTANCE_BLOCKS = 5.69375;

    /**
     * The strike timeline counts from beginAttack, after the tell: the cone locks at 6, hits at 10
     * and the attack finishes at 19.
     */
    private static final int STRIKE_DURATION = 19;
    private static final int STRIKE_HIT_TICK = 10;

    /**
     * The charge timeline: the priest moves on ticks 7 to 19, hits at 20 and finishes at 29,
     * leaving 9 ticks after the hit.
     */
    private static final int CHARGE_DURATION = 29;
    // the dash runs from tick 7 until the hit at tick 20
    private static final int CHARGE_START_TICK = 7;
    private static final int CHARGE_HIT_TICK = 20;
    /**
     * Spacing of the particle puffs along the dash; the span divided by this value sets
     * sampleCount, with a minimum of 2.
     */
    private static final double CHARGE_STEP_DISTANCE = 0.85;
    /**
     * Radius of each puff along the dash; markChargePath also adds it to the length of the path
     * telegraph.
     */
    private static final double CHARGE_STEP_RADIUS = 1.45;
    /**
     * The particle trail begins 0.8 past chargeStartPosition, along the dash direction.
     */
    private static final double CHARGE_STEP_FORWARD_OFFSET = 0.8;
    /**
     * The particle trail reaches up to 1.25 past where the priest stands at the hit, and
     * markChargePath adds this value to the painted length.
     */
    private static final double CHARGE_STEP_END_REACH = 1.25;
    private static final float CHARGE_DAMAGE_MULTIPLIER = 1.35f;

    // ticks the cone telegraph is shown before the strike animation begins
    private static final int STRIKE_TELL_TICKS = 8;
    // ticks before the hit at which the strike telegraph is locked in place
    private static final int STRIKE_LOCK_LEAD_TICKS = 4;
    // radius and arc of the forward strike cone
    private static final float STRIKE_RANGE = 2.7f;
    /**
     * 2 × acos(−0.25) in degrees ≈ 2 × 104.48 ≈ 208.96, so the cone is wider than a half circle.
     */
    private static final float STRIKE_ARC_DEGREES = (float) (2.0 * Math.toDegrees(Math.acos(-0.25)));
    /**
     * At 1.0 the strike deals exactly the f_22281_ value, which is 6.0 at base.
     */
    private static final float STRIKE_DAMAGE_MULTIPLIER = 1.0f;

    private static final AnimationBuilder WALK_ANIM = new AnimationBuilder()
            .addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIM = new AnimationBuilder()
            .addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder STRIKE_ANIM = new AnimationBuilder()
            .addAnimation("strike", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    private static final AnimationBuilder CHARGE_COMBO_ANIM = new AnimationBuilder()
            .addAnimation("chargecombo", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

    /**
     * Counts m_8107_ calls since beginAttack, not since startAttack, so the strike's tell is not
     * included.
     */
    private int attackTicks;
    /**
     * Written only by attackController, which uses it to notice a change of type.
     */
    private byte previousAttackType = ATTACK_NONE;
    /**
     * A horizontal unit vector set by captureChargeVector; it is zero outside a charge.
     */
    private Vec3 chargeDirection = Vec3.f_82478_;
    /**
     * Position at beginAttack; the path line starts here and the charge hit lands at its y.
     */
    private Vec3 chargeStartPosition = Vec3.f_82478_;
    /**
     * The dash distance divided by 13, applied as horizontal speed on each dash tick.
     */
    private double chargeSpeedPerTick;
    // pending strike telegraph, painted in startAttack
    @Nullable
    private FloorTelegraph strikeMarker;
    // charge-combo hit marker — painted when the dash is set, struck on arrival
    @Nullable
    private FloorTelegraph chargeMarker;

    public AcidPriestEntity(EntityType<? extends AcidPriestEntity> type, Level level) {
        super(type, level);
    }

    /**
     * At base 6.0 for f_22281_, the strike deals 6.0 and the charge hit deals 6.0 × 1.35 = 8.1.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.29D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22278_, 0.2D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starts with ATTACK_NONE, so a new priest has no attack in progress.
        this.f_19804_.m_135372_(ATTACK_TYPE, ATTACK_NONE);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new AcidPriestAttackGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public void startAttack(byte attackType) {
        // The cone points along m_146908_ converted to radians. impactIn(8 + 10 = 18) counts from
        // now: 8 tell ticks pass, then beginAttack starts attackTicks, and the hit lands at
        // attackTicks 10, the 18th tick overall.
        if (attackType == ATTACK_STRIKE) {
            // paint the cone telegraph now; the strike itself begins once the tell ends
            this.strikeMarker = this.floor().telegraph(FloorShape.cone(
                            this.m_20185_(), this.m_20189_(), (float) Math.toRadians(this.m_146908_()),
                            STRIKE_RANGE, STRIKE_ARC_DEGREES))
                    .followBoss()
                    .damage(FloorDamage.hit(STRIKE_DAMAGE_MULTIPLIER))
                    .impactIn(STRIKE_TELL_TICKS + STRIKE_HIT_TICK)
                    .add();
            // Until the tell ends ATTACK_TYPE keeps its old value, so isSwinging is false and
            // m_8107_ skips the attack logic while the cone follows the priest.
            this.startAfterTell(STRIKE_TELL_TICKS, () -> this.beginAttack(attackType));
        } else {
            this.beginAttack(attackType);
        }
    }

    /**
     * For the charge the order matters: chargeStartPosition and captureChargeVector must run
     * before markChargePath, which reads the start, direction and speed to place and size the
     * line.
     */
    private void beginAttack(byte attackType) {
        this.f_19804_.m_135381_(ATTACK_TYPE, attackType);
        this.attackTicks = 0;

        if (attackType == ATTACK_CHARGE_COMBO) {
            this.chargeStartPosition = this.m_20182_();
            this.captureChargeVector();
            this.markChargePath();
        } else {
            // Every other type zeroes the charge state, so a strike never reuses an old dash.
            this.chargeDirection = Vec3.f_82478_;
            this.chargeStartPosition = Vec3.f_82478_;
            this.chargeSpeedPerTick = 0.0D;
        }
    }

    public byte getAttackType() {
        return this.f_19804_.m_135370_(ATTACK_TYPE);
    }

    // true while the telegraph is telling or an attack is playing
    public boolean isAttacking() {
        // isTelling is inherited; including it reports the priest as busy during the tell, before
        // ATTACK_TYPE changes.
        return this.isTelling() || this.isSwinging();
    }

    // true only while an attack animation/hit-window is actually playing
    private boolean isSwinging() {
        return this.getAttackType() != ATTACK_NONE;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // The early return comes before the increment, so attackTicks does not advance during the
        // tell or while any check fails.
        if (this.f_19853_.f_46443_ || !this.isSwinging() || !this.m_6084_()) {
            return;
        }

        this.attackTicks++;
        byte type = this.getAttackType();

        if (type == ATTACK_STRIKE) {
            // lock the telegraph shortly before the hit so it stops following the body
            if (this.attackTicks == STRIKE_HIT_TICK - STRIKE_LOCK_LEAD_TICKS && this.strikeMarker != null) {
                this.floor().lock(this.strikeMarker);
            }
            // performStrike(false) consumes strikeMarker, so the strike damages at most once per
            // marker.
            if (attackTicks == STRIKE_HIT_TICK) this.performStrike(false);
            if (attackTicks >= STRIKE_DURATION) {
                this.finishAttack();
            }
        } else if (type == ATTACK_CHARGE_COMBO) {
            // This covers ticks 7 to 19 inclusive, 13 in all, the same divisor captureChargeVector
            // uses, so speed × 13 equals the captured distance.
            if (this.attackTicks >= CHARGE_START_TICK && this.attackTicks < CHARGE_HIT_TICK) {
                Vec3 velocity = this.m_20184_();
                // Horizontal speed is overwritten on every dash tick while vertical velocity is
                // kept.
                this.m_20334_(this.chargeDirection.f_82479_ * this.chargeSpeedPerTick, velocity.f_82480_, this.chargeDirection.f_82481_ * this.chargeSpeedPerTick);
                this.f_19812_ = true;
            }
            if (attackTicks == CHARGE_HIT_TICK) {
                // At the hit the velocity is scaled to 0.2, so the dash ends with little of its
                // momentum left.
                this.m_20256_(this.m_20184_().m_82490_(0.2D));
                this.performStrike(true);
            }
            if (attackTicks >= CHARGE_DURATION) {
                this.finishAttack();
            }
        }
    }

    private void captureChargeVector() {
        LivingEntity target = this.m_5448_();
        // Aims at the target's position, or along m_20154_ when there is no target; the next line
        // drops y so the dash stays level.
        Vec3 direction = target == null ? this.m_20154_() : target.m_20182_().m_82546_(this.m_20182_());
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        double desiredDistance = direction.m_82553_();
        // A squared length under 0.0001 means the target is within 0.01 horizontally; the fallback
        // then uses m_20154_ and the full 5.69375.
        if (direction.m_82556_() < 0.0001D) {
            direction = new Vec3(this.m_20154_().f_82479_, 0.0D, this.m_20154_().f_82481_);
            desiredDistance = CHARGE_DISTANCE_BLOCKS;
        }

        direction = direction.m_82541_();
        // A target 3 blocks away gives 3, and one 9 away gives 5.69375; the value returned by
        // clearDistanceAhead is the distance actually used.
        double targetDistance = Math.min(CHARGE_DISTANCE_BLOCKS, desiredDistance);
        double chargeDistance = this.clearDistanceAhead(direction, targetDistance);

        this.chargeDirection = direction;
        // A full 5.69375 gives about 0.438 per tick; a 2.6 dash gives 0.2.
        this.chargeSpeedPerTick = chargeDistance / (CHARGE_HIT_TICK - CHARGE_START_TICK);
    }

    /**
     * Clears the type and the charge state but not the markers; each perform method nulls its own
     * marker when it fires.
     */
    private void finishAttack() {
        this.f_19804_.m_135381_(ATTACK_TYPE, ATTACK_NONE);
        this.attackTicks = 0;
        this.chargeDirection = Vec3.f_82478_;
        this.chargeStartPosition = Vec3.f_82478_;
        this.chargeSpeedPerTick = 0.0D;
    }

    private void performStrike(boolean charged) {
        if (charged) {
            this.performChargeComboStrike();
            return;
        }
        // Taking the marker and nulling it first means a second call finds null and returns.
        var marker = this.strikeMarker;
        if (marker == null) return;
        this.strikeMarker = null;

        float knockback = 0.55F;
        // only the footprint the telegraph showed takes damage
        float damage = (float) this.m_21133_(Attributes.f_22281_) * STRIKE_DAMAGE_MULTIPLIER;
        for (LivingEntity victim
                : this.floor().land(marker, this.m_20186_(), 1.0F)) {
            victim.m_6469_(DamageSource.m_19370_(this), damage);
            victim.m_147240_(knockback, this.m_20185_() - victim.m_20185_(), this.m_20189_() - victim.m_20189_());
        }
        // The puff runs whenever a marker existed, even if land() returned no victims.
        this.sendStrikePuff(STRIKE_RANGE, 1.4F);
    }

    // telegraph the whole dash path as soon as it is decided
    private void markChargePath() {
        // The length is the dash distance + 1.25 + 1.45; a full dash gives 5.69375 + 2.7 = 8.39375
        // before clearDistanceAhead is applied.
        float reachWidth = (float) (this.chargeSpeedPerTick * (CHARGE_HIT_TICK - CHARGE_START_TICK)
                + CHARGE_STEP_END_REACH + CHARGE_STEP_RADIUS);
        float length = (float) this.clearDistanceAhead(this.chargeDirection, reachWidth);
        // atan2(−x, z) in radians: direction (0, 0, 1) gives 0 and (1, 0, 0) gives −π/2.
        float yaw = (float) Math.atan2(-this.chargeDirection.f_82479_, this.chargeDirection.f_82481_);
        // The line is 2.9 wide, with its impact CHARGE_HIT_TICK ticks after beginAttack, the same
        // tick on which m_8107_ calls performStrike(true).
        this.chargeMarker = this.floor().strike(FloorShape.line(
                        this.chargeStartPosition.f_82479_, this.chargeStartPosition.f_82481_, yaw, length, 2.9F),
                FloorTelegraph.Style.DANGER,
                FloorDamage.hit(CHARGE_DAMAGE_MULTIPLIER),
                CHARGE_HIT_TICK);
    }

    private void performChargeComboStrike() {
        var marker = this.chargeMarker;
        if (marker == null) return;
        this.chargeMarker = null;

        // If chargeDirection is near zero, falls back to m_20154_ flattened and normalised, so the
        // particle path still has a direction.
        Vec3 direction = this.chargeDirection.m_82556_() < 0.0001
                ? new Vec3(this.m_20154_().f_82479_, 0.0D, this.m_20154_().f_82481_).m_82541_()
                : this.chargeDirection;
        // only what was painted takes the hit
        float damage = (float) this.m_21133_(Attributes.f_22281_) * CHARGE_DAMAGE_MULTIPLIER;
        float knockback = 0.95F;
        for (LivingEntity victim
                : this.floor().land(marker, this.chargeStartPosition.f_82480_, 1.0F)) {
            victim.m_6469_(DamageSource.m_19370_(this), damage);
            victim.m_147240_(knockback, this.m_20185_() - victim.m_20185_(), this.m_20189_() - victim.m_20189_());
        }

        // The particle trail follows where the priest actually ended up, not the painted line.
        Vec3 start = this.chargeStartPosition.m_82549_(direction.m_82490_(CHARGE_STEP_FORWARD_OFFSET));
        Vec3 end = this.m_20182_().m_82549_(direction.m_82490_(Math.min(
                CHARGE_STEP_END_REACH,
                this.clearDistanceAhead(direction, CHARGE_STEP_END_REACH))));
        // For example, a span of 6.8 over 0.85 gives 8 intervals; very short spans still get 2.
        int sampleCount = Math.max(2, Mth.m_14165_(start.m_82554_(end) / CHARGE_STEP_DISTANCE));
        this.spawnChargeComboParticles(start, end, sampleCount);
    }

    private void spawnChargeComboParticles(Vec3 start, Vec3 end, int sampleCount) {
        // The bound is inclusive, so sampleCount intervals give sampleCount + 1 puffs with both
        // ends included; 8 intervals give 9 puffs of radius 1.45.
        for (int sample = 0; sample <= sampleCount; sample++) {
            double progress = sample / (double) sampleCount;
            Vec3 sample_position = start.m_165921_(end, progress);
            this.sendGroundPuff(sample_position, (float) CHARGE_STEP_RADIUS, 6);
        }
    }

    @Override
    public GreedNatives.Faction getFaction() {
        return GreedNatives.Faction.ACID;
    }

    @Override
    public void registerControllers(AnimationData data) {
        data.addAnimationController(new AnimationController<>(this, "Movement", 5, this::movementController));
        data.addAnimationController(new AnimationController<>(this, "Attack", 0, this::attackController));
    }

    private <T extends IAnimatable> PlayState movementController(AnimationEvent<T> event) {
        // Checks isSwinging rather than isAttacking, so walk and idle keep playing during the
        // strike tell.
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

    private <T extends IAnimatable> PlayState attackController(AnimationEvent<T> event) {
        AnimationController<T> controller = event.getController();
        byte attackType = this.getAttackType();

        if (attackType != this.previousAttackType) {
            this.previousAttackType = attackType;
            // Reloading on each new non-none type restarts the PLAY_ONCE clip, so every new attack
            // the controller sees plays from its first frame.
            if (attackType != ATTACK_NONE) {
                controller.markNeedsReload();
            }
        }

        if (attackType == ATTACK_STRIKE) {
            controller.setAnimation(STRIKE_ANIM);
            return PlayState.CONTINUE;
        }

        if (attackType == ATTACK_CHARGE_COMBO) {
            controller.setAnimation(CHARGE_COMBO_ANIM);
            return PlayState.CONTINUE;
        }

        return PlayState.STOP;
    }

    @Override
    public int tickTimer() {
        return this.f_19797_;
    }
}

/*
 * Runs a monster with two timed attacks: a circular spin that hits twice, and a volley of three
 * orbs, both counted out in attackTicks by m_8107_. An attack goal calls startSpin or startShoot,
 * which set the synced ATTACK_TYPE byte and reset the counter. m_8107_ then advances the counter,
 * fires pulses or orbs on fixed ticks, and writes ATTACK_NONE when the duration runs out. The spin
 * keeps one FloorTelegraph in spinMarker; each pulse consumes it and the first pulse paints a new
 * one. The two GeckoLib controllers read the same synced byte, so the animations follow the value
 * the tick logic writes.
 */
package selnenor.vault.entity.entity.greed.acid;

import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.ai.greed.AcidHunterAttackGoal;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.entity.greed.GreedEntity;

import javax.annotation.Nullable;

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
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;

// Acid-faction hunter with a radial spin attack and a triple acid-orb shot.
public class AcidHunterEntity extends GreedEntity {
    // 0 = none, 1 = spin (2 AoE pulses), 2 = shoot (three orbs)
    private static final EntityDataAccessor<Byte> ATTACK_TYPE =
            SynchedEntityData.m_135353_(AcidHunterEntity.class, EntityDataSerializers.f_135027_);

    /**
     * These are the values the synced ATTACK_TYPE byte holds; m_8107_ and attackController compare
     * against them, and isAttacking treats every value except ATTACK_NONE as busy.
     */
    public static final byte ATTACK_NONE  = 0;
    public static final byte ATTACK_SPIN  = 1;
    public static final byte ATTACK_SHOOT = 2;

    /**
     * The spin lasts 57 ticks counted from startSpin, and m_8107_ writes ATTACK_NONE when
     * attackTicks reaches 57.
     */
    private static final int SPIN_DURATION = 57;
    // ticks at which the two spin pulses land
    private static final int SPIN_HIT_FIRST = 33;
    /**
     * Tied to SPIN_DURATION, so the second pulse lands at 56, on the last call before the reset;
     * changing the duration moves this pulse with it.
     */
    private static final int SPIN_HIT_SECOND = SPIN_DURATION - 1;
    /**
     * The volley ends at tick 11, one tick after the last orb at 10; any value below 10 would end
     * the volley before the third orb.
     */
    private static final int SHOOT_DURATION = 11;

    // radius for the 2 AoE pulses
    private static final float SPIN_RADIUS = 4.0f;
    // damage factor vs attack_damage, 1.4 = 1.4x base attack damage per pulse
    private static final float SPIN_DAMAGE_MULTIPLIER = 1.4f;

    /**
     * Counts m_8107_ calls since the current attack began, and is reset to 0 by startSpin,
     * startShoot and on completion. Every hit tick is compared with ==, so each pulse or orb fires
     * once per attack.
     */
    private int attackTicks;

    // current spin telegraph, consumed by the next pulse
    @Nullable
    private FloorTelegraph spinMarker;

    // =========================================================
    // Animations
    // =========================================================

    private static final AnimationBuilder WALK_ANIM = new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIM = new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
    /**
     * These PLAY_ONCE clips depend on attackController's reload when the type changes, so a new
     * attack starts the clip again from the beginning.
     */
    private static final AnimationBuilder SPIN_ANIM  = new AnimationBuilder().addAnimation("spinattack", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    private static final AnimationBuilder SHOOT_ANIM = new AnimationBuilder().addAnimation("shoot", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

    // attack type seen on the previous attack-controller tick
    private byte prevAttackType = ATTACK_NONE;

    public AcidHunterEntity(EntityType<? extends AcidHunterEntity> type, Level level) {
        super(type, level);
    }

    /**
     * At the base value of 5.0 for Attributes.f_22281_, each spin pulse deals 5.0 × 1.4 = 7.0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        // spin pulses use a 1.4x multiplier on attack damage
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 25.0D)
                .m_22268_(Attributes.f_22279_, 0.35D)
                .m_22268_(Attributes.f_22281_, 5.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 3.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers ATTACK_TYPE with ATTACK_NONE, so a new entity starts with no attack in
        // progress.
        this.f_19804_.m_135372_(ATTACK_TYPE, ATTACK_NONE);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new AcidHunterAttackGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // =========================================================
    // Melee attack — opens a floor telegraph now, then 2 AoE pulses land on it
    // =========================================================

    public void startSpin() {
        // The telegraph's impactIn(33) matches the pulse that m_8107_ fires when attackTicks
        // reaches 33, so the painted circle and the damage land together.
        this.f_19804_.m_135381_(ATTACK_TYPE, ATTACK_SPIN);
        this.attackTicks = 0;
        this.markSpin(SPIN_HIT_FIRST);
    }

    // paints the circular floor telegraph that follows the hunter until it hits
    private void markSpin(int ticksToHit) {
        // Replaces whatever spinMarker held before; performSpinHit damages only what land()
        // returns for this marker. The circle is centred on the current x and z.
        this.spinMarker = this.floor()
                .telegraph(FloorShape.circle(this.m_20185_(), this.m_20189_(), SPIN_RADIUS))
                .followBoss()
                .damage(FloorDamage.hit(SPIN_DAMAGE_MULTIPLIER))
                .impactIn(ticksToHit)
                .add();
    }

    public void startShoot() {
        // orbs are fired from the attackTicks checks in m_8107_
        this.f_19804_.m_135381_(ATTACK_TYPE, ATTACK_SHOOT);
        // No telegraph is painted for the volley; each orb aims at the target only at the moment
        // it fires.
        this.attackTicks = 0;
    }

    public byte getAttackType() {
        // Reads the synced value, so the animation controllers and the tick logic see the same
        // attack type.
        return this.f_19804_.m_135370_(ATTACK_TYPE);
    }

    public boolean isAttacking() {
        return getAttackType() != ATTACK_NONE;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // Each early return comes before the increment, so an attack paused by these checks
        // resumes at the same tick.
        if (f_19853_.f_46443_) return;
        if (!this.isAttacking()) return;
        if (!this.m_6084_()) return;

        // The increment comes before the checks, so the first call after startSpin sees 1 and the
        // first pulse lands on the 33rd call.
        attackTicks++;
        byte type = this.getAttackType();

        if (type == ATTACK_SPIN) {
            // At tick 33 the pulse consumes the first marker, then markSpin(56 − 33 = 23) paints a
            // second marker whose impact falls at tick 56. At 56 no new marker is painted, so
            // spinMarker ends the spin as null.
            if (attackTicks == SPIN_HIT_FIRST || attackTicks == SPIN_HIT_SECOND) {
                performSpinHit();
                // the first pulse paints a fresh telegraph for the second one
                if (attackTicks == SPIN_HIT_FIRST) markSpin(SPIN_HIT_SECOND - SPIN_HIT_FIRST);
            }
            // This check runs after the hit check in the same call, so the pulse at 56 still fires
            // before the spin ends at 57.
            if (attackTicks >= SPIN_DURATION) {
                this.f_19804_.m_135381_(ATTACK_TYPE, ATTACK_NONE);
                attackTicks = 0;
            }
        } else if (type == ATTACK_SHOOT) {
            // three orbs: straight ahead, then 10 degrees to each side
            if (attackTicks == 4 || attackTicks == 7 || attackTicks == 10) {
                // The tick picks the offset: 4 gives 0, 7 gives −10 and 10 gives +10 degrees,
                // which fireOrb applies as a yaw rotation.
                float offset = attackTicks == 4 ? 0f : (attackTicks == 7 ? -10f : 10f);
                this.fireOrb(offset);
            }
            if (attackTicks >= SHOOT_DURATION) {
                this.f_19804_.m_135381_(ATTACK_TYPE, ATTACK_NONE);
                attackTicks = 0;
            }
        }
    }

    //=========================================================
    // Hit abilities
    // =========================================================

    private void performSpinHit() {
        // Without a marker the whole pulse is skipped, ground puff included, so a pulse never
        // deals damage without a telegraph.
        if (this.spinMarker == null) return;
        // At base 5.0 this gives 7.0 per pulse, so a victim inside both circles takes 14.0.
        float damage = (float) this.m_21133_(Attributes.f_22281_) * SPIN_DAMAGE_MULTIPLIER;
        // only entities inside the marked footprint are hit
        for (LivingEntity victim
                : this.floor().land(this.spinMarker, this.m_20186_(), 1.0F)) {
            victim.m_6469_(DamageSource.m_19370_(this), damage);
            victim.m_147240_(0.8f, this.m_20185_() - victim.m_20185_(), this.m_20189_() - victim.m_20189_());
        }
        // Cleared even when land() returned nobody, so a later pulse needs a new markSpin.
        this.spinMarker = null;  // consumed
        this.sendGroundPuff(this.m_20182_(), SPIN_RADIUS, 30);
    }

    private void fireOrb(float yawOffset) {
        // With no target this orb is skipped, but attackTicks keeps counting, so later orbs still
        // fire if a target is present by then.
        LivingEntity target = this.m_5448_();
        if (target == null) return;

        AcidOrbEntity orb = new AcidOrbEntity(this.f_19853_, this);

        // rotate the direction around the vertical axis by yawOffset
        Vec3 dir = target.m_146892_().m_82546_(this.m_146892_()).m_82541_();
        if (yawOffset != 0.0F) {
            double rad = Math.toRadians(yawOffset);
            double cos = Math.cos(rad), sin = Math.sin(rad);
            // Rotates in the x–z plane and keeps y, so the length stays 1. Example: dir (1, 0, 0)
            // with +10 degrees becomes about (0.985, 0, 0.174).
            dir = new Vec3(dir.f_82479_ * cos - dir.f_82481_ * sin, dir.f_82480_, dir.f_82479_ * sin + dir.f_82481_ * cos);
        }
        // The orb spawns one horizontal step along dir from the hunter's x and z, at the height
        // given by m_20188_.
        orb.m_6034_(this.m_20185_() + dir.f_82479_, this.m_20188_(), this.m_20189_() + dir.f_82481_);
        // The velocity is the unit direction scaled by 1.1, so all three orbs move at the same
        // speed.
        orb.m_20256_(dir.m_82490_(1.1D));

        f_19853_.m_7967_(orb);
    }

    @Override
    public GreedNatives.Faction getFaction() {
        return GreedNatives.Faction.ACID;
    }

    // =========================================================
    // GeckoLib — movement and attack controllers (attack stops when idle)
    // =========================================================

    @Override
    public void registerControllers(AnimationData data) {
        // Movement blends over 5 ticks; Attack uses 0, so an attack clip starts at once.
        data.addAnimationController(new AnimationController<>(this, "Movement", 5, this::movementController));
        data.addAnimationController(new AnimationController<>(this, "Attack",   0, this::attackController));
    }

    private <T extends IAnimatable> PlayState movementController(AnimationEvent<T> event) {
        // Stopping here during an attack leaves the Attack controller as the only one animating.
        if (this.isAttacking()) return PlayState.STOP;
        if (event.isMoving()) {
            event.getController().setAnimation(WALK_ANIM);
            return PlayState.CONTINUE;
        }
        event.getController().setAnimation(IDLE_ANIM);
        return PlayState.CONTINUE;
    }

    private <T extends IAnimatable> PlayState attackController(AnimationEvent<T> event) {
        AnimationController<T> ctrl = event.getController();
        byte type = getAttackType();

        // prevAttackType is written only here, so each change is seen once; a change back to
        // ATTACK_NONE is recorded without a reload.
        if (type != prevAttackType) {
            prevAttackType = type;
            // Reloading on each new non-none type restarts the PLAY_ONCE clip, so a spin after a
            // shot, or after an idle spell the controller saw, plays from its first frame.
            if (type != ATTACK_NONE) ctrl.markNeedsReload();
        }

        if (type == ATTACK_SPIN) {
            ctrl.setAnimation(SPIN_ANIM);
            return PlayState.CONTINUE;
        } else if (type == ATTACK_SHOOT) {
            ctrl.setAnimation(SHOOT_ANIM);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    @Override
    public int tickTimer() {
        return this.f_19797_;
    }
}

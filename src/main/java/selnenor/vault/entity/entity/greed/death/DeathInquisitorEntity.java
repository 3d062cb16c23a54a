/*
 * Runs a DEATH-faction greed native that has two timed spells: a projectile blast and a ground
 * strike marked on the floor before it lands. DeathInquisitorCastGoal runs at priority 1 and calls
 * startCast. startCast writes the synced cast type and resets the per-cast state; for CAST_CAST it
 * also places a floor telegraph on the target. The server-side tick counts castTicks, fires each
 * spell once at its release tick, and clears the cast type when the duration runs out. Both client
 * animation controllers read the same synced byte, so the walk/idle layer steps aside while the
 * cast layer plays.
 */
package selnenor.vault.entity.entity.greed.death;

import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.ai.greed.DeathInquisitorCastGoal;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.util.damage.DamageUtil;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

public class DeathInquisitorEntity extends GreedEntity {

    /**
     * Synced cast state, holding CAST_NONE, CAST_BLAST or CAST_CAST. The server tick writes it and
     * the animation controllers read it, so it is the only cast state both sides share.
     */
    private static final EntityDataAccessor<Byte> CAST_TYPE =
            SynchedEntityData.m_135353_(DeathInquisitorEntity.class, EntityDataSerializers.f_135027_);

    public static final byte CAST_NONE = 0;
    public static final byte CAST_BLAST = 1;
    public static final byte CAST_CAST  = 2;

    /**
     * Total length of each cast in ticks; once it is reached, the tick resets the type to
     * CAST_NONE. Any type other than CAST_BLAST uses CAST_DURATION.
     */
    public static final int BLAST_DURATION = 28;
    public static final int CAST_DURATION  = 35;

    /**
     * Release points are counted in castTicks. The projectile leaves at 17 of 28 ticks and the
     * ground strike lands at 25 of 35. CAST_RELEASE_TICK is also passed to impactIn, so the
     * telegraph's countdown and the damage land together.
     */
    private static final int  BLAST_HIT_TICK        = 17;
    private static final int  CAST_RELEASE_TICK     = 25;
    private static final double BLAST_RADIUS        = 4.0;
    private static final float  BLAST_DAMAGE_MULTIPLIER = 1.5F;
    private static final float  BLAST_KNOCKBACK     = 0.8F;
    private static final int    BLAST_MARK_FOLLOW_TICKS = 5;

    private static final AnimationBuilder WALK_ANIM =
            new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIM =
            new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder BLAST_ANIM =
            new AnimationBuilder().addAnimation("blast", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    private static final AnimationBuilder CAST_ANIM =
            new AnimationBuilder().addAnimation("cast", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

    /**
     * Server-side per-cast state. hasCastReleased guards the CAST_BLAST projectile and hasBlastHit
     * guards the CAST_CAST strike, so each action fires once per cast.
     */
    private int castTicks;
    /**
     * Last cast type the cast animation controller saw; it is compared against the synced value to
     * spot a new cast.
     */
    private byte previousCastType = CAST_NONE;
    private boolean hasBlastHit;
    private boolean hasCastReleased;
    /**
     * Telegraph for the pending CAST_CAST strike, plus the Y it lands at, which is taken from the
     * target's feet when the cast starts. The telegraph is null whenever no strike is pending.
     */
    @Nullable private FloorTelegraph blastMarker;
    private double blastFloorY;

    public DeathInquisitorEntity(EntityType<? extends DeathInquisitorEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Attribute defaults layered on Monster's base set. The f_22281_ value of 4.0 is what
     * performCast scales by BLAST_DAMAGE_MULTIPLIER.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 4.0)
                .m_22268_(Attributes.f_22278_, 0.15);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CAST_TYPE, CAST_NONE);
    }

    @Override
    protected void m_8099_() {
        // The cast goal at priority 1 outranks strolling and looking around. Targeting first
        // retaliates against whatever hurt it, then picks the nearest player.
        this.f_21345_.m_25352_(1, new DeathInquisitorCastGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]).m_26044_(new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    /**
     * Restarts the cast at tick 0 and clears both fire-once flags and any earlier marker, so a new
     * cast never reuses the last one's state. Only CAST_CAST with a current target builds a
     * marker: a radius-4 circle at the target's x and z, 5 follow ticks on that target, mech
     * damage at 1.5, and impact in 25 ticks. With no target the marker stays null, and the strike
     * later does nothing.
     */
    public void startCast(byte castType) {
        this.f_19804_.m_135381_(CAST_TYPE, castType);
        this.castTicks = 0;
        this.hasBlastHit = false;
        this.hasCastReleased = false;
        this.blastMarker = null;

        LivingEntity target = this.m_5448_();
        if (castType == CAST_CAST && target != null) {
            this.blastFloorY = target.m_20186_();
            this.blastMarker = this.floor()
                    .telegraph(FloorShape.circle(target.m_20185_(), target.m_20189_(), (float) BLAST_RADIUS))
                    .followPlayerFor(target, BLAST_MARK_FOLLOW_TICKS)
                    .damage(FloorDamage.mech(BLAST_DAMAGE_MULTIPLIER))
                    .impactIn(CAST_RELEASE_TICK)
                    .add();
        }
    }

    public byte getCastType() {
        return (byte) this.f_19804_.m_135370_(CAST_TYPE);
    }

    public boolean isCasting() {
        return this.getCastType() != CAST_NONE;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.f_19853_.f_46443_ || !this.isCasting() || !this.m_6084_()) {
            return;
        }
        // castTicks reads 1 on the first counted tick. The at-or-past checks below therefore fire
        // on tick 17 or 25, and the flags stop any repeat.
        this.castTicks++;

        byte castType = this.getCastType();

        if (castType == CAST_BLAST && !this.hasCastReleased && this.castTicks >= BLAST_HIT_TICK) {
            this.releaseProjectile();
            this.hasCastReleased = true;
        }

        if (castType == CAST_CAST && !this.hasBlastHit && this.castTicks >= CAST_RELEASE_TICK) {
            this.performCast();
            this.hasBlastHit = true;
        }

        // Example: a CAST_BLAST releases at tick 17 and ends at 28, while a CAST_CAST strikes at
        // 25 and ends at 35. After that castTicks returns to 0 and isCasting turns false.
        int duration = castType == CAST_BLAST ? BLAST_DURATION : CAST_DURATION;
        if (this.castTicks >= duration) {
            this.f_19804_.m_135381_(CAST_TYPE, CAST_NONE);
            this.castTicks = 0;
        }
    }

    /**
     * Lands the pending strike once: the field is cleared before use, so a second call finds null
     * and returns.
     */
    private void performCast() {
        FloorTelegraph marker = this.blastMarker;
        if (marker == null) {
            return;
        }
        this.blastMarker = null;

        // The centre takes the marker shape's x and z as read now, and the Y saved in startCast.
        Vec3 blastCenter = new Vec3(marker.getShape().x(), this.blastFloorY, marker.getShape().z());
        // With the default attack value of 4.0, each target takes 4.0 × 1.5 = 6.0.
        float damage = (float) this.m_21133_(Attributes.f_22281_) * BLAST_DAMAGE_MULTIPLIER;

        // floor().land decides who is hit. Each target is damaged through
        // DamageUtil.shotgunAttack, then given knockback along the target-to-centre vector, which
        // is source minus target as in DeathKnightEntity.
        for (LivingEntity target : this.floor().land(marker, this.blastFloorY, 1.0F)) {
            DamageUtil.shotgunAttack(target, t -> t.m_6469_(DamageSource.m_19370_(this), damage));
            double dx = target.m_20185_() - blastCenter.f_82479_;
            double dz = target.m_20189_() - blastCenter.f_82481_;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // A target within 0.01 of the centre gets no knockback, because dividing by a
            // near-zero distance would give a huge or NaN direction.
            if (dist > 0.01) {
                target.m_147240_(BLAST_KNOCKBACK, -dx / dist, -dz / dist);
            }
        }

        if (this.f_19853_ instanceof ServerLevel server) {
            double bx = blastCenter.f_82479_;
            double by = blastCenter.f_82480_;
            double bz = blastCenter.f_82481_;

            this.sendGroundPuff(blastCenter, (float) BLAST_RADIUS, 44);

            // Three rings sit at 0.8, 2.0 and 3.2 blocks with 10, 14 and 18 particles. Each ring
            // is spaced evenly by 2π divided by its count.
            for (int ring = 0; ring < 3; ring++) {
                double ringDist = 0.8 + ring * 1.2;
                int ringCount = 10 + ring * 4;
                for (int i = 0; i < ringCount; i++) {
                    double angle = (Math.PI * 2.0 / ringCount) * i;
                    double px = bx + Math.cos(angle) * ringDist;
                    double pz = bz + Math.sin(angle) * ringDist;
                    server.m_8767_(ParticleTypes.f_123744_, px, by + 0.1, pz, 1, 0.01, 0.01, 0.01, 0.005);
                }
            }

            // A small burst 1.5 above the caster marks where the spell came from, apart from the
            // rings at the landing point.
            server.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), 8, 0.1, 0.15, 0.1, 0.05);

            this.f_19853_.m_6263_(null, bx, by, bz, SoundEvents.f_11705_, SoundSource.HOSTILE, 1.5F, 0.5F);
            this.f_19853_.m_6263_(null, bx, by, bz, SoundEvents.f_11874_, SoundSource.HOSTILE, 1.2F, 0.6F);
            this.f_19853_.m_6263_(null, bx, by, bz, SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6F, 1.4F);
        }
    }

    /**
     * Spawns only while a target exists. Without one nothing is fired, yet the tick still sets
     * hasCastReleased, so no retry happens in that cast.
     */
    private void releaseProjectile() {
        LivingEntity target = this.m_5448_();
        if (target == null) {
            return;
        }

        // The spawn point is 1.5 up and 0.5 along the look vector. For example, an entity at (10,
        // 64, 10) looking along +x spawns it at (10.5, 65.5, 10).
        Vec3 spawnPos = this.m_20182_().m_82520_(0.0, 1.5, 0.0).m_82549_(this.m_20154_().m_82490_(0.5));
        InquisitorProjectileEntity projectile = new InquisitorProjectileEntity(this.f_19853_, spawnPos, this, target);
        this.f_19853_.m_7967_(projectile);

        if (this.f_19853_ instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123744_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 8, 0.15, 0.15, 0.15, 0.04);
            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 1.0F, 1.2F);
        }
    }

    @Override
    public GreedNatives.Faction getFaction() {
        return GreedNatives.Faction.DEATH;
    }

    @Override
    public void registerControllers(AnimationData data) {
        data.addAnimationController(new AnimationController(this, "Movement", 5.0F, this::movementController));
        data.addAnimationController(new AnimationController(this, "Cast", 0.0F, this::castController));
    }

    /**
     * Stops while any cast runs, so the cast layer alone sets the pose; otherwise walk or idle
     * loops.
     */
    private <T extends IAnimatable> PlayState movementController(AnimationEvent<T> event) {
        if (this.isCasting()) {
            return PlayState.STOP;
        }
        if (event.isMoving()) {
            event.getController().setAnimation(WALK_ANIM);
            return PlayState.CONTINUE;
        }
        event.getController().setAnimation(IDLE_ANIM);
        return PlayState.CONTINUE;
    }

    private <T extends IAnimatable> PlayState castController(AnimationEvent<T> event) {
        AnimationController<T> controller = event.getController();
        byte castType = this.getCastType();

        // The controller reloads only when the synced type changes to a non-NONE value, so each
        // new cast plays its PLAY_ONCE animation from the start. A cast that follows CAST_NONE
        // counts as a change even when it repeats the earlier type.
        if (castType != this.previousCastType) {
            this.previousCastType = castType;
            if (castType != CAST_NONE) {
                controller.markNeedsReload();
            }
        }

        if (castType == CAST_BLAST) {
            controller.setAnimation(BLAST_ANIM);
            return PlayState.CONTINUE;
        }
        if (castType == CAST_CAST) {
            controller.setAnimation(CAST_ANIM);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    @Override
    public int tickTimer() {
        return this.f_19797_;
    }
}

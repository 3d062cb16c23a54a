/*
 * Runs a ranged caster mob with three attacks: an aimed acid bolt, a telegraphed ground circle
 * that slows and damages, and a repulse circle around itself that knocks targets back. A cast is a
 * synced byte plus a server-side tick counter. startCast either begins the cast at once or first
 * places a floor marker and delays the cast behind a tell. The update step counts ticks, fires the
 * bolt or lands the marker once on a fixed tick, and resets to none when the cast ends. The
 * repulse does not use the cast state; it has its own marker and wind-up delay. On the client the
 * synced byte alone chooses the animations.
 */
package selnenor.vault.entity.entity.greed.acid;

import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.ai.greed.AcidEnforcerCastGoal;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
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

public class AcidEnforcerEntity extends GreedEntity {

    /**
     * Synced to clients so their animation controllers see casts that only the server starts and
     * ends.
     */
    private static final EntityDataAccessor<Byte> CAST_TYPE = SynchedEntityData.m_135353_(AcidEnforcerEntity.class, EntityDataSerializers.f_135027_);
    /** {@link #CAST_TYPE} value: not casting (the movement layer may show). */
    public static final byte CAST_NONE = 0;
    public static final byte CAST_BOLT = 1;
    public static final byte CAST_AREA = 2;

    /** CAST1 (bolt) length in ticks. The bolt releases at {@link #CAST_BOLT_RELEASE_TICK}. */
    private static final int CAST_BOLT_DURATION = 14;
    /**
     * The bolt releases on tick 8 of a 14-tick cast.
     */
    private static final int CAST_BOLT_RELEASE_TICK = 8;
    private static final float BOLT_RELEASE_SOUND_VOLUME = 1.0F;
    private static final float BOLT_RELEASE_SOUND_PITCH = 0.8F;
    /** CAST2 (area) length in ticks; the area effect lands at {@link #CAST_AREA_EFFECT_TICK}. */
    private static final int CAST_AREA_DURATION = 13;
    /**
     * The area lands on cast tick 6 of a 13-tick cast.
     */
    private static final int CAST_AREA_EFFECT_TICK = 6;

    /** CAST2's tell: a floor marker on the target that follows the player for a few ticks, then
     *  freezes; the cast animation starts after the tell. */
    private static final int CAST_AREA_TELL_TICKS = 14;
    /**
     * A tell of 14 ticks plus effect tick 6 makes 20 ticks from placing the marker to landing it,
     * which matches the marker's impactIn(20) in startCast.
     */
    private static final int CAST_AREA_MARK_FOLLOW_TICKS = 4;
    private static final float CAST_AREA_RADIUS = 4.0F;
    private static final float CAST_AREA_DAMAGE = 5.0F;

    /** The repulse: a short boss-following wind-up, then damage + knockback around the enforcer. */
    private static final int REPULSE_WIND_UP_TICKS = 12;
    private static final float REPULSE_RADIUS = 4.0F;
    private static final float REPULSE_DAMAGE = 6.0F;

    /**
     * Counts server updates since beginCast, and only advances while a cast type is set.
     */
    private int castTicks;
    /**
     * Set once the bolt or area effect fires, so each cast applies its effect at most once.
     */
    private boolean effectApplied;
    /** CAST2's live floor marker, consumed when the area effect lands. */
    @Nullable
    private FloorTelegraph areaMarker;
    /** The target's Y captured at telegraph time — the area lands at this Y. */
    private double areaFloorY;
    /** The live repulse marker (boss-following). */
    @Nullable
    private FloorTelegraph repulseMarker;

    private static final AnimationBuilder WALK_ANIM = new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIM = new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder CAST1_ANIM = new AnimationBuilder().addAnimation("cast1", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    private static final AnimationBuilder CAST2_ANIM = new AnimationBuilder().addAnimation("cast2", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    /**
     * Client-side memory of the last cast type the animation saw, used to spot a new cast.
     */
    private byte prevCastType = CAST_NONE;

    public AcidEnforcerEntity(EntityType<? extends AcidEnforcerEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Starts from the standard monster attribute set and overrides five base values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 28.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 3.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registering CAST_NONE as the default means a freshly spawned enforcer reads as not
        // casting.
        this.f_19804_.m_135372_(CAST_TYPE, CAST_NONE);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take priority, so the cast goal pre-empts strolling (7) and looking (8).
        // For targeting, whoever hurt the enforcer comes before the nearest player.
        this.f_21345_.m_25352_(1, new AcidEnforcerCastGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, (new HurtByTargetGoal(this, new Class[0])).m_26044_(new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    /** Kicks off a cast: CAST2 (AREA) with a target first places its floor marker and plays after the
     *  tell; anything else (CAST1, or CAST2 without a target) starts immediately. */
    public void startCast(byte type) {
        // The target is read now. If there is none, an area cast still begins at once but has no
        // marker, so applyAreaEffect returns early and the animation plays with no effect.
        LivingEntity target = this.m_5448_();
        if (type == CAST_AREA && target != null) {
            // The Y is fixed here, even though the circle keeps following the target's X and Z for
            // 4 more ticks. The landing uses this Y even if the target has jumped or fallen since.
            this.areaFloorY = target.m_20186_();
            this.areaMarker = this.floor()
                    .telegraph(FloorShape.circle(target.m_20185_(), target.m_20189_(), CAST_AREA_RADIUS))
                    .followPlayerFor(target, CAST_AREA_MARK_FOLLOW_TICKS)
                    .damage(FloorDamage.hit(1.0))
                    .impactIn(20)
                    .add();
            // The synced cast type stays CAST_NONE during the tell, which is why isCasting also
            // checks isTelling.
            this.startAfterTell(CAST_AREA_TELL_TICKS, () -> this.beginCast(type));
        } else {
            this.beginCast(type);
        }
    }

    private void beginCast(byte type) {
        // Clients use the synced value to start the cast animation. Both counters are reset so a
        // new cast cannot inherit an earlier cast's tick or fired flag.
        this.f_19804_.m_135381_(CAST_TYPE, type);
        this.castTicks = 0;
        this.effectApplied = false;
    }

    /** The active cast type, or {@link #CAST_NONE}. */
    public byte getCastType() {
        return this.f_19804_.m_135370_(CAST_TYPE);
    }

    /** Casting covers the tell phase too: during CAST2's tell {@link #getCastType()} is still
     *  {@link #CAST_NONE}. */
    public boolean isCasting() {
        return this.isTelling() || this.isCastPlaying();
    }

    private boolean isCastPlaying() {
        return this.getCastType() != CAST_NONE;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The counter runs only on the server, only while a cast type is set, and only while
        // alive, so a caster that dies mid-cast never fires.
        if (this.f_19853_.f_46443_ || !this.isCastPlaying() || !this.m_6084_()) {
            return;
        }
        this.castTicks++;
        byte type = this.getCastType();
        // castTicks is incremented before these checks, so the first update after beginCast is
        // tick 1. Exact-tick comparisons together with the flag fire each effect once.
        if (type == CAST_BOLT && this.castTicks == CAST_BOLT_RELEASE_TICK && !this.effectApplied) {
            this.releaseBolt();
            this.effectApplied = true;
        } else if (type == CAST_AREA && this.castTicks == CAST_AREA_EFFECT_TICK && !this.effectApplied) {
            this.applyAreaEffect();
            this.effectApplied = true;
        }
        // Any type other than the bolt uses the area length. Worked: a bolt cast releases on tick
        // 8 and clears on tick 14; an area cast lands on tick 6 and clears on tick 13.
        int duration = type == CAST_BOLT ? CAST_BOLT_DURATION : CAST_AREA_DURATION;
        if (this.castTicks >= duration) {
            // Clearing to CAST_NONE stops the attack animation on clients and lets the movement
            // controller play again.
            this.f_19804_.m_135381_(CAST_TYPE, CAST_NONE);
            this.castTicks = 0;
        }
    }

    /** The bolt's release tick: the bolt launches at the target's hitbox centre. A vanished
     *  target (killed mid-cast) loses the shot. */
    private void releaseBolt() {
        // The target is read again at release time rather than reused from the start of the cast.
        LivingEntity target = this.m_5448_();
        if (target == null) {
            return;
        }
        // Aims at the centre of the target's bounding box, not its feet. The throw sound plays at
        // the enforcer's position.
        AcidBoltEntity.launch(this, target.m_142469_().m_82399_());
        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.TOXIC_VIAL_THROW, SoundSource.HOSTILE, BOLT_RELEASE_SOUND_VOLUME, BOLT_RELEASE_SOUND_PITCH);
    }

    /**
     * CAST2's effect tick: lands the area marker — Slowness + small damage to everyone it hits — with a
     * ground puff and sound at the marker's centre.
     */
    private void applyAreaEffect() {
        FloorTelegraph marker = this.areaMarker;
        // Without a marker (there was no target at cast start), or outside a server level, nothing
        // lands.
        if (marker == null || !(this.f_19853_ instanceof ServerLevel serverLevel)) {
            return;
        }
        // The marker is cleared before landing, so it lands only once per placement.
        this.areaMarker = null;
        // X and Z come from the marker's shape, which may have moved with the target during its
        // follow ticks. Y is the value captured in startCast.
        Vec3 center = new Vec3(marker.getShape().x(), this.areaFloorY, marker.getShape().z());
        // Each living entity the floor reports as hit takes CAST_AREA_DAMAGE credited to the
        // enforcer, plus Slowness at amplifier 0 for 60 ticks.
        for (LivingEntity living : this.floor().land(marker, this.areaFloorY, 1.0F)) {
            living.m_6469_(DamageSource.m_19370_(this), CAST_AREA_DAMAGE);
            living.m_7292_(new MobEffectInstance(ModEffects.SLOWNESS, 60, 0, false, false, true));
        }
        // A 40-pixel puff spread over the full 4-block area radius.
        this.sendGroundPuff(center, CAST_AREA_RADIUS, 40);
        serverLevel.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12436_, SoundSource.HOSTILE, 1.0F, 0.6F);
    }

    /**
     * Starts the repulse: a short boss-following floor circle, then damage + knockback on landing
     * ({@link #landRepulse}).
     */
    public void performRepulse() {
        // Runs only on the server, because the marker and its delayed landing are server state.
        if (this.f_19853_.f_46443_) {
            return;
        }
        // The circle follows the enforcer, and its impact delay equals the wind-up given to
        // startAfterTell, so the marker's impact and the actual landing line up.
        this.repulseMarker = this.floor()
                .telegraph(FloorShape.circle(this.m_20185_(), this.m_20189_(), REPULSE_RADIUS))
                .followBoss()
                .damage(FloorDamage.hit(1.0))
                .impactIn(REPULSE_WIND_UP_TICKS)
                .add();
        this.startAfterTell(REPULSE_WIND_UP_TICKS, this::landRepulse);
    }

    private void landRepulse() {
        FloorTelegraph marker = this.repulseMarker;
        if (marker == null || !(this.f_19853_ instanceof ServerLevel serverLevel)) {
            return;
        }
        this.repulseMarker = null;
        // The centre is the enforcer's position at landing time, to match a marker that followed
        // it.
        Vec3 center = this.m_20182_();
        // The landing is tested at the enforcer's current Y.
        for (LivingEntity living : this.floor().land(marker, this.m_20186_(), 1.0F)) {
            double dx = living.m_20185_() - center.f_82479_;
            double dz = living.m_20189_() - center.f_82481_;
            // Entities standing on the centre get a tiny random direction so the knockback has one.
            if (dx * dx + dz * dz < 1.0E-4) {
                dx = (serverLevel.f_46441_.nextDouble() - 0.5D) * 0.01D;
                dz = (serverLevel.f_46441_.nextDouble() - 0.5D) * 0.01D;
            }
            // The knockback is given the vector from victim to centre, the same sign pattern the
            // fiend's swing uses to push targets away. Knockback is applied before the damage.
            living.m_147240_(1.5D, -dx, -dz);
            living.m_6469_(DamageSource.m_19370_(this), REPULSE_DAMAGE);
        }
        // A 36-pixel puff over the 4-block repulse radius.
        this.sendGroundPuff(center, REPULSE_RADIUS, 36);
        serverLevel.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 0.5F, 0.8F);
    }

    @Override
    public GreedNatives.Faction getFaction() {
        return GreedNatives.Faction.ACID;
    }

    @Override
    public void registerControllers(AnimationData animationData) {
        // Movement blends over 5 ticks, while the attack controller uses 0, so cast animations
        // start with no blend.
        animationData.addAnimationController(new AnimationController<>(this, "Movement", 5.0F, this::movementController));
        animationData.addAnimationController(new AnimationController<>(this, "Attack", 0.0F, this::attackController));
    }

    private <T extends IAnimatable> PlayState movementController(AnimationEvent<T> event) {
        // Stops only while a cast is playing. During the area tell, walk or idle can still show.
        if (this.isCastPlaying()) {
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
        byte type = this.getCastType();
        // Change detection runs on each animation poll. A switch back to CAST_NONE only records
        // the value.
        if (type != this.prevCastType) {
            this.prevCastType = type;
            if (type != CAST_NONE) {
                // A fresh cast must restart the animation even if the previous one is still loaded.
                controller.markNeedsReload();
            }
        }
        if (type == CAST_BOLT) {
            controller.setAnimation(CAST1_ANIM);
            return PlayState.CONTINUE;
        } else if (type == CAST_AREA) {
            controller.setAnimation(CAST2_ANIM);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    @Override
    public int tickTimer() {
        // Returns the entity's own running tick counter unchanged.
        return this.f_19797_;
    }
}

/*
 * Defines a greed-faction monster that walks, leaps, slams and swipes, and can be flagged as a
 * "taxman" variant that has its own name, sounds and dripping particles. Its attack, enrage and
 * taxman flags live in synced data, so server-side logic writes them and the animation and
 * particle code on the other side reads them. An entrance is a real fall: startEntranceDrop sets
 * the leap state, and each server tick checks for landing, sets the slam state, then clears it
 * after a fixed recovery. Swipes go through the parent's tell timer, and the enrage flag follows
 * the health ratio every server tick.
 */
package selnenor.vault.entity.entity.greed.acid;

import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.ai.greed.AcidPursuerGroundSlamGoal;
import selnenor.vault.entity.ai.greed.AcidPursuerSwipeGoal;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.GreedPixelBurstMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;

/**
 * The shared ATTACK_STATE byte is the single source for which attack animation plays; entrance,
 * swipe and the slam goal all write it, so only one of them can own it at a time.
 */
public class AcidPursuerEntity extends GreedEntity {
    /**
     * Synced so the animation controllers can react to state changes made by the server-side goals
     * and entrance logic.
     */
    private static final EntityDataAccessor<Byte> ATTACK_STATE = SynchedEntityData.m_135353_(AcidPursuerEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData.m_135353_(AcidPursuerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TAXMAN = SynchedEntityData.m_135353_(AcidPursuerEntity.class, EntityDataSerializers.f_135035_);
    private static final String TAXMAN_NBT_KEY = "Taxman";

    // ENTRANCE -- entrance is done via an actual fall.
    private static final int ENTRANCE_RECOVERY_TICKS = 20;
    private static final int ENTRANCE_LANDING_PIXEL_COUNT = 140;
    private static final float ENTRANCE_LANDING_RADIUS = 4.0F;

    // TAXMAN drip cadence (ticks between drops, when enabled, by state).
    private static final int TAXMAN_DRIP_INTERVAL_IDLE_TICKS = 8;
    private static final int TAXMAN_DRIP_INTERVAL_WALKING_TICKS = 3;
    private static final int TAXMAN_DRIP_INTERVAL_ENRAGED_TICKS = 1;

    // TAXMAN drip spawn area -- height range above the feet.
    private static final double TAXMAN_DRIP_MIN_HEIGHT = 0.45D;
    private static final double TAXMAN_DRIP_HEIGHT_SPREAD = 0.45D;

    // Movement detection threshold (squared block delta per tick). Anything above this counts as moving.
    private static final double WALKING_MIN_DISTANCE_SQR = 0.0001D;

    // ATTACK
    public static final byte STATE_NONE = 0;
    public static final byte STATE_ASCENDING = 1;
    public static final byte STATE_SLAMMING = 2;
    public static final byte STATE_SWIPING = 3;

    private static final int SWIPE_TELL_TICKS = 12;

    private static final float ENRAGE_THRESHOLD = 0.5F;

    private static final AnimationBuilder WALK_ANIM = new AnimationBuilder().addAnimation("animation.acid_pursuer.walk", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder IDLE_ANIM = new AnimationBuilder().addAnimation("animation.acid_pursuer.idle", ILoopType.EDefaultLoopTypes.LOOP);
    private static final AnimationBuilder LEAP_ANIM = new AnimationBuilder().addAnimation("animation.acid_pursuer.teleportattack.startup", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
    private static final AnimationBuilder SLAM_ANIM = new AnimationBuilder().addAnimation("animation.acid_pursuer.teleportattack.attack", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

    /**
     * Last attack state the attack controller saw, kept per instance so a change of state can be
     * detected and the one-shot animation restarted.
     */
    private byte prevAttackState = STATE_NONE;
    /**
     * True from startEntranceDrop until the first tick m_20096_() reports true; tickEntrance reads
     * it.
     */
    private boolean entranceDropping;
    /**
     * Counts down from ENTRANCE_RECOVERY_TICKS after landing; while above zero the slam state is
     * held and isMakingEntrance stays true.
     */
    private int entranceRecoveryTicks;

    public AcidPursuerEntity(EntityType<? extends AcidPursuerEntity> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Starts from Monster's attribute builder and sets six base values on top of it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 40.0D)
            .m_22268_(Attributes.f_22279_, 0.32D)
            .m_22268_(Attributes.f_22281_, 8.0D)
            .m_22268_(Attributes.f_22277_, 32.0D)
            .m_22268_(Attributes.f_22278_, 0.5D)
            .m_22268_(Attributes.f_22284_, 6.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // All three synced values must be registered here before they can be read or set; the
        // starting values are no attack, not enraged and not a taxman.
        this.f_19804_.m_135372_(ATTACK_STATE, (byte) 0);
        this.f_19804_.m_135372_(ENRAGED, false);
        this.f_19804_.m_135372_(TAXMAN, false);
    }

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        // The key is written only when the flag is set, so saves of ordinary pursuers carry no
        // taxman entry.
        if (this.isTaxman()) {
            nbt.m_128379_(TAXMAN_NBT_KEY, true);
        }
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        // Overwrites the synced flag from the tag on every load, so a loaded entity always takes
        // the saved variant rather than whatever was set before.
        this.f_19804_.m_135381_(TAXMAN, nbt.m_128471_(TAXMAN_NBT_KEY));
    }

    public void markAsTaxman() {
        this.f_19804_.m_135381_(TAXMAN, true);
    }

    public boolean isTaxman() {
        return this.f_19804_.m_135370_(TAXMAN);
    }

    @Override
    protected boolean usesAcidPixels() {
        // A taxman never uses acid pixels, which also changes the landing puff that landEntrance
        // sends; other pursuers defer to the parent.
        return !this.isTaxman() && super.usesAcidPixels();
    }

    @Override
    protected Component m_5677_() {
        return this.isTaxman()
                ? new TextComponent("The Taxman")
                : super.m_5677_();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return this.isTaxman()
                ? ModSounds.GREED_TAXMAN_HURT
                : super.m_7975_(source);
    }

    @Override
    protected SoundEvent m_5592_() {
        return this.isTaxman()
                ? ModSounds.GREED_TAXMAN_DEATH
                : super.m_5592_();
    }

    /**
     * Starts the entrance fall; landing is handled in tickEntrance.
     */
    public void startEntranceDrop() {
        this.entranceDropping = true;

        // Reusing leap here
        this.setAttackState(STATE_ASCENDING);
    }

    public boolean isMakingEntrance() {
        // Covers both the fall and the 20-tick recovery, so callers can hold off other behaviour
        // until the landing animation has finished.
        return this.entranceDropping || this.entranceRecoveryTicks > 0;
    }

    private void tickEntrance() {
        if (this.entranceDropping) {
            // Reset on every tick of the drop, not only at landing, so the value cannot build up
            // over the fall.
            this.f_19789_ = 0.0F;
            if (this.m_20096_()) {
                this.landEntrance();
            }
        } else if (this.entranceRecoveryTicks > 0 && --this.entranceRecoveryTicks == 0) {
            this.setAttackState(STATE_NONE);
        }
    }

    private void landEntrance() {
        this.entranceDropping = false;
        this.entranceRecoveryTicks = ENTRANCE_RECOVERY_TICKS;
        // Switching from ASCENDING to SLAMMING is a state change, so the attack controller reloads
        // and plays the slam animation once.
        this.setAttackState(STATE_SLAMMING);

        // Particles and sound are sent only from a ServerLevel, so landing effects are produced
        // once and not duplicated on each side.
        if (this.f_19853_ instanceof ServerLevel server) {
            GreedPixelBurstMessage.sendGroundPuff(server, this.m_20182_(), this.usesAcidPixels(), ENTRANCE_LANDING_PIXEL_COUNT, ENTRANCE_LANDING_RADIUS);
            server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.GREED_TAXMAN_ARRIVE, SoundSource.HOSTILE, 1.0F, 1.0F);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Runs only where f_46443_ is true, the side on which the client-only drip method below
        // can run; m_6084_() must also hold.
        if (this.f_19853_.f_46443_ && this.isTaxman() && this.m_6084_()) {
            this.spawnTaxmanDrip();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void spawnTaxmanDrip() {
        if (!(this.f_19853_ instanceof ClientLevel clientLevel) || this.m_20145_()) {
            return;
        }

        // Drips are skipped entirely unless the particle setting is ALL, and the density roll
        // below then thins them further.
        if (Minecraft.m_91087_().f_91066_.f_92073_ != ParticleStatus.ALL) {
            return;
        }

        double dx = this.m_20185_() - this.f_19854_;
        double dz = this.m_20189_() - this.f_19856_;
        // Horizontal movement only; for example dx 0.005 and dz 0.008 give 0.000089, below 0.0001,
        // so the mob counts as idle.
        boolean isMoving = (dx * dx + dz * dz) > WALKING_MIN_DISTANCE_SQR;

        // Enraged takes priority over moving, so an enraged taxman drips every tick whether it
        // walks or stands.
        int interval;
        if (this.isEnraged()) {
            interval = TAXMAN_DRIP_INTERVAL_ENRAGED_TICKS;
        } else if (isMoving) {
            interval = TAXMAN_DRIP_INTERVAL_WALKING_TICKS;
        } else {
            interval = TAXMAN_DRIP_INTERVAL_IDLE_TICKS;
        }

        // Per-mob stagger by entity id so a group doesn't all drip in lockstep.
        if ((this.f_19797_ + this.m_142049_()) % interval != 0) {
            return;
        }

        if (!VaultParticleDensity.rollMobAmbientParticle(this.f_19853_)) {
            return;
        }

        double halfBoxWidth = this.m_20205_() / 2.0D;
        // Each random factor falls in [-1, 1), so X and Z land anywhere within the box width
        // around the centre, and Y lies 0.45 to 0.90 above the feet.
        double dripX = this.m_20185_() + (this.f_19796_.nextDouble() * 2.0D - 1.0D) * halfBoxWidth;
        double dripZ = this.m_20189_() + (this.f_19796_.nextDouble() * 2.0D - 1.0D) * halfBoxWidth;
        double dripY = this.m_20186_() + TAXMAN_DRIP_MIN_HEIGHT + this.f_19796_.nextDouble() * TAXMAN_DRIP_HEIGHT_SPREAD;

        GreedDripParticle.spawnDrip(clientLevel, dripX, dripY, dripZ);
    }

    @Override
    protected void m_8099_() {
        // The slam goal has priority 2 and is checked ahead of the swipe at 3; wandering and
        // looking come after both.
        this.f_21345_.m_25352_(2, new AcidPursuerGroundSlamGoal(this));
        this.f_21345_.m_25352_(3, new AcidPursuerSwipeGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // Retaliation at 1 outranks picking the nearest Player at 2 as a target.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_(new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // Entrance and enrage updates run only on the side where f_46443_ is false; the other side
        // sees the results through the synced values.
        if (this.f_19853_.f_46443_) {
            return;
        }

        this.tickEntrance();

        // For example 20 of 40 gives 0.5, which is at the threshold and so counts as enraged;
        // healing back above half clears it again.
        boolean isEnraged = (this.m_21223_() / this.m_21233_()) <= ENRAGE_THRESHOLD;
        // Writing only on a change avoids setting the synced value again every tick.
        if (isEnraged != this.isEnraged()) {
            this.setEnraged(isEnraged);
        }
    }

    public void setAttackState(byte state) {
        this.f_19804_.m_135381_(ATTACK_STATE, state);
    }

    public byte getAttackState() {
        return this.f_19804_.m_135370_(ATTACK_STATE);
    }

    public boolean isAttacking() {
        return this.getAttackState() != STATE_NONE;
    }

    /**
     * Enters the swipe state and runs the impact once the tell has elapsed.
     */
    public void startSwipe(Runnable impact) {
        this.setAttackState(STATE_SWIPING);
        // The state is cleared before impact runs, so anything the impact starts can set a new
        // state without being overwritten.
        this.startAfterTell(SWIPE_TELL_TICKS, () -> {
            this.setAttackState(STATE_NONE);
            impact.run();
        });
    }

    public boolean isSwiping() {
        return this.getAttackState() == STATE_SWIPING;
    }

    public void cancelSwipe() {
        // The guard leaves other states alone, so cancelling cannot cut short an entrance or a
        // slam.
        if (this.isSwiping()) {
            this.cancelTell();
            this.setAttackState(STATE_NONE);
        }
    }

    // Enraged at or below 50% HP
    public boolean isEnraged() {
        return this.f_19804_.m_135370_(ENRAGED);
    }

    public void setEnraged(boolean enraged) {
        this.f_19804_.m_135381_(ENRAGED, enraged);
    }

    /**
     * Enraged hits are scaled by 1.5, for example 8 becomes 12.
     */
    public float getDamageMultiplier() {
        return this.isEnraged() ? 1.5F : 1.0F;
    }

    // Cooldown reduction while enraged
    public int getCooldownReduction() {
        // A flat 25 while enraged and 0 otherwise; its unit is set by the goals that subtract it.
        return this.isEnraged() ? 25 : 0;
    }

    @Override
    public GreedNatives.Faction getFaction() {
        return GreedNatives.Faction.ACID;
    }

    @Override
    public void registerControllers(AnimationData data) {
        // The movement controller blends over 5 ticks, while the attack controller switches
        // instantly so the leap and slam start at once.
        data.addAnimationController(new AnimationController<>(this, "Movement", 5, this::movementController));
        data.addAnimationController(new AnimationController<>(this, "Attack", 0, this::attackController));
    }

    private <T extends IAnimatable> PlayState movementController(AnimationEvent<T> event) {
        // Stopping here while any attack state is set keeps walk and idle from playing over the
        // attack animations.
        if (this.isAttacking()) {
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

        byte state = this.getAttackState();
        if (state != this.prevAttackState) {
            this.prevAttackState = state;
            // A reload is needed because the attack animations play once; without it, going from
            // ASCENDING to SWIPING, which share the leap animation, would not restart it.
            if (state != STATE_NONE) {
                controller.markNeedsReload();
            }
        }

        switch (state) {
            case STATE_ASCENDING, STATE_SWIPING -> controller.setAnimation(LEAP_ANIM);
            case STATE_SLAMMING -> controller.setAnimation(SLAM_ANIM);
            // STATE_NONE, or any unknown byte, stops the attack controller and lets the movement
            // controller take over again.
            default -> {
                return PlayState.STOP;
            }
        }

        return PlayState.CONTINUE;
    }

    @Override
    public int tickTimer() {
        // Returns the same tick counter that the drip stagger uses.
        return this.f_19797_;
    }
}

/*
 * Runs an 80-tick grab-and-slam on a nearby player. At tick 10 the target is rooted by a
 * movement-speed modifier. Until tick 28 it is pushed upward with gravity off, and it is held
 * still until tick 35. Then it is dropped to the ground below and damaged. start gates on
 * cooldown, target state and a 5-block range, resets the phase flags and calls onStart, and onTick
 * then drives the phases from elapsedTicks. grabbedPlayer records who is held. releaseGrab,
 * reached from the abort, slam, finish and reset paths, removes the modifier and restores gravity.
 */
package selnenor.vault.entity.boss;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Grabs the player and yanks them up (via disabled gravity + upward motion),
 * then holds, then slams them down with massive damage.
 */
public class VesselGravitySlamHandler extends SpecialAttackHandler {
    /**
     * A fixed modifier id lets the root be detected if it is already present and removed again by
     * releaseGrab.
     */
    private static final UUID GRAVITY_STUN_UUID = UUID.fromString("b2c4e6f8-1a3b-5d7e-9f01-234567890abc");
    private static final int DURATION = 80; // 4s total
    /**
     * Phase timeline in elapsed ticks: grab at 10, lift through 27, hold from 28 to 34, slam at
     * 35, then idle until DURATION.
     */
    private static final int GRAB_TICK = 10; // 0.5s - grab the player
    private static final int LIFT_END_TICK = 28; // 1.4s - player at height
    private static final int SLAM_TICK = 35; // 1.75s - slam down
    private static final int COOLDOWN_TICKS = 160; // 8s
    /**
     * Applied on each lift tick. Over the 18 lift ticks (10 to 27) this adds up to 6.3 blocks if
     * each push moves the player in full.
     */
    private static final float LIFT_SPEED = 0.35f; // upward velocity per tick
    private static final float BASE_SLAM_DAMAGE = 40.0f;
    private static final double GRAB_RANGE = 5.0;

    private int cooldown;
    private boolean hasGrabbed;
    private boolean hasSlammed;
    @Nullable
    private Player target;
    @Nullable
    private Player grabbedPlayer;

    public VesselGravitySlamHandler(TheVesselEntity vessel) {
        super(vessel);
    }

    @Override
    public int getDuration() {
        return DURATION;
    }

    @Override
    public boolean canTrigger() {
        if (this.cooldown > 0) return false;
        if (!(this.vessel.m_5448_() instanceof Player player)) return false;
        if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) return false;
        // The trigger range of 5 is tighter than the 7-block check in grabPlayer, so a player who
        // steps back a little during the first 10 ticks is still caught.
        return this.vessel.m_20270_(player) <= GRAB_RANGE;
    }

    public void tickCooldown() {
        if (this.cooldown > 0) this.cooldown--;
    }

    @Override
    public boolean start() {
        if (!this.canTrigger()) return false;
        this.target = (Player) this.vessel.m_5448_();

        this.hasGrabbed = false;
        this.hasSlammed = false;
        this.grabbedPlayer = null;
        this.active = true;
        this.elapsedTicks = 0;

        this.onStart();
        return true;
    }

    @Override
    protected void onStart() {
        this.vessel.setCurrentAttack("spell_gravity_slam");
        this.vessel.m_21573_().m_26573_();
        this.vessel.faceTarget(this.target);

        if (this.vessel.f_19853_ instanceof ServerLevel) {
            this.vessel.f_19853_.m_6263_(null, this.vessel.m_20185_(), this.vessel.m_20186_(), this.vessel.m_20189_(),
                    SoundEvents.f_11880_, SoundSource.HOSTILE, 1.5f, 0.8f);
        }
    }

    @Override
    protected void onTick() {
        if (this.target == null || !this.target.m_6084_()) {
            // Releasing before finishing means a target that dies or is cleared mid-lift is not
            // left rooted or floating.
            this.releaseGrab();
            this.finish();
            return;
        }

        this.vessel.faceTarget(this.target);

        // Grab the player
        if (!this.hasGrabbed && this.elapsedTicks >= GRAB_TICK) {
            this.grabPlayer();
            // Marked even when grabPlayer found the target beyond 7 blocks. In that case
            // grabbedPlayer stays null, the lift and hold steps are skipped, and slamPlayer does
            // nothing.
            this.hasGrabbed = true;
        }

        // Lifting phase: force upward motion
        if (this.hasGrabbed && this.grabbedPlayer != null && this.elapsedTicks < LIFT_END_TICK) {
            // On each lift tick, gravity is disabled again and the velocity is reset to straight
            // up. The player is flagged so the new motion is sent, and fall distance is zeroed so
            // the rise causes no fall damage.
            this.grabbedPlayer.m_20242_(true);
            this.grabbedPlayer.m_20334_(0, LIFT_SPEED, 0);
            this.grabbedPlayer.f_19864_ = true;
            this.grabbedPlayer.f_19789_ = 0;

            // Dangling particles
            if (this.vessel.f_19853_ instanceof ServerLevel serverLevel && this.elapsedTicks % 3 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_123789_,
                        this.grabbedPlayer.m_20185_(), this.grabbedPlayer.m_20186_(), this.grabbedPlayer.m_20189_(),
                        5, 0.3, 0.3, 0.3, 0.05);
                serverLevel.m_8767_(ParticleTypes.f_123809_,
                        this.grabbedPlayer.m_20185_(), this.grabbedPlayer.m_20186_() - 0.5, this.grabbedPlayer.m_20189_(),
                        3, 0.2, 0.0, 0.2, 0.5);
            }
        }

        // Hold at top (no movement)
        if (this.hasGrabbed && this.grabbedPlayer != null
                && this.elapsedTicks >= LIFT_END_TICK && this.elapsedTicks < SLAM_TICK) {
            // Zero velocity each tick keeps the player hanging at the top, since gravity is still
            // off from the lift.
            this.grabbedPlayer.m_20334_(0, 0, 0);
            this.grabbedPlayer.f_19864_ = true;

            if (this.vessel.f_19853_ instanceof ServerLevel serverLevel && this.elapsedTicks % 2 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_123760_,
                        this.grabbedPlayer.m_20185_(), this.grabbedPlayer.m_20186_() + 0.5, this.grabbedPlayer.m_20189_(),
                        8, 0.4, 0.4, 0.4, 0.1);
            }
        }

        // Slam!
        if (!this.hasSlammed && this.elapsedTicks >= SLAM_TICK) {
            // Runs once at tick 35 whether or not the grab worked. Afterwards releaseGrab has
            // nulled grabbedPlayer, so the ticks left until 80 only keep facing the target.
            this.slamPlayer();
            this.hasSlammed = true;
        }
    }

    private void grabPlayer() {
        // Distance is measured again because the target may have moved since start; beyond 7
        // blocks nothing is grabbed.
        if (this.vessel.m_20270_(this.target) > 7.0) return; // too far to grab

        this.grabbedPlayer = this.target;

        // Root the player in place
        AttributeInstance speedAttr = this.grabbedPlayer.m_21051_(Attributes.f_22279_);
        // A MULTIPLY_TOTAL amount of -1.0 scales movement speed by (1 - 1) = 0. The lookup keeps a
        // second copy from being added when one is already present.
        if (speedAttr != null && speedAttr.m_22111_(GRAVITY_STUN_UUID) == null) {
            speedAttr.m_22118_(new AttributeModifier(
                    GRAVITY_STUN_UUID,
                    "Vessel gravity grab",
                    -1.0, // fully stop
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }

        if (this.vessel.f_19853_ instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, this.grabbedPlayer.m_20185_(), this.grabbedPlayer.m_20186_(), this.grabbedPlayer.m_20189_(),
                    SoundEvents.f_11862_, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
    }

    private void slamPlayer() {
        Player p = this.grabbedPlayer;
        if (p == null) return;

        // Release
        p.m_20242_(false);

        // Check ground below and teleport to it for reliable slam
        double groundY = this.findGroundY(p.m_20185_(), p.m_20186_(), p.m_20189_());
        // Moves the player straight down to the found ground height before the damage, so the slam
        // lands at whatever height the player reached.
        p.m_6021_(p.m_20185_(), groundY, p.m_20189_());
        p.m_20334_(0, 0, 0);
        p.f_19864_ = true;
        p.f_19789_ = 0;

        // MASSIVE damage
        p.f_19802_ = 0;
        // The base 40 passes through the vessel's getScaledDamage, so the dealt amount depends on
        // that method.
        p.m_6469_(DamageSource.m_19370_(this.vessel),
                this.vessel.getScaledDamage(BASE_SLAM_DAMAGE));

        // Stun - slowness 4 (2 seconds)
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3, false, false));

        if (this.vessel.f_19853_ instanceof ServerLevel serverLevel) {
            Vec3 pos = p.m_20182_();
            serverLevel.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    SoundEvents.f_11668_, SoundSource.HOSTILE, 2.0f, 0.4f);
            serverLevel.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0f, 0.7f);

            // Ground slam particles
            BlockState groundBlock = serverLevel.m_8055_(new BlockPos(pos.f_82479_, pos.f_82480_ - 0.5, pos.f_82481_));
            // The dust particles use the block half a block under the player's feet, or a fixed
            // block's default state when that spot is air.
            if (groundBlock.m_60795_()) groundBlock = Blocks.f_50069_.m_49966_();
            BlockParticleOption groundParticle = new BlockParticleOption(ParticleTypes.f_123794_, groundBlock);

            serverLevel.m_8767_(groundParticle,
                    pos.f_82479_, pos.f_82480_ + 0.1, pos.f_82481_,
                    40, 1.0, 0.2, 1.0, 0.4);
            serverLevel.m_8767_(ParticleTypes.f_123796_,
                    pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_,
                    15, 0.8, 0.1, 0.8, 0.06);
            serverLevel.m_8767_(ParticleTypes.f_123813_,
                    pos.f_82479_, pos.f_82480_ + 0.1, pos.f_82481_,
                    2, 0.3, 0.0, 0.3, 0.0);
        }

        this.releaseGrab();
    }

    private double findGroundY(double x, double y, double z) {
        // Scans at most 20 blocks down from the player's block. Example: from y = 70.3, with air
        // from 70 down to 65 and a solid block at 64, i = 6 hits 64 and returns 65.0, the top of
        // that block. With no solid block in range, the player's own y is returned and no drop
        // happens.
        for (int i = 0; i < 20; i++) {
            BlockPos testPos = new BlockPos(x, y - i, z);
            if (!this.vessel.f_19853_.m_8055_(testPos).m_60795_()) {
                return testPos.m_123342_() + 1.0;
            }
        }
        return y; // fallback
    }

    /**
     * Package-private and idempotent: it acts only while grabbedPlayer is set and then clears it,
     * so the several end paths can all call it.
     */
    void releaseGrab() {
        if (this.grabbedPlayer != null) {
            AttributeInstance speedAttr = this.grabbedPlayer.m_21051_(Attributes.f_22279_);
            if (speedAttr != null) {
                speedAttr.m_22120_(GRAVITY_STUN_UUID);
            }
            this.grabbedPlayer.m_20242_(false);
            this.grabbedPlayer.f_19789_ = 0;
            this.grabbedPlayer = null;
        }
    }

    @Override
    protected void onFinish() {
        this.releaseGrab();
        // The 160-tick cooldown starts only here; onReset leaves it unchanged.
        this.cooldown = COOLDOWN_TICKS;
        this.target = null;
    }

    @Override
    protected void onReset() {
        // Releases the player and clears the phase flags without starting the cooldown.
        this.releaseGrab();
        this.hasGrabbed = false;
        this.hasSlammed = false;
        this.target = null;
    }
}

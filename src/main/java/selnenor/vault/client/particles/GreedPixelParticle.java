package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A gold pixel of a greed burst: it bursts from the source position, scatters for a
 * few ticks, then homes in on the target and vanishes, playing a chime once per burst.
 */
@OnlyIn(Dist.CLIENT)
public class GreedPixelParticle extends GreedPixelBaseParticle {
    // Blocks around the source each pixel randomizes its start position within.
    private static final double SPAWN_SPREAD = 0.25D;
    // Aim slightly above the feet of the target.
    private static final double TARGET_HEIGHT_ABOVE_FEET = 0.15D;
    // Inside this distance the pixel considers itself to have reached the target.
    private static final double ARRIVAL_DISTANCE = 0.3D;
    // Per-tick damping applied to the burst velocity while the pixel still scatters.
    private static final double BURST_DRAG = 0.8D;
    // Homing speed ramps from this, accelerating until the pixel reaches the target.
    private static final double INITIAL_HOMING_SPEED = 0.2D;
    private static final double HOMING_ACCELERATION = 1.3D;
    private static final double MAX_HOMING_SPEED = 1.6D;
    // How strongly the pixel steers toward the target each tick.
    private static final double STEERING_STRENGTH = 0.5D;
    // Ticks of scattering before the pixel starts homing, randomized per pixel.
    private static final int MIN_HOMING_DELAY_TICKS = 3;
    private static final int HOMING_DELAY_SPREAD_TICKS = 6;
    // Safety cap so a pixel can never live forever.
    private static final int MAX_LIFETIME_TICKS = 60;
    // DECREASED particle setting spawns a third of the pixels.
    private static final int DECREASED_PARTICLES_DIVISOR = 3;
    // Game time of the last chime, so bursts arriving in the same tick chime only once.
    private static long lastChimeGameTime = Long.MIN_VALUE;

    private final Entity target;
    private final Burst burst;
    private final int homingStartAge;
    // Current homing speed in blocks per tick; ramps up each homing tick.
    private double homingSpeed = INITIAL_HOMING_SPEED;
    // Set once the homing step puts us within arrival distance of the target.
    private boolean reachedTarget;

    private GreedPixelParticle(ClientLevel level, double x, double y, double z,
                               Entity target, Burst burst, RandomSource random) {
        // Each axis is offset by -0.25 to 0.25 blocks from the source.
        super(level, x + (random.nextDouble() * 2.0D - 1.0D) * SPAWN_SPREAD,
                y + (random.nextDouble() * 2.0D - 1.0D) * SPAWN_SPREAD,
                z + (random.nextDouble() * 2.0D - 1.0D) * SPAWN_SPREAD,
                GOLD_COLORS, random);
        this.target = target;
        this.burst = burst;
        // 3 plus 0..6, so homing begins somewhere between tick 3 and tick 9.
        this.homingStartAge = MIN_HOMING_DELAY_TICKS + random.nextInt(HOMING_DELAY_SPREAD_TICKS + 1);
        // Initial burst: scatter sideways and upward before homing.
        this.f_107215_ = (random.nextDouble() * 2.0D - 1.0D) * 0.18D;
        // Vertical speed is 0.05 to 0.23 per tick, always upward. Sideways speed stays within
        // ±0.18.
        this.f_107216_ = 0.05D + random.nextDouble() * 0.18D;
        this.f_107217_ = (random.nextDouble() * 2.0D - 1.0D) * 0.18D;
        this.f_107219_ = false; // no block collision
        this.f_107225_ = MAX_LIFETIME_TICKS;
    }

    /**
     * Spawns a greed burst of {@code pixelCount} pixels flying from the source to {@code target}.
     * {@code seed} drives all random color/motion choices, so a given seed renders identically.
     * A positive {@code value} also shows a "+value" readout at the burst center when enabled.
     */
    public static void spawnBurst(ClientLevel level, double x, double y, double z,
                                  Entity target, int pixelCount, int value, long seed) {
        if (pixelCount <= 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ParticleEngine particleEngine = minecraft.f_91061_;
        // All pixels share one seeded random and draw from it in spawn order. Adding or reordering
        // a draw in the constructors changes every later pixel of the burst.
        RandomSource random = JavaRandom.ofInternal(seed);
        // The burst gets the full count, so the chime pitch does not change with the particle
        // setting.
        Burst burst = new Burst(pixelCount);

        // For 10 pixels: ALL spawns 10, DECREASED 3, MINIMAL 1. For 2 pixels DECREASED still
        // spawns 1, because of the max.
        int pixelsToSpawn = applyParticleSetting(pixelCount, minecraft.f_91066_.f_92073_);
        for (int i = 0; i < pixelsToSpawn; i++) {
            particleEngine.m_107344_(new GreedPixelParticle(level, x, y, z, target, burst, random));
        }
        if (value > 0 && ModOptions.ELIXIR_ORB_NUMBERS.getValue()) {
            particleEngine.m_107344_(new GreedValueParticle(level, x, y, z, value));
        }
    }

    // Particle settings only thin the visuals, not the chime pitch: DECREASED thins the pixels by
    // DECREASED_PARTICLES_DIVISOR and MINIMAL spawns a single pixel.
    private static int applyParticleSetting(int pixelCount, ParticleStatus particleSetting) {
        return switch (particleSetting) {
            case ALL -> pixelCount;
            case DECREASED -> Math.max(1, pixelCount / DECREASED_PARTICLES_DIVISOR);
            case MINIMAL -> 1;
        };
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // Arrival is handled one tick after the landing move, so that move gets drawn. It is
        // checked before the lifetime cap, so a pixel landing on its last tick still chimes.
        if (reachedTarget) {
            burst.onPixelReachedTarget(this.f_107208_, target);
            this.m_107274_();
            return;
        }
        // Post-increment: the cap test sees the old count, the homing test below sees the new one.
        if (this.f_107224_++ >= this.f_107225_ || this.target.m_146910_()) {
            this.m_107274_();
            return;
        }

        if (this.f_107224_ < this.homingStartAge) {
            // Scatter phase: the burst velocity slows down before homing starts.
            this.f_107215_ *= BURST_DRAG;
            this.f_107216_ *= BURST_DRAG;
            this.f_107217_ *= BURST_DRAG;
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
            return;
        }

        flyTowardsTarget();
    }

    private void flyTowardsTarget() {
        Vec3 toTarget = new Vec3(
                this.target.m_20185_() - this.f_107212_,
                (this.target.m_20186_() + TARGET_HEIGHT_ABOVE_FEET) - this.f_107213_,
                this.target.m_20189_() - this.f_107214_);
        double distance = toTarget.m_82553_();
        // The threshold grows with homing speed, so a fast pixel cannot step past the target. The
        // last move is the exact remaining offset.
        if (distance <= Math.max(ARRIVAL_DISTANCE, this.homingSpeed)) {
            // Land on the target, then vanish and chime on the next tick.
            this.reachedTarget = true;
            this.m_6257_(toTarget.f_82479_, toTarget.f_82480_, toTarget.f_82481_);
            return;
        }

        // Steer the current velocity toward the target and ramp up the speed so the
        // pixel accelerates toward it.
        Vec3 desired = toTarget.m_82490_(this.homingSpeed / distance);
        // Velocity moves halfway toward the desired one each tick. From 0 toward 0.4 it goes 0.2,
        // then 0.3.
        this.f_107215_ += (desired.f_82479_ - this.f_107215_) * STEERING_STRENGTH;
        this.f_107216_ += (desired.f_82480_ - this.f_107216_) * STEERING_STRENGTH;
        this.f_107217_ += (desired.f_82481_ - this.f_107217_) * STEERING_STRENGTH;
        // Speed runs 0.2, 0.26, 0.338, … and hits the 1.6 cap on the eighth ramp, since 0.2 × 1.3⁸
        // ≈ 1.63.
        this.homingSpeed = Math.min(MAX_HOMING_SPEED, this.homingSpeed * HOMING_ACCELERATION);
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
    }

    /**
     * State shared by all pixels of one burst: a {@link Burst} is created per {@link
     * #spawnBurst} call.
     * <p>
     * The first pixel to reach the target plays the chime, pitched by the burst's pixel count.
     */
    private static final class Burst {
        // Pixel count at which the chime reaches its highest pitch (1.5f).
        private static final int PIXEL_COUNT_FOR_HIGHEST_PITCH = 40;
        // Chime pitch range for pixelCount 1..PIXEL_COUNT_FOR_HIGHEST_PITCH → 0.9f..1.5f.
        private static final float LOWEST_PITCH = 0.9F;
        private static final float PITCH_RANGE = 0.6F;

        private final float chimePitch;
        private boolean chimePlayed;

        /**
         * 1 pixel gives pitch 0.915, 20 pixels give 1.2, 40 or more give 1.5.
         */
        private Burst(int pixelCount) {
            // More pixels → higher chime.
            this.chimePitch = LOWEST_PITCH + PITCH_RANGE * Math.min(1.0F, pixelCount / (float) PIXEL_COUNT_FOR_HIGHEST_PITCH);
        }

        // Plays the chime at most once per burst and at most once per game tick across bursts.
        private void onPixelReachedTarget(ClientLevel level, Entity target) {
            // Starting lastChimeGameTime at Long.MIN_VALUE lets the first chime through. The field
            // is static, so the per-tick limit spans every burst.
            if (chimePlayed || lastChimeGameTime == level.m_46467_()) {
                return;
            }
            chimePlayed = true;
            lastChimeGameTime = level.m_46467_();
            level.m_7785_(target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, chimePitch, false);
        }
    }
}

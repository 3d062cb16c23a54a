/*
 * The chained setters change shared fields, and pop() reads them when it creates particles, so new
 * settings apply only to later bursts. Call tick() once per game tick to step and expire
 * particles. Call render() every frame with the partial tick, so each square is drawn between its
 * previous and current position. Each Particle stores its own rolled speed, colour, delay and
 * lifespan.
 */
package selnenor.vault.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A screen-space particle emitter for GUIs. Set it up with the chained range setters; pop()
 * spawns a burst inside the spawn area (angles in degrees, 0 pointing right, counter-clockwise
 * upward), tick() moves the particles and render() draws them as small squares that shrink as
 * they age.
 */
public class ScreenParticle {

    protected Random random = new Random();
    protected int[] colors = new int[]{0xFFFFFFFF};
    /**
     * The angle bounds are stored in radians because angleRange converts the degree inputs once.
     */
    protected float angleMin;
    protected float angleMax;
    protected float speedMin;
    protected float speedMax;
    protected int delayMin;
    protected int delayMax;
    protected int lifetimeMin = 20;
    protected int lifetimeMax = 20;
    protected int sizeMin = 1;
    protected int sizeMax = 1;
    protected int quantityMin = 1;
    protected int quantityMax = 1;
    protected Vec3 spawnerPos = new Vec3(0, 0, 0);
    protected float spawnerWidth;
    protected float spawnerHeight;
    protected float gravity;
    protected List<Particle> particles = new LinkedList<>();

    public ScreenParticle angleRange(float min, float max) {
        this.angleMin = (float) Math.toRadians(min);
        this.angleMax = (float) Math.toRadians(max);
        return this;
    }

    public ScreenParticle speedRange(float min, float max) {
        this.speedMin = min;
        this.speedMax = max;
        return this;
    }

    public ScreenParticle delayRange(int min, int max) {
        this.delayMin = min;
        this.delayMax = max;
        return this;
    }

    public ScreenParticle lifespanRange(int min, int max) {
        this.lifetimeMin = min;
        this.lifetimeMax = max;
        return this;
    }

    public ScreenParticle sizeRange(int min, int max) {
        this.sizeMin = min;
        this.sizeMax = max;
        return this;
    }

    public ScreenParticle quantityRange(int min, int max) {
        this.quantityMin = min;
        this.quantityMax = max;
        return this;
    }

    public ScreenParticle spawnedPosition(int x, int y) {
        this.spawnerPos = new Vec3(x, y, 0);
        return this;
    }

    public ScreenParticle spawnedWidthHeight(int width, int height) {
        this.spawnerWidth = width;
        this.spawnerHeight = height;
        return this;
    }

    /**
     * Pixels per tick added to the downward speed of new particles each tick.
     */
    public ScreenParticle gravity(float gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * The ARGB colours new particles pick from.
     */
    public ScreenParticle colors(int... colors) {
        if (colors.length > 0) {
            this.colors = colors;
        }

        return this;
    }

    public boolean isEmpty() {
        return this.particles.isEmpty();
    }

    public void pop() {
        this.pop(1.0F, 1.0F);
    }

    public void pop(float velocityMul, float quantityMul) {
        // The rolled count is scaled and then truncated. For example, a roll of 5 with a
        // quantityMul of 0.5 gives 2, and a multiplier that is small enough gives no particles at
        // all.
        int count = (int) (this.rollInt(this.quantityMin, this.quantityMax) * quantityMul);

        for (int i = 0; i < count; i++) {
            Particle particle = new Particle();
            particle.rollSpeed += Mth.m_144924_(this.random, 0F, 20F);
            particle.roll = particle.rollSpeed * this.random.nextInt(20);
            // A unit vector pointing right is rotated by the negated angle, because screen y grows
            // downward. It is then scaled by the rolled speed and by velocityMul.
            particle.velocity = new Vec3(1F, 0F, 0F)
                    .m_82535_(-this.rollFloat(this.angleMin, this.angleMax))
                    .m_82490_(this.rollFloat(this.speedMin, this.speedMax))
                    .m_82490_(velocityMul);
            // This acceleration is added every tick. It combines a small random vertical drift
            // with the gravity that was set when the particle spawned.
            particle.velocityAdded = new Vec3(0F, Mth.m_144924_(this.random, -0.02F, 0.02F) + this.gravity, 0F);
            particle.size = this.rollInt(this.sizeMin, this.sizeMax);
            // The spawn point is uniform within the rectangle whose top-left corner is spawnerPos.
            particle.pos = new Vec3(this.spawnerPos.f_82479_ + Mth.m_144924_(this.random, 0.0F, this.spawnerWidth),
                    this.spawnerPos.f_82480_ + Mth.m_144924_(this.random, 0.0F, this.spawnerHeight), 0.0);
            // Setting the previous position equal to the current one keeps the first frame from
            // interpolating from the origin.
            particle.posO = particle.pos;
            particle.rollDir = this.random.nextBoolean() ? -1 : 1;
            particle.color = this.colors[this.random.nextInt(this.colors.length)];
            particle.tickDelay = this.rollInt(this.delayMin, this.delayMax);
            // A lifespan of at least 1 keeps render's age ratio from dividing by zero.
            particle.ticksLifespan = Math.max(1, this.rollInt(this.lifetimeMin, this.lifetimeMax));
            this.particles.add(particle);
        }
    }

    public void tick() {
        for (Particle particle : this.particles) {
            // A delayed particle neither moves nor ages, so its whole life starts later.
            if (particle.hasDelay()) {
                particle.tickDelay--;
                continue;
            }

            // The old position is saved before moving, for render's interpolation.
            particle.posO = particle.pos;
            particle.roll += particle.rollSpeed * particle.rollDir;
            particle.pos = particle.pos.m_82549_(particle.velocity);
            // Drag is applied before acceleration; for example, a speed of 10 becomes 9.7 and then
            // gains velocityAdded.
            particle.velocity = particle.velocity.m_82490_(0.97);
            particle.velocity = particle.velocity.m_82549_(particle.velocityAdded);
            particle.ticksLived++;
        }

        // Particles are removed after the loop so the list is not changed while it is being
        // iterated.
        this.particles.removeIf(Particle::shouldDespawn);
    }

    public void render(PoseStack poseStack, float partialTick) {
        for (Particle particle : this.particles) {
            if (particle.hasDelay()) {
                continue;
            }

            // The position is interpolated by partialTick and shifted back by half the size, so
            // the square is centred on the particle.
            double x = Mth.m_14139_(partialTick, particle.posO.f_82479_, particle.pos.f_82479_) - particle.size / 2D;
            double y = Mth.m_14139_(partialTick, particle.posO.f_82480_, particle.pos.f_82480_) - particle.size / 2D;
            // The scale equals 1 - (age/lifespan)^5, so a particle stays near full size and then
            // shrinks fast: about 0.97 halfway through and about 0.41 at 90% of its life.
            float scale = 1.0F - (float) Math.pow((float) particle.ticksLived / particle.ticksLifespan, 5);
            // The push and pop keep each particle's translation and scale from carrying over to
            // the next one.
            poseStack.m_85836_();
            poseStack.m_85837_(x, y, 0.0);
            poseStack.m_85841_(scale, scale, 1.0F);
            GuiComponent.m_93172_(poseStack, 0, 0, particle.size, particle.size, particle.color);
            poseStack.m_85849_();
        }

        RenderSystem.m_69478_();
    }

    private int rollInt(int min, int max) {
        // The range is inclusive; for example, 3..5 gives nextInt(3) + 3. A max at or below min
        // returns min.
        return max <= min ? min : this.random.nextInt(max - min + 1) + min;
    }

    private float rollFloat(float min, float max) {
        // Unlike rollInt, this range never returns max itself.
        return max <= min ? min : this.random.nextFloat() * (max - min) + min;
    }

    /**
     * One particle on screen.
     */
    public static class Particle {
        public Vec3 pos = Vec3.f_82478_;
        public Vec3 posO = Vec3.f_82478_;
        public Vec3 velocity = Vec3.f_82478_;
        public Vec3 velocityAdded = Vec3.f_82478_;
        public int size = 1;
        public float roll;
        public float rollSpeed;
        public int rollDir = 1;
        public int color = 0xFFFFFFFF;
        public int tickDelay;
        public int ticksLifespan = 20;
        public int ticksLived;

        public boolean hasDelay() {
            return this.tickDelay > 0;
        }

        /**
         * A particle expires once its ticks lived reach its lifespan; tick() then removes it.
         */
        public boolean shouldDespawn() {
            return this.ticksLived >= this.ticksLifespan;
        }
    }
}

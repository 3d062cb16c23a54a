/*
 * Draws the local air-jump and slime-bounce effects. play and playSlimeBounce each draw a ring of
 * colored pixel particles around the feet and play a sound, while puffAt draws the air ring alone.
 * All three do nothing outside a ClientLevel, and all randomness comes from one shared
 * RandomSource seeded from the nano clock.
 */
package selnenor.vault.client;

import selnenor.vault.client.particles.DelayedPixelParticle;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Local puff and sound effects for air jumps and slime bounces: a ring of colored pixels around
 * the feet.
 */
@OnlyIn(Dist.CLIENT)
public final class AirJumpVisuals {

    private static final int[] AIR_COLORS = {0xEAF4F7, 0xFFFFFF, 0xD9EBF1, 0xF5FBFD};
    private static final int[] SLIME_COLORS = {0x7BC95B, 0x9BE27A, 0x5BA53E, 0xC5F5A8};
    private static final float SLIME_SOUND_VOLUME = 0.5F;

    private static final int PUFF_PIXELS = 14;
    private static final int PUFF_PIXEL_SIZE = 2;
    /** Radius of the ring of pixels around the feet. */
    private static final double PUFF_START_RADIUS = 0.4;
    private static final double PUFF_SPREAD_SPEED = 0.16;
    /**
     * Full jitter width, so each axis is offset by up to half of it, ±0.04.
     */
    private static final double PUFF_JITTER = 0.08;
    private static final double PUFF_DRAG = 0.84;
    /**
     * Lifetimes run from 7 to 13 ticks, because the spread is nextInt's exclusive bound.
     */
    private static final int PUFF_SHORTEST_LIFE_TICKS = 7;
    private static final int PUFF_LIFE_SPREAD_TICKS = 7;
    private static final float PUFF_HOLD_SHARE = 0.4F;

    private static final float SOUND_VOLUME = 0.7F;
    private static final float SOUND_PITCH = 1.2F;

    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    private AirJumpVisuals() {

    }

    /** Local effect for one player at their feet: a low, quick puff plus the air-jump sound. */
    public static void play(Level world, Vec3 feet) {
        if (!(world instanceof ClientLevel level)) {
            return;
        }
        puffRing(level, feet, AIR_COLORS);
        world.m_7785_(feet.f_82479_, feet.f_82480_, feet.f_82481_, ModSounds.AIR_JUMP, SoundSource.PLAYERS, SOUND_VOLUME, SOUND_PITCH, false);
    }

    /** The air-jump puff without its sound. */
    public static void puffAt(Level world, Vec3 feet) {
        if (world instanceof ClientLevel level) {
            puffRing(level, feet, AIR_COLORS);
        }
    }

    /** The same ring of pixels in slime colors, with the slime bounce sound. */
    public static void playSlimeBounce(Level world, Vec3 feet) {
        if (!(world instanceof ClientLevel level)) {
            return;
        }
        puffRing(level, feet, SLIME_COLORS);
        world.m_7785_(feet.f_82479_, feet.f_82480_, feet.f_82481_, ModSounds.SLIME_BOUNCE, SoundSource.BLOCKS, SLIME_SOUND_VOLUME, 1.0F, false);
    }

    /** A ring of pixels around the feet, spreading outward. */
    private static void puffRing(ClientLevel level, Vec3 feet, int[] colors) {
        ParticleEngine particles = Minecraft.m_91087_().f_91061_;
        // The pixel count scales with the particle setting. If it comes out as 0 the loop never
        // runs.
        int pixels = GreedDripParticle.scaleForParticleSetting(PUFF_PIXELS);
        // A random starting angle keeps successive rings from lining up.
        double faceYaw = RANDOM.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < pixels; i++) {
            // Pixels sit evenly on the circle, so 14 pixels are 2π/14 apart. Each one moves
            // outward along its own direction at 0.16, with no vertical speed.
            double angle = faceYaw + (i * Math.PI * 2.0) / pixels;
            double dirX = Math.cos(angle);
            double dirZ = Math.sin(angle);
            double x = feet.f_82479_ + dirX * PUFF_START_RADIUS + jitter();
            double y = feet.f_82480_ + jitter();
            double z = feet.f_82481_ + dirZ * PUFF_START_RADIUS + jitter();
            int lifetime = PUFF_SHORTEST_LIFE_TICKS + RANDOM.nextInt(PUFF_LIFE_SPREAD_TICKS);
            // A drag of 0.84 slows the outward spread. The given palette and the shared RANDOM are
            // handed to every particle.
            DelayedPixelParticle pixel = new DelayedPixelParticle(
                    level, x, y, z,
                    dirX * PUFF_SPREAD_SPEED, 0.0, dirZ * PUFF_SPREAD_SPEED,
                    PUFF_DRAG,
                    0.0F, lifetime, colors, RANDOM
            );
            particles.m_107344_(pixel.withPixels(PUFF_PIXEL_SIZE).withHold(PUFF_HOLD_SHARE));
        }
    }

    private static double jitter() {
        return (RANDOM.nextDouble() - 0.5) * PUFF_JITTER;
    }
}

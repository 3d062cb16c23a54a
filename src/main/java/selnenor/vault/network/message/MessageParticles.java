package selnenor.vault.network.message;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only drawing shared by the particle messages of this package that have no look class of
 * their own: bursts, rings and lines of one particle type. Every method does nothing while no
 * client level is loaded, so a message arriving between worlds is dropped.
 */
@OnlyIn(Dist.CLIENT)
final class MessageParticles {
    private static final Random RANDOM = new Random();

    private MessageParticles() {
    }

    static ClientLevel level() {
        return Minecraft.m_91087_().f_91073_;
    }

    /**
     * Spawns count particles within spread of the centre, each thrown outwards and upwards at up to
     * speed blocks per tick.
     */
    static void burst(ParticleOptions type, Vec3 center, int count, double spread, double speed) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            double dx = (RANDOM.nextDouble() - 0.5D) * 2.0D;
            double dy = RANDOM.nextDouble();
            double dz = (RANDOM.nextDouble() - 0.5D) * 2.0D;
            level.m_7106_(type, center.f_82479_ + dx * spread, center.f_82480_ + dy * spread, center.f_82481_ + dz * spread,
                    dx * speed, dy * speed, dz * speed);
        }
    }

    /**
     * Same as burst, tinted with an 0xRRGGBB colour; particles the engine refuses are skipped.
     */
    static void coloredBurst(ParticleOptions type, Vec3 center, int count, double spread, double speed, int rgb) {
        if (level() == null) {
            return;
        }
        float red = ((rgb >>> 16) & 0xFF) / 255.0F;
        float green = ((rgb >>> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        for (int i = 0; i < count; i++) {
            double dx = (RANDOM.nextDouble() - 0.5D) * 2.0D;
            double dy = RANDOM.nextDouble();
            double dz = (RANDOM.nextDouble() - 0.5D) * 2.0D;
            Particle particle = Minecraft.m_91087_().f_91061_.m_107370_(type,
                    center.f_82479_ + dx * spread, center.f_82480_ + dy * spread, center.f_82481_ + dz * spread,
                    dx * speed, dy * speed, dz * speed);
            if (particle != null) {
                particle.m_107253_(red, green, blue);
            }
        }
    }

    /**
     * A flat ring of count particles at the given radius around the centre, drifting outwards at
     * speed.
     */
    static void ring(ParticleOptions type, Vec3 center, double radius, int count, double speed) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            level.m_7106_(type, center.f_82479_ + cos * radius, center.f_82480_, center.f_82481_ + sin * radius,
                    cos * speed, 0.0D, sin * speed);
        }
    }

    /**
     * Particles spaced perBlock to the block along the segment from start to end.
     */
    static void line(ParticleOptions type, Vec3 start, Vec3 end, double perBlock) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        Vec3 segment = end.m_82546_(start);
        int count = Math.max(1, (int) Math.ceil(segment.m_82553_() * perBlock));
        for (int i = 0; i <= count; i++) {
            Vec3 at = start.m_82549_(segment.m_82490_((double) i / count));
            level.m_7106_(type, at.f_82479_, at.f_82480_, at.f_82481_, 0.0D, 0.0D, 0.0D);
        }
    }
}

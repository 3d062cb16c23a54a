/*
 * Sends a coloured particle stream from the server to the client. encode writes the start and
 * target points as three doubles each, followed by the colour as an int; decode rebuilds them in
 * the same order; handle queues spawn on the game thread. spawn splits the colour into red, green
 * and blue fractions, then asks f_91061_ for PARTICLES particles scattered around the start point.
 * Each particle that comes back as an AbsorbingParticle is given the target point and the colour.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.AbsorbingParticle;
import selnenor.vault.init.ModParticles;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Draws a stream of absorbing particles that leave one point and home in on another, tinted with
 * an 0xRRGGBB colour (a minion feeding its elite, a proxy feeding its controller).
 */
public class AbsorbingParticleMessage {
    /**
     * Each message makes this many particle requests.
     */
    private static final int PARTICLES = 12;
    /**
     * The width of the scatter box around the start point: each coordinate is offset by (r - 0.5)
     * * SPREAD, which gives -0.125 to +0.125.
     */
    private static final double SPREAD = 0.25D;

    private final Vec3 from;
    private final Vec3 to;
    private final int color;

    public AbsorbingParticleMessage(Vec3 from, Vec3 to, int color) {
        this.from = from;
        this.to = to;
        this.color = color;
    }

    /**
     * Order: the start point, the target point, then the colour.
     */
    public static void encode(AbsorbingParticleMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.from.f_82479_);
        buffer.writeDouble(message.from.f_82480_);
        buffer.writeDouble(message.from.f_82481_);
        buffer.writeDouble(message.to.f_82479_);
        buffer.writeDouble(message.to.f_82480_);
        buffer.writeDouble(message.to.f_82481_);
        buffer.writeInt(message.color);
    }

    public static AbsorbingParticleMessage decode(FriendlyByteBuf buffer) {
        Vec3 from = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        Vec3 to = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        return new AbsorbingParticleMessage(from, to, buffer.readInt());
    }

    public static void handle(AbsorbingParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> spawn(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawn(AbsorbingParticleMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Worked example: 0x40FF80 gives red 0x40/255 ≈ 0.25, green 1.0 and blue 0x80/255 ≈ 0.50.
        // The unsigned shift and the 0xFF mask drop any bits above the low 24.
        float red = ((message.color >>> 16) & 0xFF) / 255.0F;
        float green = ((message.color >>> 8) & 0xFF) / 255.0F;
        float blue = (message.color & 0xFF) / 255.0F;
        Random random = new Random();
        for (int i = 0; i < PARTICLES; i++) {
            // The last three arguments are random per particle: the first and third lie within
            // ±0.05, and the middle one always lies between 0.05 and 0.15.
            Particle particle = minecraft.f_91061_.m_107370_((ParticleOptions) ModParticles.ABSORBING.get(),
                    message.from.f_82479_ + (random.nextDouble() - 0.5D) * SPREAD,
                    message.from.f_82480_ + (random.nextDouble() - 0.5D) * SPREAD,
                    message.from.f_82481_ + (random.nextDouble() - 0.5D) * SPREAD,
                    (random.nextDouble() - 0.5D) * 0.1D, random.nextDouble() * 0.1D + 0.05D,
                    (random.nextDouble() - 0.5D) * 0.1D);
            // Only an AbsorbingParticle takes a target and a colour; anything else returned,
            // including null, is left as it was created.
            if (particle instanceof AbsorbingParticle absorbing) {
                // The supplier returns the same point from the message for every particle, so the
                // whole stream heads for one spot.
                absorbing.setTarget(() -> message.to);
                absorbing.m_107253_(red, green, blue);
            }
        }
    }
}

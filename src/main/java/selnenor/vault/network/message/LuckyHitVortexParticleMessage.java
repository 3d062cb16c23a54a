/*
 * Sends a vortex centre and radius, and on the client draws a flat ring of the mod's lucky-hit
 * vortex particle whose points move towards the centre. The wire format is three doubles and then
 * a float. spawnParticles is public and takes plain values, so client code can draw the same
 * vortex without a packet. The ring's point count grows with the radius, and MessageParticles.ring
 * does nothing without a client level.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModParticles;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A lucky-hit vortex: particles spiralling inwards over the given radius around its centre.
 */
public class LuckyHitVortexParticleMessage {
    private final Vec3 pos;
    private final float radius;

    public LuckyHitVortexParticleMessage(Vec3 pos, float radius) {
        this.pos = pos;
        this.radius = radius;
    }

    /**
     * Order: x, y, z, then the radius.
     */
    public static void encode(LuckyHitVortexParticleMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.pos.f_82479_);
        buffer.writeDouble(message.pos.f_82480_);
        buffer.writeDouble(message.pos.f_82481_);
        // The radius goes last. decode relies on Java evaluating constructor arguments left to
        // right, so the three doubles are read before readFloat.
        buffer.writeFloat(message.radius);
    }

    public static LuckyHitVortexParticleMessage decode(FriendlyByteBuf buffer) {
        return new LuckyHitVortexParticleMessage(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
    }

    public static void handle(LuckyHitVortexParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> spawnParticles(message.pos, message.radius));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    public static void spawnParticles(Vec3 pos, float radius) {
        int count = Math.max(12, (int) (radius * 8.0F));
        // ring multiplies each point's outward direction by speed, so -0.1 sends every particle
        // inwards. The ring sits 0.15 above pos.
        MessageParticles.ring((ParticleOptions) ModParticles.LUCKY_HIT_VORTEX.get(), pos.m_82520_(0.0D, 0.15D, 0.0D), radius, count, -0.1D);
    }
}

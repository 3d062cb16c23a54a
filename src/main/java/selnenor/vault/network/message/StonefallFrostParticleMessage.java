/*
 * Sends a point and radius to the client. There, spawnParticles draws a ring of nova dots on the
 * radius and a burst of half as many particles within half the radius. The count grows with the
 * radius, and spawnParticles can also be called without a packet.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModParticles;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Frost slam: snowflake-like sparks over the given radius around a point; also drawn directly by the classic glacial shatter look.
 */
public class StonefallFrostParticleMessage {
    private final Vec3 pos;
    private final float radius;

    public StonefallFrostParticleMessage(Vec3 pos, float radius) {
        this.pos = pos;
        this.radius = radius;
    }

    /**
     * Order: x, y, z, then the radius.
     */
    public static void encode(StonefallFrostParticleMessage message, FriendlyByteBuf buffer) {
        // The packet is three doubles and a float, 28 bytes in all, and decode must read them in
        // this order.
        buffer.writeDouble(message.pos.f_82479_);
        buffer.writeDouble(message.pos.f_82480_);
        buffer.writeDouble(message.pos.f_82481_);
        buffer.writeFloat(message.radius);
    }

    public static StonefallFrostParticleMessage decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the reads follow the write order: x, y, z,
        // then radius.
        return new StonefallFrostParticleMessage(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
    }

    public static void handle(StonefallFrostParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued onto the client's main thread, where particles can be added.
        context.enqueueWork(() -> spawnParticles(message.pos, message.radius));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    public static void spawnParticles(Vec3 pos, float radius) {
        // The count is at least 20. A radius of 1 gives 15, raised to 20. A radius of 3 gives 45,
        // and the burst then gets 22.
        int count = Math.max(20, (int) (radius * 15.0F));
        MessageParticles.ring((ParticleOptions) ModParticles.NOVA_DOT.get(), pos, radius, count, 0.04D);
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123810_, pos, count / 2, radius * 0.5D, 0.1D);
    }
}

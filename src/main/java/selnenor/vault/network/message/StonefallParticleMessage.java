/*
 * Carries a slam point and radius to the client, where handle queues spawnParticles onto the game
 * thread to draw two rings and a central burst. encode and decode must keep the same field order:
 * decode relies on Java evaluating constructor arguments left to right, so it reads x, y and z
 * first and the radius last.
 */
package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Ground slam: a ring of dust spreading over the given radius, plus crit sparks thrown up from the centre.
 */
public class StonefallParticleMessage {
    private final Vec3 pos;
    private final float radius;

    public StonefallParticleMessage(Vec3 pos, float radius) {
        this.pos = pos;
        this.radius = radius;
    }

    /**
     * Order: x, y, z, then the radius.
     */
    public static void encode(StonefallParticleMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.pos.f_82479_);
        buffer.writeDouble(message.pos.f_82480_);
        buffer.writeDouble(message.pos.f_82481_);
        buffer.writeFloat(message.radius);
    }

    public static StonefallParticleMessage decode(FriendlyByteBuf buffer) {
        return new StonefallParticleMessage(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
    }

    public static void handle(StonefallParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The particle work is queued onto the game thread rather than run in the network handler,
        // and the packet is marked handled straight away either way.
        context.enqueueWork(() -> spawnParticles(message.pos, message.radius));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    public static void spawnParticles(Vec3 pos, float radius) {
        // The count grows with the radius but is floored at 16. Radius 1 gives 12, which is raised
        // to 16, while radius 3 gives 36.
        int count = Math.max(16, (int) (radius * 12.0F));
        MessageParticles.ring((ParticleOptions) ParticleTypes.f_123762_, pos, radius, count, 0.05D);
        // The inner ring has half the radius and half the particles, using integer division, so a
        // count of 36 gives 18.
        MessageParticles.ring((ParticleOptions) ParticleTypes.f_123762_, pos, radius * 0.5D, count / 2, 0.08D);
        // The burst from the centre also uses half the count, so its size tracks the rings.
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123797_, pos, count / 2, 0.5D, 0.25D);
    }
}

/*
 * Sends a stunned entity's position and width to the client, where handle queues one ring of eight
 * particles just above that point. The wire layout is three doubles and then a float, and decode
 * reads them back in that order because constructor arguments are evaluated left to right.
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
 * Stun stars circling above a stunned entity's head; the radius is the entity's width.
 */
public class StunnedParticleMessage {
    private final Vec3 pos;
    private final float radius;

    public StunnedParticleMessage(Vec3 pos, float radius) {
        this.pos = pos;
        this.radius = radius;
    }

    /**
     * Order: x, y, z, then the radius.
     */
    public static void encode(StunnedParticleMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.pos.f_82479_);
        buffer.writeDouble(message.pos.f_82480_);
        buffer.writeDouble(message.pos.f_82481_);
        buffer.writeFloat(message.radius);
    }

    public static StunnedParticleMessage decode(FriendlyByteBuf buffer) {
        return new StunnedParticleMessage(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
    }

    public static void handle(StunnedParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Spawning is queued onto the client's game thread instead of running where the packet
        // arrives.
        context.enqueueWork(() -> spawnParticles(message.pos, message.radius));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    public static void spawnParticles(Vec3 pos, float radius) {
        // The ring is offset 0.2 upward, and its radius is 60% of the width, floored at 0.3. A
        // width of 0.6 gives 0.36, while a width of 0.4 gives 0.24, which is raised to 0.3.
        MessageParticles.ring((ParticleOptions) ParticleTypes.f_123797_, pos.m_82520_(0.0D, 0.2D, 0.0D), Math.max(0.3F, radius * 0.6F), 8, 0.0D);
    }
}

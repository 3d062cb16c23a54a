/*
 * Sends one position to the client, which draws a ring of ENDER_ANCHOR particles around it.
 * writeVec writes the point as three doubles and readVec reads them back in the same order. handle
 * queues handleClient on the game thread, and the client-only marking keeps the particle drawing
 * out of server code.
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
 * The artifact boss shrugged off a hit: a ring of ender-anchor motes around the point.
 */
public class ClientboundArtifactBossImmunityParticleMessage {
    private final Vec3 pos;

    public ClientboundArtifactBossImmunityParticleMessage(Vec3 pos) {
        this.pos = pos;
    }

    /**
     * Order x, y, z; readVec reads in exactly this order.
     */
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    /**
     * Left-to-right argument evaluation makes the three reads return x, y, z as writeVec wrote
     * them.
     */
    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void encode(ClientboundArtifactBossImmunityParticleMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.pos);
    }

    public static ClientboundArtifactBossImmunityParticleMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundArtifactBossImmunityParticleMessage(readVec(buffer));
    }

    public static void handle(ClientboundArtifactBossImmunityParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundArtifactBossImmunityParticleMessage message) {
        // Every immunity ring uses these fixed values, 1.2, 24 and 0.02, whatever the boss, so
        // changing the look of the ring means changing these numbers here.
        MessageParticles.ring((ParticleOptions) ModParticles.ENDER_ANCHOR.get(), message.pos, 1.2D, 24, 0.02D);
    }
}

/*
 * Two points travel as six raw doubles: first the throw point, then the hit point. decode rebuilds
 * them in that order, and handle queues handleClient on the client's main thread, which draws a
 * line of end-rod particles between them through MessageParticles.line.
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
 * A sight javelin marked a line: a trail of end-rod lights from where it was thrown to where it
 * struck.
 */
public class ClientboundSightParticlesFromJavelinMessage {
    private final Vec3 from;
    private final Vec3 to;

    public ClientboundSightParticlesFromJavelinMessage(Vec3 from, Vec3 to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Writes x, y and z as three 8-byte doubles, so each point takes 24 bytes and the whole
     * message 48.
     */
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the three reads come back as x,
        // y, z in writeVec's order.
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void encode(ClientboundSightParticlesFromJavelinMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.from);
        writeVec(buffer, message.to);
    }

    public static ClientboundSightParticlesFromJavelinMessage decode(FriendlyByteBuf buffer) {
        // The first readVec call yields from and the second to; if encode wrote them the other way
        // round, the trail would run backwards.
        return new ClientboundSightParticlesFromJavelinMessage(readVec(buffer), readVec(buffer));
    }

    public static void handle(ClientboundSightParticlesFromJavelinMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundSightParticlesFromJavelinMessage message) {
        // The particle type is cast to the ParticleOptions that line takes, and 2.0 is handed over
        // as it stands.
        MessageParticles.line((ParticleOptions) ParticleTypes.f_123810_, message.from, message.to, 2.0D);
    }
}

/*
 * Sends one position from the server to the client, which draws a burst of crit particles there.
 * encode writes the point's three coordinates and decode reads them back in the same order. handle
 * passes the drawing to the game thread through handleClient, and the client-only marking on
 * handleClient keeps the MessageParticles call out of server code.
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
 * A bonk on a mob's head: a small burst of crit stars at the point.
 */
public class BonkParticleMessage {
    private final Vec3 pos;

    public BonkParticleMessage(Vec3 pos) {
        this.pos = pos;
    }

    /**
     * Writes x, y, z as three doubles, and readVec must read them back in this same order.
     */
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the three reads come back as x, y, z, in the
        // order writeVec wrote them.
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void encode(BonkParticleMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.pos);
    }

    public static BonkParticleMessage decode(FriendlyByteBuf buffer) {
        return new BonkParticleMessage(readVec(buffer));
    }

    public static void handle(BonkParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(BonkParticleMessage message) {
        // Draws 12 particles at the point for every bonk; the two trailing numbers go to
        // MessageParticles.burst as they stand.
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123797_, message.pos, 12, 0.3D, 0.2D);
    }
}

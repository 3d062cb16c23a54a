/*
 * Server-to-client effect packet that carries one point and spawns a burst of the YELLOW_FLAME
 * particle there on the client. The point travels as three doubles. writeVec writes the Vec3's
 * three fields in a fixed order, and readVec passes three reads to the Vec3 constructor in that
 * same order.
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
 * A spark of Wendarr's golden flame at the point.
 */
public class WendarrSparkParticleMessage {
    private final Vec3 pos;

    public WendarrSparkParticleMessage(Vec3 pos) {
        this.pos = pos;
    }

    /**
     * Split out so encode and decode share one layout; a change here needs the matching change in
     * readVec.
     */
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        // The reads are evaluated left to right, so they fill the constructor in the order
        // writeVec wrote them.
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void encode(WendarrSparkParticleMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.pos);
    }

    public static WendarrSparkParticleMessage decode(FriendlyByteBuf buffer) {
        return new WendarrSparkParticleMessage(readVec(buffer));
    }

    public static void handle(WendarrSparkParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(WendarrSparkParticleMessage message) {
        // Only the position varies between messages; the particle type and the three numbers 10,
        // 0.3 and 0.05 are fixed here.
        MessageParticles.burst((ParticleOptions) ModParticles.YELLOW_FLAME.get(), message.pos, 10, 0.3D, 0.05D);
    }
}

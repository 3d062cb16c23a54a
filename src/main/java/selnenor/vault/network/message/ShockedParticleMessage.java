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
 * A mob was shocked: shocked sparks around the point.
 */
public class ShockedParticleMessage {
    private final Vec3 pos;

    public ShockedParticleMessage(Vec3 pos) {
        this.pos = pos;
    }

    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void encode(ShockedParticleMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.pos);
    }

    public static ShockedParticleMessage decode(FriendlyByteBuf buffer) {
        return new ShockedParticleMessage(readVec(buffer));
    }

    public static void handle(ShockedParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ShockedParticleMessage message) {
        MessageParticles.burst((ParticleOptions) ModParticles.SHOCKED.get(), message.pos, 20, 0.5D, 0.1D);
    }
}

/*
 * Ships one world position to the client as three doubles, x, y and z, and reads them back in the
 * same order. handle queues the drawing on the game thread and marks the packet handled straight
 * away. handleClient then throws a dense burst of one vanilla particle type around the point
 * through MessageParticles.burst, which draws nothing while no client level is loaded.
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
 * A lucky hit dealt bonus damage: a heavy burst of crit sparks at the point.
 */
public class LuckyHitDamageParticleMessage {
    private final Vec3 pos;

    public LuckyHitDamageParticleMessage(Vec3 pos) {
        this.pos = pos;
    }

    /**
     * The write order here must stay in step with readVec.
     */
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void encode(LuckyHitDamageParticleMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.pos);
    }

    public static LuckyHitDamageParticleMessage decode(FriendlyByteBuf buffer) {
        return new LuckyHitDamageParticleMessage(readVec(buffer));
    }

    public static void handle(LuckyHitDamageParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(LuckyHitDamageParticleMessage message) {
        // Thirty particles within 0.5 blocks, each thrown at up to 0.4 per tick on each axis. That
        // is heavier than the plain lucky hit's 16 at 0.3.
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123797_, message.pos, 30, 0.5D, 0.4D);
    }
}

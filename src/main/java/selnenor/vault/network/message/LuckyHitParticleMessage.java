/*
 * Sends one position as three doubles and, on the client, layers two bursts at it: a vanilla spark
 * type and the mod's lucky-hit vortex particle. encode and decode share the x, y, z order through
 * writeVec and readVec. handle queues handleClient on the game thread. Each burst skips drawing on
 * its own when no client level exists.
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
 * A lucky hit landed: crit sparks and a puff of the lucky-hit swirl at the point.
 */
public class LuckyHitParticleMessage {
    private final Vec3 pos;

    public LuckyHitParticleMessage(Vec3 pos) {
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

    public static void encode(LuckyHitParticleMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.pos);
    }

    public static LuckyHitParticleMessage decode(FriendlyByteBuf buffer) {
        return new LuckyHitParticleMessage(readVec(buffer));
    }

    public static void handle(LuckyHitParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(LuckyHitParticleMessage message) {
        // Sparks first: 16 within 0.4 blocks at up to 0.3 per tick. MobCritParticleMessage uses
        // exactly these numbers.
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123797_, message.pos, 16, 0.4D, 0.3D);
        // The swirl is fewer and slower, 8 particles at 0.1 within 0.3 blocks, so it lingers in
        // the middle of the sparks.
        MessageParticles.burst((ParticleOptions) ModParticles.LUCKY_HIT_VORTEX.get(), message.pos, 8, 0.3D, 0.1D);
    }
}

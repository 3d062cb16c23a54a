/*
 * Sends one position, as three doubles in x, y, z order, and on the client spawns a small cluster
 * of the mod's heart particle there. decode rebuilds the Vec3 that encode wrote, and handle defers
 * the drawing to the game thread through handleClient. MessageParticles.burst does the spawning
 * and skips everything when no client level is present.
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
 * A lucky hit leeched health: hearts rising at the point.
 */
public class LuckyHitLeechParticleMessage {
    private final Vec3 pos;

    public LuckyHitLeechParticleMessage(Vec3 pos) {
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

    public static void encode(LuckyHitLeechParticleMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.pos);
    }

    public static LuckyHitLeechParticleMessage decode(FriendlyByteBuf buffer) {
        return new LuckyHitLeechParticleMessage(readVec(buffer));
    }

    public static void handle(LuckyHitLeechParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(LuckyHitLeechParticleMessage message) {
        // Only 6 hearts at speed 0.06. burst scales a random direction in [-1, 1] (upward only, in
        // [0, 1)) by speed, so each heart starts at most 0.06 per tick per axis and stays close to
        // the point.
        MessageParticles.burst((ParticleOptions) ModParticles.HEART.get(), message.pos, 6, 0.4D, 0.06D);
    }
}

/*
 * Carries a single position, written and read as x, y, z doubles, and on the client releases the
 * mod's lucky-hit mana particle around it. The work runs on the game thread through handleClient,
 * which calls MessageParticles.burst. Nothing is drawn if the client has no level loaded when the
 * work runs.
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
 * A lucky hit gave mana back: mana motes rising at the point.
 */
public class LuckyHitManaParticleMessage {
    private final Vec3 pos;

    public LuckyHitManaParticleMessage(Vec3 pos) {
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

    public static void encode(LuckyHitManaParticleMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.pos);
    }

    public static LuckyHitManaParticleMessage decode(FriendlyByteBuf buffer) {
        return new LuckyHitManaParticleMessage(readVec(buffer));
    }

    public static void handle(LuckyHitManaParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(LuckyHitManaParticleMessage message) {
        // Twelve motes within 0.4 blocks. The vertical offset and velocity come from a value in
        // [0, 1), so motes start level with or above the point and never move down.
        MessageParticles.burst((ParticleOptions) ModParticles.LUCKY_HIT_MANA.get(), message.pos, 12, 0.4D, 0.08D);
    }
}

/*
 * Carries a nova's centre and radius to the client, which spawns particles around it. If
 * ClassicAbilityParticles.isClassic() is true it uses the classic style, otherwise the wave style.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.client.particles.NovaWaveParticles;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ArcaneNovaParticleMessage {

    private final Vec3 origin;
    private final float radius;

    public ArcaneNovaParticleMessage(Vec3 origin, float radius) {
        this.origin = origin;
        this.radius = radius;
    }

    /**
     * The wire layout is three doubles (x, y, z) followed by a float radius, and decode must read
     * them in this order.
     */
    public static void encode(ArcaneNovaParticleMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.origin.f_82479_);
        buffer.writeDouble(message.origin.f_82480_);
        buffer.writeDouble(message.origin.f_82481_);
        buffer.writeFloat(message.radius);
    }

    /**
     * Java evaluates arguments left to right, so the reads happen as x, y, z, then radius,
     * matching encode.
     */
    public static ArcaneNovaParticleMessage decode(FriendlyByteBuf buffer) {
        return new ArcaneNovaParticleMessage(
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat()
        );
    }

    public static void handle(ArcaneNovaParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        // Spawning is deferred to the enqueued work instead of running on the thread that decoded
        // the packet.
        context.enqueueWork(() -> spawnParticles(message.origin, message.radius));

        context.setPacketHandled(true);
    }

    /**
     * Marked client-only, so the member exists only in the client distribution and is reached only
     * through the enqueued work.
     */
    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(Vec3 origin, float radius) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;

        if (level == null) {
            return;
        }

        // Classic style if enabled, otherwise the wave effect
        if (ClassicAbilityParticles.isClassic()) {
            ClassicAbilityParticles.spawnArcaneNova(level, origin, radius);
        } else {
            NovaWaveParticles.spawnArcaneWave(level, origin, radius);
        }
    }

}

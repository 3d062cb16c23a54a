/*
 * Sends an exact world position as three doubles to clients, which spawn an arcane particle burst
 * there on their main thread.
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
 * An infused mob died: an arcane burst at half its height, shown to the vault's runners.
 */
public class InfusedMobDeathParticleMessage {
    private final Vec3 pos;

    public InfusedMobDeathParticleMessage(Vec3 pos) {
        this.pos = pos;
    }

    public static void encode(InfusedMobDeathParticleMessage message, FriendlyByteBuf buffer) {
        // The three components are written in the order decode passes them to the Vec3
        // constructor, so the point arrives unchanged, and the client adds no centering or offset.
        buffer.writeDouble(message.pos.f_82479_);
        buffer.writeDouble(message.pos.f_82480_);
        buffer.writeDouble(message.pos.f_82481_);
    }

    public static InfusedMobDeathParticleMessage decode(FriendlyByteBuf buffer) {
        return new InfusedMobDeathParticleMessage(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(InfusedMobDeathParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> spawnParticles(message.pos));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(Vec3 pos) {
        // The position is used as given, so the sender chooses the height; 40, 0.6 and 0.15 go
        // straight to MessageParticles.burst.
        MessageParticles.burst((ParticleOptions) ModParticles.ARCANE.get(), pos, 40, 0.6D, 0.15D);
    }
}

/*
 * Sends a list of touch points to the client and spawns bone dust particles at each one. encode
 * writes each point as three floats and decode reads them back in the same order, so the two must
 * change together. handle queues the particle work with enqueueWork and then marks the packet
 * handled.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.NovaWaveParticles;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record BoneStormStrikeMessage(List<Vec3> touchPoints) {
    public static void encode(BoneStormStrikeMessage message, FriendlyByteBuf buffer) {
        buffer.m_178352_(
            message.touchPoints,
            (pointBuffer, point) -> {
                // Each component is narrowed to float, so positions lose precision compared with
                // the double-based Vec3; decode widens the floats back into a new Vec3.
                pointBuffer.writeFloat((float)point.f_82479_);
                pointBuffer.writeFloat((float)point.f_82480_);
                pointBuffer.writeFloat((float)point.f_82481_);
            }
        );
    }

    public static BoneStormStrikeMessage decode(FriendlyByteBuf buffer) {
        return new BoneStormStrikeMessage(buffer.m_178366_(pointBuffer -> new Vec3(
            pointBuffer.readFloat(), pointBuffer.readFloat(), pointBuffer.readFloat()
        )));
    }

    public static void handle(BoneStormStrikeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> applyClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyClient(BoneStormStrikeMessage message) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        // When no client level is loaded, the whole strike is dropped and no particles are
        // spawned.
        if (world == null) {
            return;
        }

        // Every touch point gets its own bone dust burst, so an empty list spawns nothing.
        message.touchPoints.forEach(touchPoint -> NovaWaveParticles.spawnBoneDust(world, touchPoint));
    }
}

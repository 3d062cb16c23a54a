/*
 * Carries one compound tag of zone data from server to client and loads it into the zones of the
 * world the client currently has open. encode and decode move that single tag through the buffer.
 * handle only queues handleClient with enqueueWork and marks the packet handled at once, so the
 * world is touched later on the client's main thread, not the network thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.world.storage.IZonedWorld;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The protected zones of the client's current world, as saved NBT; they replace the client world's
 * zones.
 */
public class UpdateWorldZonesDataMessage {
    /**
     * May be null; handleClient then skips the update instead of passing it on.
     */
    private final CompoundTag zones;

    public UpdateWorldZonesDataMessage(CompoundTag zones) {
        this.zones = zones;
    }

    public static void encode(UpdateWorldZonesDataMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.zones);
    }

    public static UpdateWorldZonesDataMessage decode(FriendlyByteBuf buffer) {
        return new UpdateWorldZonesDataMessage(buffer.m_130260_());
    }

    public static void handle(UpdateWorldZonesDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(UpdateWorldZonesDataMessage message) {
        // A null tag leaves the world's zones as they were; if IZonedWorld.of yields nothing for
        // the current client world, nothing is updated either.
        if (message.zones != null) {
            IZonedWorld.of(Minecraft.m_91087_().f_91073_).ifPresent(world -> world.getZones().readNbt(message.zones));
        }
    }
}

/*
 * Server-to-client list of world ids. writeIds sends a count followed by each ResourceLocation.
 * readIds reads that count and then exactly that many ids into a new list. On the client's main
 * thread the decoded list is handed to ClientWorldListData.receive.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientWorldListData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The dimensions the server runs, by id; the client keeps the list for screens that let the player
 * pick a world.
 */
public class WorldListUpdateMessage {
    private final List<ResourceLocation> worlds;

    public WorldListUpdateMessage(List<ResourceLocation> worlds) {
        this.worlds = worlds;
    }

    private static void writeIds(FriendlyByteBuf buffer, List<ResourceLocation> ids) {
        // The count has to come first because readIds uses it to know how many ids follow; an
        // empty list is sent as the count zero alone.
        buffer.m_130130_(ids.size());
        ids.forEach(buffer::m_130085_);
    }

    private static List<ResourceLocation> readIds(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // Ids are appended in the order they were written, so the client sees the server's order.
        List<ResourceLocation> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(buffer.m_130281_());
        }
        return ids;
    }

    public static void encode(WorldListUpdateMessage message, FriendlyByteBuf buffer) {
        writeIds(buffer, message.worlds);
    }

    public static WorldListUpdateMessage decode(FriendlyByteBuf buffer) {
        return new WorldListUpdateMessage(readIds(buffer));
    }

    public static void handle(WorldListUpdateMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(WorldListUpdateMessage message) {
        // Runs through enqueueWork, so receive is called on the client's main thread, not the
        // network thread.
        ClientWorldListData.receive(message.worlds);
    }
}

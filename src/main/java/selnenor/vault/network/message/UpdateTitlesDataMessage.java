/*
 * Carries a map from player id to title entry to the client, where the queued handler hands the
 * whole map to PlayerTitlesData.setClientEntries. After a count prefix, each entry goes on the
 * wire as the player id followed by the entry's serialized tag. readEntries rebuilds the map in a
 * new HashMap, so the sender's iteration order is lost.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerTitlesData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Every player's worn titles, by player id, as NBT; they replace the client's copy used for tab
 * list and chat names.
 */
public class UpdateTitlesDataMessage {
    private final Map<UUID, PlayerTitlesData.Entry> entries;

    public UpdateTitlesDataMessage(Map<UUID, PlayerTitlesData.Entry> entries) {
        this.entries = entries;
    }

    private static void writeEntries(FriendlyByteBuf buffer, Map<UUID, PlayerTitlesData.Entry> entries) {
        buffer.m_130130_(entries.size());
        // Each id is written directly before its entry's tag, in the map's iteration order.
        entries.forEach((playerId, entry) -> {
            buffer.m_130077_(playerId);
            buffer.m_130079_(entry.serializeNBT());
        });
    }

    private static Map<UUID, PlayerTitlesData.Entry> readEntries(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // A count of zero yields an empty map, which still reaches setClientEntries.
        Map<UUID, PlayerTitlesData.Entry> entries = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // The id must be read before the tag, mirroring writeEntries, or every later pair
            // would be misread.
            UUID playerId = buffer.m_130259_();
            CompoundTag tag = buffer.m_130260_();
            // A null tag is replaced by an empty compound, so every id read still gets an entry
            // from deserialize. If an id repeats, only its last entry is kept.
            entries.put(playerId, PlayerTitlesData.Entry.deserialize(tag != null ? tag : new CompoundTag()));
        }
        return entries;
    }

    public static void encode(UpdateTitlesDataMessage message, FriendlyByteBuf buffer) {
        writeEntries(buffer, message.entries);
    }

    public static UpdateTitlesDataMessage decode(FriendlyByteBuf buffer) {
        return new UpdateTitlesDataMessage(readEntries(buffer));
    }

    public static void handle(UpdateTitlesDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The title entries are replaced on the client's game thread through the queue.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(UpdateTitlesDataMessage message) {
        // The whole decoded map is passed on in one call rather than merged entry by entry.
        PlayerTitlesData.setClientEntries(message.entries);
    }
}

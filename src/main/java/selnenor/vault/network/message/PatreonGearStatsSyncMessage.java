/*
 * Sends a map of player UUIDs to gear stats to the client, which hands the whole map to
 * ClientPatreonGearStats.apply. The wire layout is the entry count followed by each UUID and its
 * stats, and decode reads them back in the same order.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientPatreonGearStats;
import selnenor.vault.gear.stats.PatreonGearStats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PatreonGearStatsSyncMessage {
    private final Map<UUID, PatreonGearStats> stats;

    public PatreonGearStatsSyncMessage(Map<UUID, PatreonGearStats> stats) {
        this.stats = stats;
    }

    public static void encode(PatreonGearStatsSyncMessage message, FriendlyByteBuf buffer) {
        // The count comes first so decode knows how many UUID and stats pairs to read.
        buffer.m_130130_(message.stats.size());
        message.stats.forEach((id, value) -> {
            buffer.m_130077_(id);
            value.encode(buffer);
        });
    }

    public static PatreonGearStatsSyncMessage decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        // Sized from the count up front; if a UUID appeared twice in the stream, the stats read
        // last would be kept.
        Map<UUID, PatreonGearStats> stats = new HashMap<>(size);

        for (int i = 0; i < size; i++) {
            UUID id = buffer.m_130259_();
            stats.put(id, PatreonGearStats.decode(buffer));
        }

        return new PatreonGearStatsSyncMessage(stats);
    }

    public static void handle(PatreonGearStatsSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPatreonGearStats.apply(message.stats));
        context.setPacketHandled(true);
    }
}

/*
 * Sends the client the entries a player has discovered in one category, and for models optionally
 * the day each model was found. The wire carries either the plain set or, when days are present,
 * only the day map; in that case decode rebuilds the set from the map's keys. handle gives the
 * result to ClientDiscoveredEntriesData on the client main thread.
 */
package selnenor.vault.network.message.transmog;

import selnenor.vault.client.data.ClientDiscoveredEntriesData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record DiscoveredEntriesMessage(DiscoveredEntriesMessage.Type type, Set<ResourceLocation> discoveredEntries,
                                       Map<ResourceLocation, Integer> modelDiscoveryDays) {
    /**
     * Leaves the day map null, which encode treats the same as an empty map.
     */
    public DiscoveredEntriesMessage(Type type, Set<ResourceLocation> discoveredEntries) {
        this(type, discoveredEntries, null);
    }

    public static void encode(DiscoveredEntriesMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.type);
        // Days are sent only for MODELS with a non-empty map, and a map given with any other type
        // is ignored. When days are sent, discoveredEntries itself is not written, so the
        // receiver's set equals the map's key set.
        boolean withDays = message.type == Type.MODELS && message.modelDiscoveryDays != null && !message.modelDiscoveryDays.isEmpty();
        buffer.writeBoolean(withDays);
        if (withDays) {
            buffer.writeInt(message.modelDiscoveryDays.size());
            message.modelDiscoveryDays.forEach((rl, day) -> {
                buffer.m_130085_(rl);
                buffer.m_130130_(day);
            });
        } else {
            buffer.writeInt(message.discoveredEntries.size());
            message.discoveredEntries.forEach(buffer::m_130085_);
        }
    }

    public static DiscoveredEntriesMessage decode(FriendlyByteBuf buffer) {
        Type type = buffer.m_130066_(Type.class);
        boolean withDays = buffer.readBoolean();
        // The count is read the same way in both branches; it is the map size or the set size,
        // depending on the flag.
        int count = buffer.readInt();
        Set<ResourceLocation> entries = new HashSet<>();
        Map<ResourceLocation, Integer> days = new HashMap<>();
        if (withDays) {
            for (int i = 0; i < count; i++) {
                ResourceLocation rl = buffer.m_130281_();
                int day = buffer.m_130242_();
                entries.add(rl);
                days.put(rl, day);
            }
        } else {
            for (int i = 0; i < count; i++) {
                entries.add(buffer.m_130281_());
            }
        }
        // The decoded day map is never null; it stays empty when no days were sent.
        return new DiscoveredEntriesMessage(type, entries, days);
    }

    public static void handle(DiscoveredEntriesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientDiscoveredEntriesData.receiveMessage(message));
        context.setPacketHandled(true);
    }

    /**
     * Written and read as enum values, so the constant order must match on both sides.
     */
    public enum Type {
        MODELS, TRINKETS, ARTIFACTS, COMPANION_VARIANTS, DECK_RECIPES
    }
}

/*
 * Carries the full set of favorite vault ids from server to client as a count followed by that
 * many UUIDs; the client hands the decoded set to ClientHistoricFavoritesData on its main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientHistoricFavoritesData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The vault runs the player has pinned in their history, by vault id. Replaces the client's whole
 * set.
 */
public class HistoricFavoritesMessage {
    private final Set<UUID> favorites;

    public HistoricFavoritesMessage(Set<UUID> favorites) {
        this.favorites = favorites;
    }

    private static Set<UUID> readIds(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // Collecting into a HashSet collapses repeated ids into one, and the client gets them in
        // no particular order.
        Set<UUID> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(buffer.m_130259_());
        }
        return ids;
    }

    public static void encode(HistoricFavoritesMessage message, FriendlyByteBuf buffer) {
        // encode writes the count and ids inline rather than through a writer helper, so readIds
        // is the only helper for this layout, and the two must stay in step.
        buffer.m_130130_(message.favorites.size());
        message.favorites.forEach(buffer::m_130077_);
    }

    public static HistoricFavoritesMessage decode(FriendlyByteBuf buffer) {
        return new HistoricFavoritesMessage(readIds(buffer));
    }

    public static void handle(HistoricFavoritesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(HistoricFavoritesMessage message) {
        ClientHistoricFavoritesData.receive(message.favorites);
    }
}

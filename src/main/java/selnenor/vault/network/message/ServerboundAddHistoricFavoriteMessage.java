/*
 * Client-to-server toggle of one vault run in the sender's pinned history. On the server thread
 * the sender's entry in PlayerHistoricFavoritesData is flipped. Then the sender's full pinned set
 * is sent back, so the client replaces its list rather than applying the change itself.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerHistoricFavoritesData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Pins or unpins one past vault run of the sender in their history; the server stores the change
 * and sends the sender their new set of pinned runs.
 */
public class ServerboundAddHistoricFavoriteMessage {
    /**
     * Names the run to pin or unpin; sending the same id twice flips it back.
     */
    private final UUID vaultId;

    public ServerboundAddHistoricFavoriteMessage(UUID vaultId) {
        this.vaultId = vaultId;
    }

    public static void encode(ServerboundAddHistoricFavoriteMessage message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.vaultId);
    }

    public static ServerboundAddHistoricFavoriteMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundAddHistoricFavoriteMessage(buffer.m_130259_());
    }

    public static void handle(ServerboundAddHistoricFavoriteMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            PlayerHistoricFavoritesData data = PlayerHistoricFavoritesData.get(sender.m_183503_());
            // The toggle runs before the set is read on the next line, so the reply already holds
            // this change.
            data.toggleFavorite(sender.m_142081_(), message.vaultId);
            ModNetwork.sendTo(new HistoricFavoritesMessage(data.getFavorites(sender.m_142081_())), sender);
        });
        context.setPacketHandled(true);
    }
}

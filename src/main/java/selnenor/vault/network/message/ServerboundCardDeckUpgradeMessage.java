/*
 * Asks the server to upgrade the card in one slot of an open card deck menu. The container id and
 * the slot are written and read in the same order, and handle applies the upgrade on the server
 * thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.inventory.CardDeckContainerMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundCardDeckUpgradeMessage(int containerId, int deckSlot) {

    public static void encode(ServerboundCardDeckUpgradeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.deckSlot);
    }

    public static ServerboundCardDeckUpgradeMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundCardDeckUpgradeMessage(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(ServerboundCardDeckUpgradeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            AbstractContainerMenu menu = player.f_36096_;
            // The id must equal that of the menu the sender has open now. A packet sent for a deck
            // screen that was already closed or replaced is ignored instead of being applied to
            // another menu.
            if (menu instanceof CardDeckContainerMenu deck && deck.f_38840_ == message.containerId) {
                deck.upgradeCard(player, message.deckSlot);
            }

        });
        context.setPacketHandled(true);
    }
}

/*
 * Sent to the server to open a card deck menu, with an inventory slot and a curios flag. The
 * server picks the stack from that inventory slot, or from the first curios "deck" slot when the
 * flag is set, and stops unless it holds a CardDeckItem. It then opens a menu through
 * NetworkHooks.openGui: the title is the deck's display name, and the menu wraps the same stack in
 * a CardDeckContainer. The slot and flag are written again as the menu's extra data, in the same
 * order the packet uses.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.inventory.CardDeckContainer;
import selnenor.vault.container.inventory.CardDeckContainerMenu;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CardDeckItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Asks the server to open a card deck: the one in the given inventory slot, or with curios true
 * the deck worn in the first curios "deck" slot.
 */
public class OpenCardDeckMessage {
    private final int slot;
    private final boolean curios;

    public OpenCardDeckMessage(int slot, boolean curios) {
        this.slot = slot;
        this.curios = curios;
    }

    public static void encode(OpenCardDeckMessage message, FriendlyByteBuf buffer) {
        // The slot goes as a fixed four-byte int, so negative values arrive unchanged for the
        // check in handle.
        buffer.writeInt(message.slot);
        buffer.writeBoolean(message.curios);
    }

    public static OpenCardDeckMessage decode(FriendlyByteBuf buffer) {
        return new OpenCardDeckMessage(buffer.readInt(), buffer.readBoolean());
    }

    public static void handle(OpenCardDeckMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A negative slot is rejected only for inventory decks; a worn deck is found without
            // using the slot.
            if (sender == null || !message.curios && message.slot < 0) {
                return;
            }
            ItemStack deck = message.curios
                    ? IntegrationCurios.getCurioItemStack(sender, "deck", 0)
                    : sender.m_150109_().m_8020_(message.slot);
            // Anything that is not a card deck ends the request here, including an empty inventory
            // slot.
            if (!(deck.m_41720_() instanceof CardDeckItem)) {
                return;
            }
            NetworkHooks.openGui(sender, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    // The menu's title is the deck's own display name.
                    return deck.m_41786_();
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
                    // The menu receives the slot and flag as sent, together with a container built
                    // around the deck stack looked up above.
                    return new CardDeckContainerMenu(windowId, inventory, message.slot, message.curios, new CardDeckContainer(deck));
                }
            }, buffer -> {
                // Read back by ModContainers.readCardDeck in this order.
                buffer.writeInt(message.slot);
                buffer.writeBoolean(message.curios);
            });
        });
        context.setPacketHandled(true);
    }
}

/*
 * Asks the server to toggle slot filters in the vault storage chest the sender has open. The
 * message has no payload, so encode writes nothing and decode only builds a fresh instance. handle
 * passes the toggle to the container, and only when the sender's current menu is that container.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundStorageChestSlotFilterMessage {
    public static void toggleSlotFilters() {
        ModNetwork.sendToServer(new ServerboundStorageChestSlotFilterMessage());
    }

    public static void encode(ServerboundStorageChestSlotFilterMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundStorageChestSlotFilterMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundStorageChestSlotFilterMessage();
    }

    public static void handle(ServerboundStorageChestSlotFilterMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }

            AbstractContainerMenu containerMenu = sender.f_36096_;

            // The message names no target state, so each packet flips the filters, and a
            // duplicated packet flips them back.
            if (containerMenu instanceof VaultStorageChestContainer container) {
                container.toggleSlotFilters(sender);
            }
        });
        context.setPacketHandled(true);
    }
}

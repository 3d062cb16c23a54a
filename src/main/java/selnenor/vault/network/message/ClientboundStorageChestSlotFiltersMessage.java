/*
 * Sends a storage chest menu's per-slot item filters from server to client. send builds the
 * message and routes it to one player through ModNetwork. encode writes the container id, a count
 * and one int per item, and decode reads them back in that same order. handle applies the list on
 * the main thread, and only to the menu that is still open.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.init.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundStorageChestSlotFiltersMessage(int containerId, List<Item> slotFilters) {

    public static void send(ServerPlayer viewer, int containerId, List<Item> slotFilters) {
        ModNetwork.sendTo(new ClientboundStorageChestSlotFiltersMessage(containerId, slotFilters), viewer);
    }

    public static void encode(ClientboundStorageChestSlotFiltersMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        // The count goes first so decode knows how many item ints follow; an empty list writes
        // just the id and a zero.
        buffer.m_130130_(message.slotFilters.size());

        for (Item filter : message.slotFilters) {
            // Each item becomes an int through Item.m_41393_, and decode turns it back into an
            // item with Item.m_41445_.
            buffer.m_130130_(Item.m_41393_(filter));
        }
    }

    public static ClientboundStorageChestSlotFiltersMessage decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        int filterCount = buffer.m_130242_();
        List<Item> slotFilters = new ArrayList<>(filterCount);

        for (int i = 0; i < filterCount; i++) {
            slotFilters.add(Item.m_41445_(buffer.m_130242_()));
        }

        return new ClientboundStorageChestSlotFiltersMessage(containerId, slotFilters);
    }

    public static void handle(ClientboundStorageChestSlotFiltersMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.m_91087_();

            // With no local player there is no open menu to update, so the sync is dropped.
            if (minecraft.f_91074_ == null) {
                return;
            }

            AbstractContainerMenu currentMenu = minecraft.f_91074_.f_36096_;
            // The id check drops syncs meant for a chest menu that has since been closed or
            // replaced by another menu.
            if (currentMenu instanceof VaultStorageChestContainer menu && menu.f_38840_ == message.containerId) {
                menu.applySyncedSlotFilters(message.slotFilters);
            }
        });

        context.setPacketHandled(true);
    }
}

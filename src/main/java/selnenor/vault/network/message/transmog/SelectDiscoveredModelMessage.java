/*
 * Lets a client pick a discovered model in the transmog table. The server applies the chosen id to
 * the sender's open TransmogTableContainer and broadcasts the menu changes.
 */
package selnenor.vault.network.message.transmog;

import selnenor.vault.container.TransmogTableContainer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record SelectDiscoveredModelMessage(ResourceLocation modelId) {
    public static void encode(SelectDiscoveredModelMessage message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.modelId);
    }

    public static SelectDiscoveredModelMessage decode(FriendlyByteBuf buffer) {
        return new SelectDiscoveredModelMessage(buffer.m_130281_());
    }

    public static void handle(SelectDiscoveredModelMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // No sender means there is no menu to act on.
            if (player == null) {
                return;
            }

            AbstractContainerMenu menu = player.f_36096_;
            // Ignored unless the player's open menu is the transmog table, so a packet that
            // arrives after the table is closed changes nothing.
            if (menu instanceof TransmogTableContainer transmogMenu) {
                transmogMenu.selectRequestedLook(message.modelId());
                // Pushes the changed menu state out, so the client screen shows the selection.
                transmogMenu.m_38946_();
            }
        });
        context.setPacketHandled(true);
    }
}

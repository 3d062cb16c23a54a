/*
 * Carries the chosen theme string from client to server and, on the server thread, asks the
 * sender's open augment station container to craft with it. decode must read back exactly the one
 * string that encode writes. The request is dropped silently when there is no sending player or
 * f_36096_ is not an AugmentStationContainer.
 */
package selnenor.vault.network.message.augment;

import selnenor.vault.container.AugmentStationContainer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record AugmentStationCraftMessage(String selectedTheme) {

    public static void encode(AugmentStationCraftMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.selectedTheme);
    }

    public static AugmentStationCraftMessage decode(FriendlyByteBuf buffer) {
        return new AugmentStationCraftMessage(buffer.m_130277_());
    }

    public static void handle(AugmentStationCraftMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        // The lambda is queued to run later, so setPacketHandled below is reached before the craft
        // itself happens.
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }

            if (!(sender.f_36096_ instanceof AugmentStationContainer container)) {
                return;
            }

            container.tryCraft(sender, message.selectedTheme);
        });

        ctx.setPacketHandled(true);
    }
}

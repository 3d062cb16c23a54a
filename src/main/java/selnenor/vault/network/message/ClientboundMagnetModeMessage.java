/*
 * Sends the magnet's pickup state to the client, where handle stores it through
 * ClientMagnetMode.set inside the enqueued work. The state travels as a single enum value and is
 * read back against the same PickupState class that encode wrote.
 */
package selnenor.vault.network.message;

import selnenor.vault.item.MagnetItem;
import selnenor.vault.item.magnet.ClientMagnetMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The magnet's pickup state, sent to the client. */
public record ClientboundMagnetModeMessage(MagnetItem.PickupState mode) {
    public static void encode(ClientboundMagnetModeMessage msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.mode);
    }

    public static ClientboundMagnetModeMessage decode(FriendlyByteBuf buf) {
        // The read call is given the PickupState class token, and its result is cast so it fits
        // the record's mode component.
        return new ClientboundMagnetModeMessage(buf.m_130066_(MagnetItem.PickupState.class));
    }

    public static void handle(ClientboundMagnetModeMessage msg, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> ClientMagnetMode.set(msg.mode));
        ctx.setPacketHandled(true);
    }
}

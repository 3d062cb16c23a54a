/*
 * Carries a keep-list view and a notice string from server to client and hands both to the
 * keep-list screen. encode writes the view first and then the notice, and decode reads them back
 * in that same order, so the two methods must change together. handle queues the screen update as
 * work on the network context and marks the packet handled.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.magnet.MagnetKeepListScreen;
import selnenor.vault.item.magnet.MagnetKeepListView;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Keep-list snapshot, with a notice, synced back to the keep-list screen. */
public record ClientboundMagnetKeepListMessage(MagnetKeepListView view, String notice) {
    /**
     * Used by both the notice write in encode and the notice read in decode, so sender and
     * receiver always apply the same length limit.
     */
    private static final int MAX_NOTICE_LENGTH = 256;

    public static void encode(ClientboundMagnetKeepListMessage msg, FriendlyByteBuf buf) {
        msg.view.write(buf);
        buf.m_130072_(msg.notice, MAX_NOTICE_LENGTH);
    }

    public static ClientboundMagnetKeepListMessage decode(FriendlyByteBuf buf) {
        return new ClientboundMagnetKeepListMessage(MagnetKeepListView.read(buf), buf.m_130136_(MAX_NOTICE_LENGTH));
    }

    public static void handle(ClientboundMagnetKeepListMessage msg, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> MagnetKeepListScreen.receive(msg.view, msg.notice));
        ctx.setPacketHandled(true);
    }
}

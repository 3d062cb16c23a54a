/*
 * Tells the client about a pending invite so it can show a popup. The message carries the invite
 * kind, the inviter's name, the invite id and a list of detail lines, and it writes and reads them
 * in that order. handle queues a call that stores all four values in the client invite state on
 * the main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientInviteState;
import selnenor.vault.world.data.PlayerInviteTracker;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundInvitePopupMessage {

    private final PlayerInviteTracker.InviteKind kind;
    private final String inviterName;
    private final UUID inviteId;
    private final List<Component> detailLines;

    public ClientboundInvitePopupMessage(PlayerInviteTracker.InviteKind kind, String inviterName,
                                         UUID inviteId, List<Component> detailLines) {
        this.kind = kind;
        this.inviterName = inviterName;
        this.inviteId = inviteId;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the message. It throws if the list or any line in it is null.
        this.detailLines = List.copyOf(detailLines);
    }

    public static void encode(ClientboundInvitePopupMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.kind);
        buffer.m_130070_(message.inviterName);
        buffer.m_130077_(message.inviteId);
        // Each detail line is written as a chat component, and decode reads the lines back with
        // the matching component reader.
        buffer.m_178352_(message.detailLines, FriendlyByteBuf::m_130083_);
    }

    public static ClientboundInvitePopupMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundInvitePopupMessage(
                buffer.m_130066_(PlayerInviteTracker.InviteKind.class),
                buffer.m_130277_(),
                buffer.m_130259_(),
                buffer.m_178366_(FriendlyByteBuf::m_130238_)
        );
    }

    public static void handle(ClientboundInvitePopupMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientInviteState.setInvite(
                message.kind, message.inviterName, message.inviteId, message.detailLines));
        context.setPacketHandled(true);
    }
}

/*
 * Tells a client that a party invite arrived and carries the inviter's name and the invite UUID.
 * On the main thread the handler stores both in ClientPartyInviteState.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientPartyInviteState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundPartyInvitePopupMessage {

    private final String inviterName;
    private final UUID inviteId;

    public ClientboundPartyInvitePopupMessage(String inviterName, UUID inviteId) {
        this.inviterName = inviterName;
        this.inviteId = inviteId;
    }

    public static void encode(ClientboundPartyInvitePopupMessage msg, FriendlyByteBuf buffer) {
        // The name is written before the UUID. decode reads them in that order as constructor
        // arguments, and Java evaluates arguments left to right, so the two sides match.
        buffer.m_130070_(msg.inviterName);
        buffer.m_130077_(msg.inviteId);
    }

    public static ClientboundPartyInvitePopupMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundPartyInvitePopupMessage(buffer.m_130277_(), buffer.m_130259_());
    }

    public static void handle(ClientboundPartyInvitePopupMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPartyInviteState.setInvite(msg.inviterName, msg.inviteId));
        context.setPacketHandled(true);
    }
}

/*
 * Sends a player's accept or decline answer to a pending party or team invite, which is identified
 * by its UUID. On the server work queue, handle first checks the invite with
 * PlayerInviteTracker.isValid, then removes it from the tracker and confirms the responder is its
 * target. It then either declines the invite or hands it to the party or team data, depending on
 * its kind.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerInviteTracker;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.VaultPartyData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundInviteResponseMessage {
    private final UUID inviteId;
    private final boolean accepted;

    private ServerboundInviteResponseMessage(UUID inviteId, boolean accepted) {
        this.inviteId = inviteId;
        this.accepted = accepted;
    }

    public static void send(UUID inviteId, boolean accepted) {
        ModNetwork.sendToServer(new ServerboundInviteResponseMessage(inviteId, accepted));
    }

    public static void encode(ServerboundInviteResponseMessage msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.inviteId);
        // The write order must match decode, which reads the UUID first and then the boolean as
        // constructor arguments, left to right.
        buf.writeBoolean(msg.accepted);
    }

    public static ServerboundInviteResponseMessage decode(FriendlyByteBuf buf) {
        return new ServerboundInviteResponseMessage(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(ServerboundInviteResponseMessage msg, Supplier<NetworkEvent.Context> contextSup) {
        NetworkEvent.Context ctx = contextSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // An invalid invite gets a red chat reply and returns before consumeInvite, so the
            // tracker is left unchanged.
            if (!PlayerInviteTracker.isValid(msg.inviteId, player.m_20194_().m_129921_())) {
                player.m_6352_(new TextComponent("This invite has expired.").m_130940_(ChatFormatting.RED), player.m_142081_());
                return;
            }

            // The invite is consumed before the target check, so a response from a player who is
            // not the target still removes it and is then ignored.
            PlayerInviteTracker.PendingInvite invite = PlayerInviteTracker.consumeInvite(msg.inviteId);
            if (invite == null || !invite.targetUUID.equals(player.m_142081_())) return;

            if (!msg.accepted) {
                PlayerInviteTracker.declineInvite(player, invite);
                return;
            }

            // A kind other than PARTY or TEAM matches no case and does nothing, after the invite
            // has already been consumed.
            switch (invite.kind) {
                case PARTY:
                    VaultPartyData.get(player.m_20194_()).acceptInvite(player, invite);
                    break;
                case TEAM:
                    TeamData.get(player.m_20194_()).acceptInvite(player, invite);
                    break;
            }
        });
        ctx.setPacketHandled(true);
    }
}

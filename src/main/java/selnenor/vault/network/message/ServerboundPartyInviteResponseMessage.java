/*
 * Carries a player's answer to a party invite, made of an invite id and an accepted flag, from
 * client to server. On the server the invite is checked with PartyInviteTracker.isValid against
 * the current tick and then taken with consumeInvite. Accepting joins the party found for the
 * inviter through confirmInvite and broadcasts party data. Declining removes the pending invite,
 * starts a cooldown for the inviter and target pair, and tells both players. An expired invite, a
 * vanished party or existing membership is reported to the responder in red chat text.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PartyInviteTracker;
import selnenor.vault.world.data.VaultPartyData;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundPartyInviteResponseMessage {

    private final UUID inviteId;
    private final boolean accepted;

    /**
     * Private, so clients build the message through send and the server builds it through decode.
     */
    private ServerboundPartyInviteResponseMessage(UUID inviteId, boolean accepted) {
        this.inviteId = inviteId;
        this.accepted = accepted;
    }

    public static void send(UUID inviteId, boolean accepted) {
        ModNetwork.sendToServer(new ServerboundPartyInviteResponseMessage(inviteId, accepted));
    }

    /**
     * The write order must match decode: the UUID first, then the boolean.
     */
    public static void encode(ServerboundPartyInviteResponseMessage message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.inviteId);
        buffer.writeBoolean(message.accepted);
    }

    public static ServerboundPartyInviteResponseMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundPartyInviteResponseMessage(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(ServerboundPartyInviteResponseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();

            if (player == null) {
                return;
            }

            // The tick is read once, so the validity check and the decline cooldown use the same
            // value.
            int currentTick = player.m_20194_().m_129921_();

            // Check if invite is still valid
            if (!PartyInviteTracker.isValid(message.inviteId, currentTick)) {
                player.m_6352_(new TextComponent("This invite has expired.").m_130940_(ChatFormatting.RED), player.m_142081_());
                return;
            }

            // The result of consumeInvite is checked apart from isValid, and a null here ends the
            // handler without any chat message.
            PartyInviteTracker.PendingInvite invite = PartyInviteTracker.consumeInvite(message.inviteId);
            if (invite == null) {
                return;
            }

            // The inviter may be offline and then resolves to null; only the decline branch uses
            // it, after a null check.
            ServerPlayer inviter = player.m_20194_().m_6846_().m_11259_(invite.inviterUUID);

            if (message.accepted) {
                // Accept the invite
                VaultPartyData data = VaultPartyData.get(player.m_183503_());
                // The party is looked up by the inviter's UUID, not by the invite id.
                Optional<VaultPartyData.Party> party = data.getParty(invite.inviterUUID);

                if (party.isEmpty()) {
                    player.m_6352_(new TextComponent("The party no longer exists.").m_130940_(ChatFormatting.RED), player.m_142081_());
                    return;
                }

                // A responder who already has a party cannot join another one; a vanished party is
                // reported before this check runs.
                if (data.getParty(player.m_142081_()).isPresent()) {
                    player.m_6352_(new TextComponent("You are already in a party!").m_130940_(ChatFormatting.RED), player.m_142081_());
                    return;
                }

                // Party data is broadcast and members are notified only when confirmInvite returns
                // true.
                if (party.get().confirmInvite(player.m_142081_())) {
                    VaultPartyData.broadcastPartyData(player.m_183503_());
                    player.m_6352_(new TextComponent("You joined the party.").m_130940_(ChatFormatting.GREEN), player.m_142081_());

                    // Notify other party members
                    party.get().getMembers().forEach(memberUUID -> {
                        ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberUUID);
                        if (member != null && !member.m_142081_().equals(player.m_142081_())) {
                            member.m_6352_(new TextComponent(player.m_7755_().getString() + " joined the party.").m_130940_(ChatFormatting.GREEN), player.m_142081_());
                        }
                    });
                } else {
                    player.m_6352_(new TextComponent("Could not join the party.").m_130940_(ChatFormatting.RED), player.m_142081_());
                }
            } else {
                // Decline the invite - remove from pending list and add a cooldown
                VaultPartyData data = VaultPartyData.get(player.m_183503_());
                Optional<VaultPartyData.Party> party = data.getParty(invite.inviterUUID);
                // Declining still goes ahead when the party no longer exists; only the removal of
                // the pending entry is skipped.
                party.ifPresent(p -> p.removeInvite(player.m_142081_()));

                // Add a decline cooldown for this inviter/target pair
                PartyInviteTracker.addDeclineCooldown(invite.inviterUUID, invite.targetUUID, currentTick);

                // The responder always gets this message on decline, while the inviter is told
                // only if online.
                player.m_6352_(new TextComponent("Invite declined.").m_130940_(ChatFormatting.GRAY), player.m_142081_());

                if (inviter != null) {
                    inviter.m_6352_(new TextComponent(player.m_7755_().getString() + " declined your party invite.").m_130940_(ChatFormatting.RED), player.m_142081_());
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}

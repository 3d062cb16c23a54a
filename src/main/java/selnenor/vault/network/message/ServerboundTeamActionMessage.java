/*
 * Carries the player's team actions to the server. Client-side factories each build one of six
 * actions. Every message holds an optional target player, a team name and a set of sharing flags,
 * and the fields an action doesn't need are left empty. encode always writes all four fields, so
 * the wire layout is the same for every action. handle fetches TeamData from the server and
 * dispatches on the action.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundTeamActionMessage {

    private final Action action;
    /**
     * Present only for INVITE. The other factories pass Optional.empty().
     */
    private final Optional<UUID> targetPlayerId;
    private final String teamName;
    private final Set<TeamSharing> sharing;

    public enum Action {
        REQUEST_SYNC,
        INVITE,
        LEAVE,
        CREATE,
        TURN_SHARING_ON,
        TURN_SHARING_OFF
    }

    private ServerboundTeamActionMessage(Action action,
                                         Optional<UUID> targetPlayerId,
                                         String teamName,
                                         Set<TeamSharing> sharing) {
        this.action = action;
        this.targetPlayerId = targetPlayerId;
        this.teamName = teamName;
        // TeamSharing.copyOf is applied in the constructor, so every message built through any
        // path keeps its own set.
        this.sharing = TeamSharing.copyOf(sharing);
    }

    /**
     * Builds actions that carry no name or sharing flags. The name becomes "" and the set an empty
     * EnumSet.
     */
    private static ServerboundTeamActionMessage of(Action action, Optional<UUID> targetPlayerId) {
        return new ServerboundTeamActionMessage(action, targetPlayerId, "", EnumSet.noneOf(TeamSharing.class));
    }

    public static void requestSync() {
        ModNetwork.sendToServer(of(Action.REQUEST_SYNC, Optional.empty()));
    }

    public static void invite(UUID targetPlayerId) {
        ModNetwork.sendToServer(of(Action.INVITE, Optional.of(targetPlayerId)));
    }

    public static void leave() {
        ModNetwork.sendToServer(of(Action.LEAVE, Optional.empty()));
    }

    public static void create(String teamName, Set<TeamSharing> sharing) {
        ModNetwork.sendToServer(new ServerboundTeamActionMessage(Action.CREATE, Optional.empty(), teamName, sharing));
    }

    /**
     * Each call sends exactly one flag. The handler still loops over the set, so one message could
     * switch several flags in the same direction.
     */
    public static void setSharing(TeamSharing sharing, boolean shared) {
        var action = shared ? Action.TURN_SHARING_ON : Action.TURN_SHARING_OFF;
        ModNetwork.sendToServer(new ServerboundTeamActionMessage(action, Optional.empty(), "", EnumSet.of(sharing)));
    }

    /**
     * The order is action, optional target, name (at most 80 chars), then sharing set. decode
     * reads them in exactly this order, so the two must change together.
     */
    public static void encode(ServerboundTeamActionMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.action);
        buffer.m_182687_(message.targetPlayerId, FriendlyByteBuf::m_130077_);
        buffer.m_130072_(message.teamName, 80);
        buffer.m_178352_(message.sharing, FriendlyByteBuf::m_130068_);
    }

    public static ServerboundTeamActionMessage decode(FriendlyByteBuf buffer) {
        Action action = buffer.m_130066_(Action.class);
        Optional<UUID> targetPlayerId = buffer.m_182698_(FriendlyByteBuf::m_130259_);
        String teamName = buffer.m_130136_(80);
        Set<TeamSharing> sharing = TeamSharing.copyOf(buffer.m_178366_(b -> b.m_130066_(TeamSharing.class)));
        return new ServerboundTeamActionMessage(action, targetPlayerId, teamName, sharing);
    }

    public static void handle(ServerboundTeamActionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();

            if (sender == null) {
                return;
            }

            TeamData teamData = TeamData.get(sender.m_20194_());

            switch (message.action) {
                case REQUEST_SYNC -> teamData.syncTo(sender);
                // The target is resolved when the packet is handled. An empty id and a lookup that
                // yields null both become an empty Optional through map, which sends the red "not
                // online" reply.
                case INVITE -> message.targetPlayerId
                        .map(targetPlayerId -> sender.m_20194_().m_6846_().m_11259_(targetPlayerId))
                        .ifPresentOrElse(
                                target -> teamData.invite(sender, target),
                                () -> sender.m_6352_(
                                        new TextComponent("That player is not online anymore.").m_130940_(ChatFormatting.RED),
                                        sender.m_142081_()));
                // Leaving goes by server and UUID rather than by the player object.
                case LEAVE -> teamData.leaveTeam(sender.m_20194_(), sender.m_142081_());
                // The name and sharing set are passed as received. Any checks on them happen in
                // TeamData.createTeam.
                case CREATE -> teamData.createTeam(sender, message.teamName, message.sharing);
                case TURN_SHARING_ON -> message.sharing.forEach(sharing -> teamData.setSharing(sender, sharing, true));
                case TURN_SHARING_OFF -> message.sharing.forEach(sharing -> teamData.setSharing(sender, sharing, false));
            }
        });

        ctx.setPacketHandled(true);
    }
}

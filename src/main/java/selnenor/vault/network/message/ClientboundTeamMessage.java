/*
 * Sends the client a full snapshot of the player's team: its name, which kinds of sharing are on,
 * each member's level and presence, and the size cap. noTeam builds the snapshot for a player
 * outside any team: an empty name, no sharing and no members, while still carrying the cap. encode
 * writes the cap first, then the name, the sharing set and the member list. decode reads them back
 * in that order, and handle passes the result unchanged to ClientTeamData on the client's work
 * queue.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientTeamData;
import selnenor.vault.world.data.TeamSharing;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundTeamMessage {

    private final String teamName;
    private final Set<TeamSharing> sharing;
    private final List<Member> members;
    private final int maxTeamSize;

    public ClientboundTeamMessage(String teamName, Set<TeamSharing> sharing, List<Member> members, int maxTeamSize) {
        this.teamName = teamName;
        // Sharing is passed through TeamSharing.copyOf, while members is stored exactly as given.
        // Changes the caller makes to that list before encoding therefore show up in what is sent.
        this.sharing = TeamSharing.copyOf(sharing);
        this.members = members;
        this.maxTeamSize = maxTeamSize;
    }

    public static ClientboundTeamMessage noTeam(int maxTeamSize) {
        return new ClientboundTeamMessage("", EnumSet.noneOf(TeamSharing.class), List.of(), maxTeamSize);
    }

    /**
     * One member row. Member.decode must read the five fields in the same order Member.encode
     * writes them: id, name, level, online flag, last-seen time.
     */
    public record Member(UUID playerId, String name, int vaultLevel, boolean online, long lastSeenEpochMillis) {
        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(this.playerId);
            buffer.m_130070_(this.name);
            buffer.m_130130_(this.vaultLevel);
            buffer.writeBoolean(this.online);
            buffer.writeLong(this.lastSeenEpochMillis);
        }

        private static Member decode(FriendlyByteBuf buffer) {
            return new Member(
                buffer.m_130259_(),
                buffer.m_130277_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.readLong()
            );
        }
    }

    public static void encode(ClientboundTeamMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.maxTeamSize);
        buffer.m_130070_(message.teamName);
        // Each sharing entry and each member is written by the callback passed here. decode must
        // read them back with matching readers, in this same order.
        buffer.m_178352_(message.sharing, FriendlyByteBuf::m_130068_);
        buffer.m_178352_(message.members, (buf, member) -> member.encode(buf));
    }

    public static ClientboundTeamMessage decode(FriendlyByteBuf buffer) {
        int maxTeamSize = buffer.m_130242_();
        String teamName = buffer.m_130277_();
        // The decoded sharing values end up in a Set, so a value repeated on the wire is kept only
        // once.
        Set<TeamSharing> sharing = TeamSharing.copyOf(buffer.m_178366_(buf -> buf.m_130066_(TeamSharing.class)));
        List<Member> members = buffer.m_178366_(Member::decode);
        return new ClientboundTeamMessage(teamName, sharing, members, maxTeamSize);
    }

    public static void handle(ClientboundTeamMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientTeamData.receiveTeam(message.teamName, message.sharing, message.members, message.maxTeamSize));
        context.setPacketHandled(true);
    }
}

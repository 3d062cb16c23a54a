/*
 * Sends the ids and world positions of party members from server to client, which hands them to
 * the client party cache. The list is written as a count followed by each member's id and three
 * doubles, and read back in that order into a list sized to that count. On arrival the work is
 * queued, and the client copies every entry into the cache's own PartyMember type before passing
 * the whole list to receiveMembers in one call.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientPartyData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Where the other members of the player's party are, for the vault map and minimap when they are
 * out of the client's view.
 */
public class PartyMembersMessage {
    private final List<Member> members;

    public PartyMembersMessage(List<Member> members) {
        this.members = members;
    }

    public record Member(UUID playerId, double posX, double posY, double posZ) {
    }

    /**
     * Layout is the count, then for each member the id, x, y and z. An empty list writes only a
     * count of zero.
     */
    private static void writeMembers(FriendlyByteBuf buffer, List<Member> members) {
        buffer.m_130130_(members.size());
        for (Member member : members) {
            buffer.m_130077_(member.playerId());
            buffer.writeDouble(member.posX());
            buffer.writeDouble(member.posY());
            buffer.writeDouble(member.posZ());
        }
    }

    private static List<Member> readMembers(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<Member> members = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Constructor arguments are evaluated left to right, so id, x, y and z are read in the
            // order writeMembers wrote them.
            members.add(new Member(buffer.m_130259_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }
        return members;
    }

    public static void encode(PartyMembersMessage message, FriendlyByteBuf buffer) {
        writeMembers(buffer, message.members);
    }

    public static PartyMembersMessage decode(FriendlyByteBuf buffer) {
        return new PartyMembersMessage(readMembers(buffer));
    }

    public static void handle(PartyMembersMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(PartyMembersMessage message) {
        // The message's member order is kept in the list handed to the cache.
        List<ClientPartyData.PartyMember> cached = new ArrayList<>(message.members.size());
        for (Member member : message.members) {
            cached.add(new ClientPartyData.PartyMember(member.playerId(), member.posX(), member.posY(), member.posZ()));
        }
        ClientPartyData.receiveMembers(cached);
    }
}

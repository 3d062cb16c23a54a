/*
 * Carries the party's member ids and an optional leader id from server to client, where both go to
 * the client party cache in one call. Members travel as a count followed by each id. The leader
 * travels as a presence flag followed by the id only when present, so a null leader costs one
 * boolean and decodes back to null.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientPartyData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's party as it stands: its leader and members, or no party at all (an empty member
 * list).
 */
public class PartyStatusMessage {
    private final List<UUID> members;
    private final UUID leader;

    public PartyStatusMessage(List<UUID> members, UUID leader) {
        this.members = members;
        this.leader = leader;
    }

    private static void writeIds(FriendlyByteBuf buffer, List<UUID> ids) {
        buffer.m_130130_(ids.size());
        ids.forEach(buffer::m_130077_);
    }

    private static List<UUID> readIds(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<UUID> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(buffer.m_130259_());
        }
        return ids;
    }

    /**
     * A null leader writes false and nothing else; otherwise true and then the id. readLeader
     * mirrors this exactly.
     */
    private static void writeLeader(FriendlyByteBuf buffer, @Nullable UUID leader) {
        buffer.writeBoolean(leader != null);
        if (leader != null) {
            buffer.m_130077_(leader);
        }
    }

    @Nullable
    private static UUID readLeader(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.m_130259_() : null;
    }

    public static void encode(PartyStatusMessage message, FriendlyByteBuf buffer) {
        writeIds(buffer, message.members);
        writeLeader(buffer, message.leader);
    }

    public static PartyStatusMessage decode(FriendlyByteBuf buffer) {
        // Constructor arguments are evaluated left to right, so the member list is read before the
        // leader flag, in the order encode wrote them.
        return new PartyStatusMessage(readIds(buffer), readLeader(buffer));
    }

    public static void handle(PartyStatusMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(PartyStatusMessage message) {
        // The leader passed on here may be null.
        ClientPartyData.receivePartyStatus(message.members, message.leader);
    }
}

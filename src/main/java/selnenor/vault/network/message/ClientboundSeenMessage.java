/*
 * Sends the set of seen keys to the client as a count followed by each string, in whatever order
 * the set iterates.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientSeenData;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Full replacement of the client's seen-key set.
 */
public record ClientboundSeenMessage(Set<String> seenKeys) {

    public static void encode(ClientboundSeenMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.seenKeys.size());
        msg.seenKeys.forEach(buf::m_130070_);
    }

    public static ClientboundSeenMessage decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // The keys are rebuilt into a HashSet, so a repeated key on the wire becomes a single
        // entry and the order is not kept.
        Set<String> out = new HashSet<>();
        for (int i = 0; i < count; i++) {
            out.add(buf.m_130277_());
        }
        return new ClientboundSeenMessage(out);
    }

    public static void handle(ClientboundSeenMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Hands the rebuilt set to the client seen data on the main thread.
        context.enqueueWork(() -> ClientSeenData.receive(msg.seenKeys));
        context.setPacketHandled(true);
    }
}

/*
 * Syncs the set of burnt-out ability ids from the server to the client, where
 * ClientAbilityData.setBurntOut receives the decoded set on the game thread. The ids go over the
 * wire as a count followed by each string and are read back into a new HashSet. The wire order
 * therefore follows the sending set's iteration order and carries no duplicates.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientAbilityData;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The abilities of the player that are burnt out right now (by ability id); the ability HUD greys
 * them out.
 */
public class ClientboundAbilityBurnoutMessage {
    /**
     * An empty set is sent as a count of zero and decodes to an empty set, which still reaches
     * setBurntOut.
     */
    private final Set<String> burntOut;

    public ClientboundAbilityBurnoutMessage(Set<String> burntOut) {
        this.burntOut = burntOut;
    }

    private static void writeIds(FriendlyByteBuf buffer, Set<String> ids) {
        buffer.m_130130_(ids.size());
        ids.forEach(buffer::m_130070_);
    }

    /**
     * Reads exactly as many strings as writeIds counted; a mismatch between the two methods would
     * misalign the whole buffer.
     */
    private static Set<String> readIds(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(buffer.m_130277_());
        }
        return ids;
    }

    public static void encode(ClientboundAbilityBurnoutMessage message, FriendlyByteBuf buffer) {
        writeIds(buffer, message.burntOut);
    }

    public static ClientboundAbilityBurnoutMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundAbilityBurnoutMessage(readIds(buffer));
    }

    public static void handle(ClientboundAbilityBurnoutMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundAbilityBurnoutMessage message) {
        ClientAbilityData.setBurntOut(message.burntOut);
    }
}

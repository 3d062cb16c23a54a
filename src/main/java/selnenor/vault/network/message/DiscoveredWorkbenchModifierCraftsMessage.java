/*
 * Syncs the set of discovered workbench crafts to the client as a count followed by that many
 * resource location ids, and passes the decoded set to ClientDiscoveredEntriesData.WorkbenchCrafts
 * on the client's main thread. This layout is all that encode and decode share, so writeIds and
 * readIds must change together.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientDiscoveredEntriesData;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The modifier workbench crafts the player has discovered, by id; replaces the client's copy.
 */
public class DiscoveredWorkbenchModifierCraftsMessage {
    private final Set<ResourceLocation> crafts;

    public DiscoveredWorkbenchModifierCraftsMessage(Set<ResourceLocation> crafts) {
        this.crafts = crafts;
    }

    private static void writeIds(FriendlyByteBuf buffer, Set<ResourceLocation> ids) {
        buffer.m_130130_(ids.size());
        ids.forEach(buffer::m_130085_);
    }

    private static Set<ResourceLocation> readIds(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // A HashSet drops duplicate ids, so the decoded set can be smaller than the count, and the
        // sender's iteration order is not kept.
        Set<ResourceLocation> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(buffer.m_130281_());
        }
        return ids;
    }

    public static void encode(DiscoveredWorkbenchModifierCraftsMessage message, FriendlyByteBuf buffer) {
        writeIds(buffer, message.crafts);
    }

    public static DiscoveredWorkbenchModifierCraftsMessage decode(FriendlyByteBuf buffer) {
        return new DiscoveredWorkbenchModifierCraftsMessage(readIds(buffer));
    }

    public static void handle(DiscoveredWorkbenchModifierCraftsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * OnlyIn(Dist.CLIENT) removes this method on a dedicated server, so the client data class is
     * touched only when the message arrives at a client.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(DiscoveredWorkbenchModifierCraftsMessage message) {
        ClientDiscoveredEntriesData.WorkbenchCrafts.receive(message.crafts);
    }
}

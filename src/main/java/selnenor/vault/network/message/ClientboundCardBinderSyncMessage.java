/*
 * Sends the server's view of an open card binder to the client: search text, colour, type and
 * group filters, the current page, the page count, the slot indices to show and a layout version.
 * The constructor replaces null inputs with empty values and raises the page count to at least 1.
 * Decode builds its result through that constructor, so both rules hold on each side. On the
 * client the message is applied only to the player's open CardBinderContainer whose id matches,
 * and is otherwise dropped.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.CardBinderContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundCardBinderSyncMessage {
    private final int containerId;
    private final String searchQuery;
    private final Set<String> colorFilters;
    private final Set<String> typeFilters;
    private final Set<String> groupFilters;
    private final int page;
    private final int totalPages;
    private final List<Integer> visibleSlotIndices;
    private final int layoutVersion;

    public ClientboundCardBinderSyncMessage(int containerId,
                                            String searchQuery,
                                            Set<String> colorFilters,
                                            Set<String> typeFilters,
                                            Set<String> groupFilters,
                                            int page,
                                            int totalPages,
                                            List<Integer> visibleSlotIndices,
                                            int layoutVersion) {
        this.containerId = containerId;
        this.searchQuery = searchQuery != null ? searchQuery : "";
        this.colorFilters = colorFilters != null ? colorFilters : new HashSet<>();
        this.typeFilters = typeFilters != null ? typeFilters : new HashSet<>();
        this.groupFilters = groupFilters != null ? groupFilters : new HashSet<>();
        this.page = page;
        // Page counts of 0 or below become 1, e.g. 0 becomes 1 and -3 becomes 1, so the client
        // always gets at least one page.
        this.totalPages = Math.max(1, totalPages);
        this.visibleSlotIndices = visibleSlotIndices != null ? visibleSlotIndices : new ArrayList<>();
        this.layoutVersion = layoutVersion;
    }

    public static void encode(ClientboundCardBinderSyncMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.containerId);
        buffer.m_130070_(message.searchQuery);

        // Each filter set is written as an int count followed by that many strings; decode reads
        // the three sets back in the same colour, type, group order.
        buffer.writeInt(message.colorFilters.size());
        message.colorFilters.forEach(buffer::m_130070_);

        buffer.writeInt(message.typeFilters.size());
        message.typeFilters.forEach(buffer::m_130070_);

        buffer.writeInt(message.groupFilters.size());
        message.groupFilters.forEach(buffer::m_130070_);

        buffer.writeInt(message.page);
        buffer.writeInt(message.totalPages);
        buffer.writeInt(message.visibleSlotIndices.size());
        for (int index : message.visibleSlotIndices) {
            // Slot indices use m_130130_ here and m_130242_ in decode, unlike the writeInt and
            // readInt used for the other ints, so the two sides must change together.
            buffer.m_130130_(index);
        }
        buffer.writeInt(message.layoutVersion);
    }

    public static ClientboundCardBinderSyncMessage decode(FriendlyByteBuf buffer) {
        int containerId = buffer.readInt();
        String searchQuery = buffer.m_130277_();

        // The sets are rebuilt as HashSets, so the order the strings were sent in is not kept.
        Set<String> colorFilters = new HashSet<>();
        int colorCount = buffer.readInt();
        for (int i = 0; i < colorCount; i++) {
            colorFilters.add(buffer.m_130277_());
        }

        Set<String> typeFilters = new HashSet<>();
        int typeCount = buffer.readInt();
        for (int i = 0; i < typeCount; i++) {
            typeFilters.add(buffer.m_130277_());
        }

        Set<String> groupFilters = new HashSet<>();
        int groupCount = buffer.readInt();
        for (int i = 0; i < groupCount; i++) {
            groupFilters.add(buffer.m_130277_());
        }

        int page = buffer.readInt();
        int totalPages = buffer.readInt();
        int indexCount = buffer.readInt();
        // indexCount sizes the list up front, and the list keeps the order the indices were sent
        // in, unlike the filter sets.
        List<Integer> visibleSlotIndices = new ArrayList<>(indexCount);
        for (int i = 0; i < indexCount; i++) {
            visibleSlotIndices.add(buffer.m_130242_());
        }
        int layoutVersion = buffer.readInt();

        return new ClientboundCardBinderSyncMessage(containerId, searchQuery, colorFilters, typeFilters, groupFilters,
                page, totalPages, visibleSlotIndices, layoutVersion);
    }

    public static void handle(ClientboundCardBinderSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work goes through runClient, which is marked client-only, and the packet is marked
        // handled whether or not the client applies it.
        context.enqueueWork(() -> runClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    public static void runClient(ClientboundCardBinderSyncMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        if (player.f_36096_ instanceof CardBinderContainer container) {
            // A message whose containerId differs from the open container's f_38840_ is ignored.
            if (container.f_38840_ == message.containerId) {
                container.syncFilters(message.searchQuery, message.colorFilters,
                        message.typeFilters, message.groupFilters);
                container.updateServerTotalPages(message.totalPages);
                container.applyServerLayout(message.visibleSlotIndices, message.layoutVersion);
                // The page is shown last, after the filters, the server's page total and the new
                // layout have been passed to the container.
                container.showPage(message.page);
            }
        }
    }
}

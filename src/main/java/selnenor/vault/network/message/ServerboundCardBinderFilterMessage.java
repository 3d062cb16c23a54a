/*
 * Sends the card binder's search text, its color, type and group filters, and a page number from
 * client to server, where they are applied to the player's open CardBinderContainer. The
 * constructor turns null text into an empty string and null sets into empty HashSets, so encode
 * never meets a null. On the wire come the container id, the query, each set as a count followed
 * by its strings, and then the page, and decode reads them in that order. The handler acts only
 * when the open container is a CardBinderContainer whose id matches the one sent.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.CardBinderContainer;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent from client to server when the card binder filters change, so the server can apply them and show the page.
 */
public class ServerboundCardBinderFilterMessage {

    /**
     * In handle this is compared with the open container's f_38840_, and on a mismatch the message
     * is ignored.
     */
    private final int containerId;
    private final String searchQuery;
    private final Set<String> colorFilters;
    private final Set<String> typeFilters;
    private final Set<String> groupFilters;
    private final int page;

    public ServerboundCardBinderFilterMessage(int containerId, String searchQuery, Set<String> colorFilters,
            Set<String> typeFilters, Set<String> groupFilters, int page) {
        this.containerId = containerId;
        // An empty query and empty sets are sent as an empty string and zero counts.
        this.searchQuery = searchQuery != null ? searchQuery : "";
        this.colorFilters = colorFilters != null ? colorFilters : new HashSet<>();
        this.typeFilters = typeFilters != null ? typeFilters : new HashSet<>();
        this.groupFilters = groupFilters != null ? groupFilters : new HashSet<>();
        this.page = page;
    }

    public static void encode(ServerboundCardBinderFilterMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.containerId);
        buffer.m_130070_(message.searchQuery);
        // Each set is written as its size followed by its entries in iteration order. decode
        // rebuilds each one as a HashSet, so the receiver does not rely on that order.
        buffer.writeInt(message.colorFilters.size());
        message.colorFilters.forEach(buffer::m_130070_);
        buffer.writeInt(message.typeFilters.size());
        message.typeFilters.forEach(buffer::m_130070_);
        buffer.writeInt(message.groupFilters.size());
        message.groupFilters.forEach(buffer::m_130070_);
        buffer.writeInt(message.page);
    }

    public static ServerboundCardBinderFilterMessage decode(FriendlyByteBuf buffer) {
        int containerId = buffer.readInt();
        String searchQuery = buffer.m_130277_();
        Set<String> colorFilters = new HashSet<>();
        // For example, a colorCount of 2 reads two strings, while 0 leaves the set empty and the
        // next read is the type count.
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
        // The page is written last, so it is read only after all three sets.
        int page = buffer.readInt();
        return new ServerboundCardBinderFilterMessage(containerId, searchQuery, colorFilters, typeFilters, groupFilters,
                page);
    }

    public static void handle(ServerboundCardBinderFilterMessage message,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The open container is read and changed on the server thread through enqueueWork.
        ServerPlayer serverPlayer = context.getSender();

        context.enqueueWork(() -> {
            // The menu type check runs inside the queued task, so it checks the menu the player
            // has open when the task runs, not when the packet arrived.
            if (serverPlayer != null && serverPlayer.f_36096_ instanceof CardBinderContainer container) {
                if (container.f_38840_ != message.containerId) {
                    return;
                }
                // Apply the new filters to the container
                container.syncFilters(message.searchQuery, message.colorFilters, message.typeFilters,
                        message.groupFilters);
                // Show the requested page with the new filters
                container.showPage(message.page);
                // This runs after the filters and page are applied and before syncToClient.
                container.m_38946_();
                // syncToClient runs last, so the client gets the filtered page.
                container.syncToClient();
            }
        });
        context.setPacketHandled(true);
    }
}

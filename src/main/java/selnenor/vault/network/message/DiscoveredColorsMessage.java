/*
 * Sends the client the set of discovered colour values as a count followed by each integer. The
 * decoded set is passed to ClientDiscoveredColorsData.receiveUpdate on the client's work queue.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientDiscoveredColorsData;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class DiscoveredColorsMessage {

    private final Set<Integer> discoveredColors;

    public DiscoveredColorsMessage(Set<Integer> discoveredColors) {
        this.discoveredColors = discoveredColors;
    }

    public static void encode(DiscoveredColorsMessage message, FriendlyByteBuf buffer) {
        // The count is written first so decode knows how many integers follow. An empty set gives
        // a count of 0 and no further values.
        buffer.m_130130_(message.discoveredColors.size());

        for (int color : message.discoveredColors) {
            buffer.m_130130_(color);
        }
    }

    public static DiscoveredColorsMessage decode(FriendlyByteBuf buffer) {
        // Values are collected into a HashSet. Because the sender's set holds each value once, the
        // decoded set has the same size as the one sent.
        Set<Integer> colors = new HashSet<>();
        int size = buffer.m_130242_();

        for (int i = 0; i < size; i++) {
            colors.add(buffer.m_130242_());
        }

        return new DiscoveredColorsMessage(colors);
    }

    public static void handle(DiscoveredColorsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientDiscoveredColorsData.receiveUpdate(message.discoveredColors));
        context.setPacketHandled(true);
    }
}

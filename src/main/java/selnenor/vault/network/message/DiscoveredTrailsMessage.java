/*
 * Moves a player's trail choices to the client: the names of discovered trails, the selected trail
 * if any, its color index and whether the trail is on. The wire order is list size, names,
 * selection flag with its optional name, color index, then enabled flag, and decode must consume
 * them in that order. handle forwards the four values to ClientDiscoveredTrailsData inside work
 * queued on the network context and marks the packet handled at once.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientDiscoveredTrailsData;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class DiscoveredTrailsMessage {
    private final Set<String> discoveredTrails;
    private final String selectedTrail;
    private final int selectedColorIndex;
    private final boolean enabled;

    public DiscoveredTrailsMessage(Set<String> discoveredTrails, @Nullable String selectedTrail, int selectedColorIndex, boolean enabled) {
        this.discoveredTrails = discoveredTrails;
        this.selectedTrail = selectedTrail;
        this.selectedColorIndex = selectedColorIndex;
        this.enabled = enabled;
    }

    public static void encode(DiscoveredTrailsMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.discoveredTrails.size()); // Collection size as varint
        for (String type : message.discoveredTrails) {
            buffer.m_130070_(type); // Type name string with size prefix
        }
        // Writing the flag first lets a null selection travel without a placeholder string. decode
        // turns a false flag back into null.
        buffer.writeBoolean(message.selectedTrail != null); // Is there a selected type?
        if (message.selectedTrail != null) {
            buffer.m_130070_(message.selectedTrail); // Selected type name string
        }
        buffer.m_130130_(message.selectedColorIndex); // Color index as varint
        buffer.writeBoolean(message.enabled); // Trail enabled/disabled
    }

    public static DiscoveredTrailsMessage decode(FriendlyByteBuf buffer) {
        Set<String> trails = new HashSet<>();
        int trailsSize = buffer.m_130242_(); // Read collection size
        for (int i = 0; i < trailsSize; i++) {
            // Duplicate names merge in the HashSet, so the client set can be smaller than the size
            // that was sent.
            trails.add(buffer.m_130277_()); // Read type name string
        }
        String selectedTrail = buffer.readBoolean() ? buffer.m_130277_() : null; // Read selected type
        // Here the color index comes before the enabled flag. Changing that order on only one side
        // would misread both values.
        int selectedColorIndex = buffer.m_130242_(); // Read color index
        boolean enabled = buffer.readBoolean(); // Read enabled state
        return new DiscoveredTrailsMessage(trails, selectedTrail, selectedColorIndex, enabled);
    }

    public static void handle(DiscoveredTrailsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ClientDiscoveredTrailsData.receiveUpdate(
                    message.discoveredTrails,
                    message.selectedTrail,
                    message.selectedColorIndex,
                    message.enabled
            );
        });
        context.setPacketHandled(true);
    }
}

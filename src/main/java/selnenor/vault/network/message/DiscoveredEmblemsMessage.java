/*
 * Carries a player's emblem state to the client: the set of discovered emblems, the selected one,
 * an on/off flag and a color index. encode writes these in a fixed order and decode reads them
 * back in that same order. handle passes the result to ClientDiscoveredEmblemsData from work
 * queued on the network context. Emblems travel as ordinal numbers, so both sides must map each
 * ordinal to the same EmblemConfig value.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientDiscoveredEmblemsData;
import selnenor.vault.config.EmblemConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class DiscoveredEmblemsMessage {
    private final Set<EmblemConfig> discoveredEmblems;
    private final EmblemConfig selectedEmblem;
    private final boolean emblemEnabled;
    private final int colorIndex;

    public DiscoveredEmblemsMessage(Set<EmblemConfig> discoveredEmblems, EmblemConfig selectedEmblem, boolean emblemEnabled, int colorIndex) {
        this.discoveredEmblems = discoveredEmblems;
        this.selectedEmblem = selectedEmblem;
        this.emblemEnabled = emblemEnabled;
        this.colorIndex = colorIndex;
    }

    public static void encode(DiscoveredEmblemsMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.discoveredEmblems.size());
        for (EmblemConfig emblem : message.discoveredEmblems) {
            buffer.m_130130_(emblem.ordinal());
        }
        // A missing selection is sent as -1, and decode treats any negative value as no selection.
        buffer.m_130130_(message.selectedEmblem != null ? message.selectedEmblem.ordinal() : -1);
        buffer.writeBoolean(message.emblemEnabled);
        buffer.m_130130_(message.colorIndex);
    }

    public static DiscoveredEmblemsMessage decode(FriendlyByteBuf buffer) {
        Set<EmblemConfig> emblems = new HashSet<>();
        int size = buffer.m_130242_();
        for (int i = 0; i < size; i++) {
            // fromOrdinal returns null for an unknown ordinal, and that entry is dropped. Every
            // entry is still read, so the fields after the list stay aligned. Repeated ordinals
            // collapse into one entry in the HashSet.
            EmblemConfig emblem = EmblemConfig.fromOrdinal(buffer.m_130242_());
            if (emblem != null) {
                emblems.add(emblem);
            }
        }
        int selectedOrdinal = buffer.m_130242_();
        // A non-negative ordinal that fromOrdinal does not recognise still ends up as a null
        // selection.
        EmblemConfig selected = selectedOrdinal >= 0 ? EmblemConfig.fromOrdinal(selectedOrdinal) : null;
        boolean enabled = buffer.readBoolean();
        int colorIndex = buffer.m_130242_();
        return new DiscoveredEmblemsMessage(emblems, selected, enabled, colorIndex);
    }

    public static void handle(DiscoveredEmblemsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client update is queued rather than run here, so it runs through the context's work
        // queue and not inside the packet callback.
        context.enqueueWork(() -> {
            ClientDiscoveredEmblemsData.receiveUpdate(
                    message.discoveredEmblems,
                    message.selectedEmblem,
                    message.emblemEnabled,
                    message.colorIndex
            );
        });
        context.setPacketHandled(true);
    }
}

/*
 * Sends the player's title state to the client as two independent halves, prefix and suffix. Each
 * half has a set of discovered strings, an optional selected string, an enabled flag and a color
 * index. encode and decode must walk the fields in exactly the same order: both sets, then the two
 * selections, then the two flags, then the two color indexes. handle copies the decoded values
 * into ClientDiscoveredTitlesData from a task queued on the network context.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientDiscoveredTitlesData;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class DiscoveredTitlesMessage {
    private final Set<String> prefixes;
    private final Set<String> suffixes;
    private final String selectedPrefix;
    private final String selectedSuffix;
    private final boolean prefixEnabled;
    private final boolean suffixEnabled;
    private final int prefixColorIndex;
    private final int suffixColorIndex;

    public DiscoveredTitlesMessage(Set<String> prefixes, Set<String> suffixes, @Nullable String selectedPrefix,
                                    @Nullable String selectedSuffix, boolean prefixEnabled, boolean suffixEnabled,
                                    int prefixColorIndex, int suffixColorIndex) {
        this.prefixes = prefixes;
        this.suffixes = suffixes;
        this.selectedPrefix = selectedPrefix;
        this.selectedSuffix = selectedSuffix;
        this.prefixEnabled = prefixEnabled;
        this.suffixEnabled = suffixEnabled;
        this.prefixColorIndex = prefixColorIndex;
        this.suffixColorIndex = suffixColorIndex;
    }

    public static void encode(DiscoveredTitlesMessage message, FriendlyByteBuf buffer) {
        // Set sizes are written with writeInt as fixed four-byte ints, while the color indexes
        // later use a different write. decode must pair readInt with these counts and not the
        // other read.
        buffer.writeInt(message.prefixes.size());
        for (String prefix : message.prefixes) {
            buffer.m_130070_(prefix);
        }
        buffer.writeInt(message.suffixes.size());
        for (String suffix : message.suffixes) {
            buffer.m_130070_(suffix);
        }
        // Each optional selection is a presence flag followed by the string only when the flag is
        // true, so null survives the round trip. For example, a null prefix costs one false byte
        // and no string.
        buffer.writeBoolean(message.selectedPrefix != null);
        if (message.selectedPrefix != null) {
            buffer.m_130070_(message.selectedPrefix);
        }
        buffer.writeBoolean(message.selectedSuffix != null);
        if (message.selectedSuffix != null) {
            buffer.m_130070_(message.selectedSuffix);
        }
        buffer.writeBoolean(message.prefixEnabled);
        buffer.writeBoolean(message.suffixEnabled);
        buffer.m_130130_(message.prefixColorIndex);
        buffer.m_130130_(message.suffixColorIndex);
    }

    public static DiscoveredTitlesMessage decode(FriendlyByteBuf buffer) {
        Set<String> prefixes = new HashSet<>();
        int prefixCount = buffer.readInt();
        for (int i = 0; i < prefixCount; i++) {
            // Strings repeated in the list collapse into one HashSet entry, and the order the
            // sender iterated in is not kept.
            prefixes.add(buffer.m_130277_());
        }
        Set<String> suffixes = new HashSet<>();
        int suffixCount = buffer.readInt();
        for (int i = 0; i < suffixCount; i++) {
            suffixes.add(buffer.m_130277_());
        }
        // The two ternaries run in source order, so the prefix flag and its string are consumed
        // before the suffix flag, matching encode.
        String selectedPrefix = buffer.readBoolean() ? buffer.m_130277_() : null;
        String selectedSuffix = buffer.readBoolean() ? buffer.m_130277_() : null;
        boolean prefixEnabled = buffer.readBoolean();
        boolean suffixEnabled = buffer.readBoolean();
        // Color indexes come last, after both flags, and are read with the method that pairs with
        // the write encode used for them.
        int prefixColorIndex = buffer.m_130242_();
        int suffixColorIndex = buffer.m_130242_();
        return new DiscoveredTitlesMessage(prefixes, suffixes, selectedPrefix, selectedSuffix,
                                            prefixEnabled, suffixEnabled, prefixColorIndex, suffixColorIndex);
    }

    public static void handle(DiscoveredTitlesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ClientDiscoveredTitlesData.receiveUpdate(
                    message.prefixes,
                    message.suffixes,
                    message.selectedPrefix,
                    message.selectedSuffix,
                    message.prefixEnabled,
                    message.suffixEnabled,
                    message.prefixColorIndex,
                    message.suffixColorIndex
            );
        });
        context.setPacketHandled(true);
    }
}

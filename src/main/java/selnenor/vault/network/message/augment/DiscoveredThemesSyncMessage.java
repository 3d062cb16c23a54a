/*
 * Sends the server's set of discovered theme names to the client, where the queued handler passes
 * them to ClientDiscoveredThemesData.
 */
package selnenor.vault.network.message.augment;

import selnenor.vault.client.gui.screen.block.discovery.ClientDiscoveredThemesData;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record DiscoveredThemesSyncMessage(Set<String> themes) {

    /**
     * The count goes first as an int and then each name follows, so decode knows how many strings
     * to read.
     */
    public static void encode(DiscoveredThemesSyncMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.themes.size());
        message.themes.forEach(buffer::m_130070_);
    }

    public static DiscoveredThemesSyncMessage decode(FriendlyByteBuf buffer) {
        int size = buffer.readInt();
        // Collecting into a HashSet drops repeated names and keeps no order.
        Set<String> themes = new HashSet<>();
        for (int i = 0; i < size; i++) {
            themes.add(buffer.m_130277_());
        }
        return new DiscoveredThemesSyncMessage(themes);
    }

    public static void handle(DiscoveredThemesSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientDiscoveredThemesData.receiveUpdate(message.themes()));
        context.setPacketHandled(true);
    }
}

/*
 * Sends the server's full map of player ids to Patreon tiers, and the client takes the whole map
 * in one call. On the wire the entry count comes first, followed by each id and tier pair, and
 * decode reads them back in that order.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientPatronAuras;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Full replacement of the client's Patreon-aura map. Simple {@code UUID → PatreonTier} map on the wire.
 */
public record ClientboundPatronAurasMessage(Map<UUID, PatreonTier> auras) {

    public ClientboundPatronAurasMessage {
        // Map.copyOf makes an unmodifiable copy and rejects null keys or values, so the record
        // never holds a mutable map or one with nulls.
        auras = Map.copyOf(auras);
    }

    public static void encode(ClientboundPatronAurasMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.auras.size());
        msg.auras.forEach((uuid, tier) -> {
            buf.m_130077_(uuid);
            buf.m_130068_(tier);
        });
    }

    public static ClientboundPatronAurasMessage decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // If a UUID appears twice on the wire, the later tier overwrites the earlier one before
        // the copy is made.
        Map<UUID, PatreonTier> out = new HashMap<>();
        for (int i = 0; i < count; i++) {
            out.put(buf.m_130259_(), buf.m_130066_(PatreonTier.class));
        }
        return new ClientboundPatronAurasMessage(out);
    }

    public static void handle(ClientboundPatronAurasMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs on the client main thread and passes in the unmodifiable map.
        context.enqueueWork(() -> ClientPatronAuras.replaceAll(msg.auras));
        context.setPacketHandled(true);
    }
}

package selnenor.vault.network.message;

import selnenor.vault.stash.StationStashMirror;
import selnenor.vault.stash.VaultStashView;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server {@code -> } client snapshot of the player's own and team stash counts, together with the
 * crate's rendering payload ({@code crateLook} and {@code crateTint}). The client stores it in
 * {@link StationStashMirror}.
 */
public record ClientboundStationStashStockMessage(Map<String, Long> ownCounts, Map<String, Long> teamCounts,
        String crateLook, int crateTint) {
    /** An empty snapshot: no counts, no crate look and a white tint. */
    public static ClientboundStationStashStockMessage cleared() {
        // The empty string and 0xFFFFFF stand for no crate look and a white tint.
        return new ClientboundStationStashStockMessage(Map.of(), Map.of(), "", 0xFFFFFF);
    }

    public static void encode(ClientboundStationStashStockMessage msg, FriendlyByteBuf buffer) {
        VaultStashView.writeCounts(buffer, msg.ownCounts);
        VaultStashView.writeCounts(buffer, msg.teamCounts);
        buffer.m_130070_(msg.crateLook);
        buffer.writeInt(msg.crateTint);
    }

    public static ClientboundStationStashStockMessage decode(FriendlyByteBuf buffer) {
        // Arguments evaluate left to right, so the first read yields own counts and the second
        // yields team counts, matching the order encode writes them.
        return new ClientboundStationStashStockMessage(VaultStashView.readCounts(buffer), VaultStashView.readCounts(buffer),
                buffer.m_130277_(), buffer.readInt());
    }

    public static void handle(ClientboundStationStashStockMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Run on the main thread so the mirror is only ever written there.
        c.enqueueWork(() -> StationStashMirror.set(msg.ownCounts, msg.teamCounts, msg.crateLook, msg.crateTint));
        c.setPacketHandled(true);
    }
}

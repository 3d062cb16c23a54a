/*
 * Sends string-keyed integer stock counts to whichever open menu implements CurrencyStockMenu with
 * a matching container id. Encode writes the id and then the map; decode reads them back in that
 * order into a HashMap. The handler runs on the main thread and returns quietly at the first
 * failed check: no local player, a menu of another type, or a different container id.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.spi.CurrencyStockMenu;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C stock snapshot for any {@link CurrencyStockMenu}. Generic across menu
 * types — the receiving handler is the same; only the menu instance differs.
 */
public record ClientboundCurrencyStockMessage(int containerId, Map<String, Integer> stock) {

    public static void encode(ClientboundCurrencyStockMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        // Each entry is written key first and value second, and the reader pair in decode must
        // match that order.
        buffer.m_178355_(message.stock, FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130130_);
    }

    public static ClientboundCurrencyStockMessage decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        // The map is a fresh HashMap built here, so the menu receives a mutable map of its own.
        Map<String, Integer> stock = buffer.m_178374_(HashMap::new, FriendlyByteBuf::m_130277_, FriendlyByteBuf::m_130242_);
        return new ClientboundCurrencyStockMessage(containerId, stock);
    }

    public static void handle(ClientboundCurrencyStockMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> applyOnClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundCurrencyStockMessage message) {
        if (Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        if (!(Minecraft.m_91087_().f_91074_.f_36096_ instanceof CurrencyStockMenu menu)) {
            return;
        }
        // Comparing against the live menu's id drops stock meant for a menu that was closed or
        // replaced after the server sent it.
        if (Minecraft.m_91087_().f_91074_.f_36096_.f_38840_ != message.containerId) {
            return;
        }
        menu.receiveStock(message.stock);
    }
}

/*
 * Sends the player's chosen inventory layout style to the server, which records it against the
 * player's UUID through VaultInventoryLayout. The style travels as an enum, written by encode and
 * read back by decode with the enum class.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.InventoryLayoutStyle;
import selnenor.vault.container.VaultInventoryLayout;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundInventoryLayoutStyleMessage {
    private final InventoryLayoutStyle style;

    public ServerboundInventoryLayoutStyleMessage(InventoryLayoutStyle style) {
        this.style = style;
    }

    public static void encode(ServerboundInventoryLayoutStyleMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.style);
    }

    public static ServerboundInventoryLayoutStyleMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundInventoryLayoutStyleMessage(buffer.m_130066_(InventoryLayoutStyle.class));
    }

    public static void handle(ServerboundInventoryLayoutStyleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is resolved before the work is queued and captured by the lambda; with no
        // sender the packet is still marked handled but no style is stored.
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            context.enqueueWork(() -> VaultInventoryLayout.setServerPlayerStyle(sender.m_142081_(), message.style));
        }
        context.setPacketHandled(true);
    }
}

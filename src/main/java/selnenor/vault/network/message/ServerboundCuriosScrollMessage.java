/*
 * Client-to-server scroll of the curios panel. The row index travels to the server, which applies
 * it to the panel of the sender's open menu. The server then echoes the same row back in a
 * ClientboundCuriosScrollMessage.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultCuriosPanel;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player scrolled the curios panel of their open menu to a row; the server moves the panel's
 * slots the same way and confirms.
 */
public class ServerboundCuriosScrollMessage {
    /**
     * The row the panel should start at. It is passed to scrollToRow with no range check in this
     * class.
     */
    private final int firstRow;

    public ServerboundCuriosScrollMessage(int firstRow) {
        this.firstRow = firstRow;
    }

    public static void encode(ServerboundCuriosScrollMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.firstRow);
    }

    public static ServerboundCuriosScrollMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundCuriosScrollMessage(buffer.m_130242_());
    }

    public static void handle(ServerboundCuriosScrollMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // Only a menu that is a VaultCuriosPanel.Holder with a non-null panel gets scrolled.
            // For any other menu the request is dropped and no confirmation is sent.
            if (sender.f_36096_ instanceof VaultCuriosPanel.Holder holder && holder.getVaultCuriosPanel() != null) {
                holder.getVaultCuriosPanel().scrollToRow(message.firstRow);
                // Sent after scrollToRow, so the client is told the row only once the server's
                // panel has moved.
                ModNetwork.sendTo(new ClientboundCuriosScrollMessage(message.firstRow), sender);
            }
        });
        context.setPacketHandled(true);
    }
}

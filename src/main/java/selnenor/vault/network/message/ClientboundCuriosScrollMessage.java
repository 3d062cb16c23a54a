/*
 * Makes the client's curios panel follow a scroll row chosen by the server. The row is a single
 * int, written with m_130130_ and read with m_130242_. On the game thread the client acts only
 * when there is a local player whose open menu implements VaultCuriosPanel.Holder and returns a
 * panel. Otherwise the message is ignored, for example when the menu closed before it arrived.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultCuriosPanel;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The row the server scrolled the curios panel of the open menu to; the client panel follows.
 */
public class ClientboundCuriosScrollMessage {
    private final int firstRow;

    public ClientboundCuriosScrollMessage(int firstRow) {
        this.firstRow = firstRow;
    }

    public static void encode(ClientboundCuriosScrollMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.firstRow);
    }

    public static ClientboundCuriosScrollMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundCuriosScrollMessage(buffer.m_130242_());
    }

    public static void handle(ClientboundCuriosScrollMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundCuriosScrollMessage message) {
        if (Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.f_36096_ instanceof VaultCuriosPanel.Holder holder
                && holder.getVaultCuriosPanel() != null) {
            // The row goes to scrollToRow unchanged; this handler does no range check of its own.
            holder.getVaultCuriosPanel().scrollToRow(message.firstRow);
        }
    }
}

/*
 * encode writes the vise's block position and decode reads it back unchanged. handle queues
 * handleClient on the client's main thread, which only acts when the open screen is a container
 * screen over a ToolViseContainerMenu at that exact position. In that case the screen is laid out
 * again with its current f_96543_ and f_96544_; otherwise the message does nothing.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.ToolViseContainerMenu;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The tool vise at a position changed on the server: a client that has its screen open lays the
 * screen out again so it shows the new contents.
 */
public class ClientboundRefreshToolViseMessage {
    private final BlockPos pos;

    public ClientboundRefreshToolViseMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ClientboundRefreshToolViseMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static ClientboundRefreshToolViseMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundRefreshToolViseMessage(buffer.m_130135_());
    }

    public static void handle(ClientboundRefreshToolViseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Screens must only be touched on the main client thread, so the refresh is queued rather
        // than run while the packet is decoded.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundRefreshToolViseMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen
                && screen.m_6262_() instanceof ToolViseContainerMenu menu && menu.getTilePos().equals(message.pos)) {
            screen.m_6575_(minecraft, screen.f_96543_, screen.f_96544_);
        }
    }
}

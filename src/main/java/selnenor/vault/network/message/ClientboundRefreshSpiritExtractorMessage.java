/*
 * Only a block position travels: encode writes it and decode reads it back. handle passes the work
 * to the client's main thread, where handleClient checks the screen that is open. That screen is
 * laid out again only if it is a container screen whose menu is a SpiritExtractorContainer for
 * that same position; any other screen, or no screen, is left as it is.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.SpiritExtractorContainer;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The spirit extractor at a position changed on the server: a client that has its screen open lays
 * the screen out again so it shows the new contents.
 */
public class ClientboundRefreshSpiritExtractorMessage {
    /**
     * The position is matched against the open menu's getTilePos, so the refresh only reaches the
     * screen of that one extractor.
     */
    private final BlockPos pos;

    public ClientboundRefreshSpiritExtractorMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ClientboundRefreshSpiritExtractorMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static ClientboundRefreshSpiritExtractorMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundRefreshSpiritExtractorMessage(buffer.m_130135_());
    }

    public static void handle(ClientboundRefreshSpiritExtractorMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork defers the screen access to the client's main thread instead of the network
        // thread, and the packet is marked handled straight away.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundRefreshSpiritExtractorMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen
                && screen.m_6262_() instanceof SpiritExtractorContainer menu && menu.getTilePos().equals(message.pos)) {
            // m_6575_ gets the screen's own f_96543_ and f_96544_, so the layout is redone with
            // the values the screen already holds.
            screen.m_6575_(minecraft, screen.f_96543_, screen.f_96544_);
        }
    }
}

/*
 * Sends a house view and its result to the client. Each type writes and reads itself, view first
 * and result second, so decode must keep that order. On the client's main thread, the pair is
 * handed to the current screen only if it is a GreedTraderScreen; with any other screen, or none,
 * the message is dropped.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.greed.GreedTraderScreen;
import selnenor.vault.greed.house.HouseResult;
import selnenor.vault.greed.house.HouseView;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C payload carrying a house view and result to an open {@link GreedTraderScreen}.
 */
public record ClientboundGreedHouseMessage(HouseView view, HouseResult result) {

    public static void encode(ClientboundGreedHouseMessage message, FriendlyByteBuf buffer) {
        message.view.write(buffer);
        message.result.write(buffer);
    }

    public static ClientboundGreedHouseMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundGreedHouseMessage(HouseView.read(buffer), HouseResult.read(buffer));
    }

    public static void handle(ClientboundGreedHouseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundGreedHouseMessage message) {
        // The current screen is checked instead of a container id, so whatever trader screen is
        // open receives the data.
        if (!(Minecraft.m_91087_().f_91080_ instanceof GreedTraderScreen screen)) { return; }
        screen.receive(message.view, message.result);
    }
}

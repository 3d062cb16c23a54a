/*
 * A server-to-client signal with no payload that opens the Looks screen on the receiving client.
 * Encoding writes nothing and decoding hands back the shared instance.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.player.looks.LooksScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client: tells the player's client to open the Looks screen. Carries no payload.
 */
public final class ClientboundOpenLooksMessage {

    /**
     * With nothing to carry, this one shared instance serves every send and every decode.
     */
    public static final ClientboundOpenLooksMessage INSTANCE = new ClientboundOpenLooksMessage();

    private ClientboundOpenLooksMessage() {}

    /**
     * Writes nothing, which is why decode reads nothing.
     */
    public static void encode(ClientboundOpenLooksMessage msg, FriendlyByteBuf buf) {}

    public static ClientboundOpenLooksMessage decode(FriendlyByteBuf buf) {
        return INSTANCE;
    }

    public static void handle(ClientboundOpenLooksMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> openLooks());
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void openLooks() {
        // Creates a fresh Looks screen each time the message arrives, on the main thread through
        // enqueueWork.
        Minecraft.m_91087_().m_91152_(new LooksScreen());
    }
}

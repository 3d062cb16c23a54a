/*
 * Sends the outcome of an identify action to the client so it can play reveal effects. The wire
 * format is the reveal place, then the container id, then the list of reveals, and each reveal
 * encodes and decodes itself. decode must read in exactly that order. handle queues showOnClient
 * on the client main thread, which passes all three values to the shared effects instance.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.identify.IdentifyRevealEffects;
import selnenor.vault.gear.identify.IdentifyReveal;
import selnenor.vault.gear.identify.IdentifyRevealPlace;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundIdentifyRevealMessage {

    private final IdentifyRevealPlace place;
    private final int containerId;
    private final List<IdentifyReveal> reveals;

    public ClientboundIdentifyRevealMessage(IdentifyRevealPlace place, int containerId, List<IdentifyReveal> reveals) {
        this.place = place;
        this.containerId = containerId;
        this.reveals = reveals;
    }

    public static void encode(ClientboundIdentifyRevealMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.place);
        buffer.m_130130_(message.containerId);
        // Each reveal writes itself through its own encode method, and decode pairs this with
        // IdentifyReveal::decode.
        buffer.m_178352_(message.reveals, (buf, reveal) -> reveal.encode(buf));
    }

    public static ClientboundIdentifyRevealMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundIdentifyRevealMessage(
                buffer.m_130066_(IdentifyRevealPlace.class),
                buffer.m_130242_(),
                buffer.m_178366_(IdentifyReveal::decode)
        );
    }

    public static void handle(ClientboundIdentifyRevealMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> showOnClient(message));
        // The packet is marked handled at once, while the queued work runs later on the main
        // thread.
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void showOnClient(ClientboundIdentifyRevealMessage message) {
        IdentifyRevealEffects.INSTANCE.show(message.place, message.containerId, message.reveals);
    }
}

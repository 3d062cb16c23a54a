/*
 * Sends a chat component naming a contributor and an integer amount from server to client, which
 * adds them to the client sand event data. The component is written before the amount, and decode
 * reads them in that order because constructor arguments evaluate left to right.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientSandEventData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player added to the sand event: who, and how much. The client shows it in the event's
 * contributor feed.
 */
public class SandEventContributorMessage {
    private final Component contributor;
    private final int amount;

    public SandEventContributorMessage(Component contributor, int amount) {
        this.contributor = contributor;
        this.amount = amount;
    }

    /**
     * The component must come first here to match the argument order in decode.
     */
    public static void encode(SandEventContributorMessage message, FriendlyByteBuf buffer) {
        buffer.m_130083_(message.contributor);
        buffer.m_130130_(message.amount);
    }

    public static SandEventContributorMessage decode(FriendlyByteBuf buffer) {
        return new SandEventContributorMessage(buffer.m_130238_(), buffer.m_130242_());
    }

    public static void handle(SandEventContributorMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SandEventContributorMessage message) {
        // Each message adds one entry. A contributor who gives twice arrives as two messages, and
        // how those combine is up to ClientSandEventData.
        ClientSandEventData.addContributor(message.contributor, message.amount);
    }
}

/*
 * Carries a single flag from server to client. encode and decode move it as one boolean, and
 * handle queues the store into ClientQuestState's debug mode.
 */
package selnenor.vault.network.message.quest;

import selnenor.vault.quest.client.ClientQuestState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Switches the quest screens' debug mode on this client (set by the admin quest command).
 */
public class QuestDebugModeMessage {
    private final boolean debug;

    public QuestDebugModeMessage(boolean debug) {
        this.debug = debug;
    }

    public static void encode(QuestDebugModeMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.debug);
    }

    public static QuestDebugModeMessage decode(FriendlyByteBuf buffer) {
        return new QuestDebugModeMessage(buffer.readBoolean());
    }

    public static void handle(QuestDebugModeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The store is queued rather than done here, so the flag is set later on the game thread
        // and not on the thread that received the packet.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * Kept apart from handle and marked client-only, so the client-only ClientQuestState is
     * reached only through this method.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(QuestDebugModeMessage message) {
        ClientQuestState.INSTANCE.setDebugMode(message.debug);
    }
}

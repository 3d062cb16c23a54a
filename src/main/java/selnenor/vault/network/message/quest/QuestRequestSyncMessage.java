/*
 * An empty client-to-server request. encode writes nothing and decode builds a fresh instance, and
 * the server answers the sending player with their whole state in a QuestSyncMessage.
 */
package selnenor.vault.network.message.quest;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.QuestStatesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server for the sender's quest state, answered with a QuestSyncMessage.
 */
public class QuestRequestSyncMessage {
    /**
     * No payload: the packet's arrival alone is the request.
     */
    public static void encode(QuestRequestSyncMessage message, FriendlyByteBuf buffer) {
    }

    public static QuestRequestSyncMessage decode(FriendlyByteBuf buffer) {
        return new QuestRequestSyncMessage();
    }

    public static void handle(QuestRequestSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Reading the state and sending the answer are queued together onto the server thread.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Without a sending player there is no one to answer, so nothing is sent.
            if (sender == null) {
                return;
            }
            ModNetwork.sendTo(new QuestSyncMessage(QuestStatesData.get().getState(sender)), sender);
        });
        context.setPacketHandled(true);
    }
}

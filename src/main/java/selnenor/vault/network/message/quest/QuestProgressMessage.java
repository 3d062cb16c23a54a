/*
 * A client-to-server request to tick off one quest. On the server thread, handle checks that the
 * sender has the id in progress and that the sender's current quest book maps it to a
 * CheckmarkQuest. It then adds one step and answers with a full QuestSyncMessage; when either
 * check fails nothing is sent back.
 */
package selnenor.vault.network.message.quest;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.type.CheckmarkQuest;
import selnenor.vault.world.data.QuestStatesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player marked an acknowledgement quest as read: the server adds one step of progress to it
 * if it is in progress, then sends the new state back.
 */
public class QuestProgressMessage {
    private final String questId;

    public QuestProgressMessage(String questId) {
        this.questId = questId;
    }

    public static void encode(QuestProgressMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.questId);
    }

    public static QuestProgressMessage decode(FriendlyByteBuf buffer) {
        return new QuestProgressMessage(buffer.m_130277_());
    }

    public static void handle(QuestProgressMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Without a sending player there is no quest state to change.
            if (sender == null) {
                return;
            }
            QuestState state = QuestStatesData.get().getState(sender);
            // Ids that are ready, completed or unknown are ignored. With a target of 1, one tick
            // moves the id to ready to claim, and any further tick stops here.
            if (!state.getInProgress().contains(message.questId)) {
                return;
            }
            // getConfig also opens newly unlocked quests, but only after the check above. The
            // filter lets only CheckmarkQuest ids through, so other quest types can't be advanced
            // by this packet.
            state.getConfig(sender.m_183503_()).getQuestById(message.questId).filter(CheckmarkQuest.class::isInstance).ifPresent(quest -> {
                state.addProgress(quest, 1);
                ModNetwork.sendTo(new QuestSyncMessage(state), sender);
            });
        });
        context.setPacketHandled(true);
    }
}

package selnenor.vault.network.message.quest;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.quest.QuestState;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.QuestStatesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player claimed a quest's reward: the server completes the quest if it is ready, hands out
 * its reward items, vault exp and skill points, and sends the new state back.
 */
public class QuestCompleteMessage {
    private final String questId;

    public QuestCompleteMessage(String questId) {
        this.questId = questId;
    }

    public static void encode(QuestCompleteMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.questId);
    }

    public static QuestCompleteMessage decode(FriendlyByteBuf buffer) {
        return new QuestCompleteMessage(buffer.m_130277_());
    }

    public static void handle(QuestCompleteMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            QuestState state = QuestStatesData.get().getState(sender);
            // Only a quest waiting in the ready list can be claimed, so a repeated click gives nothing.
            if (!state.getReadyToComplete().contains(message.questId)) {
                return;
            }
            state.getConfig(sender.m_183503_()).getQuestById(message.questId).ifPresent(quest -> {
                state.setComplete(quest);
                if (quest.hasReward()) {
                    for (ItemStack reward : quest.getReward().getItems()) {
                        ItemStack given = reward.m_41777_();
                        if (!sender.m_150109_().m_36054_(given)) {
                            sender.m_36176_(given, false);
                        }
                    }
                    PlayerVaultStatsData stats = PlayerVaultStatsData.get(sender.m_183503_());
                    stats.addVaultExp(sender, quest.getReward().getVaultExp());
                    stats.addSkillPoints(sender, quest.getReward().getSkillPoints());
                }
                ModNetwork.sendTo(new QuestSyncMessage(state), sender);
            });
        });
        context.setPacketHandled(true);
    }
}

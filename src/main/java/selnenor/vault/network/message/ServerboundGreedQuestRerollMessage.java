/*
 * Lets a player pay greed coins to reroll the available quests in their greed tree. The message
 * has no payload. On the server the handler reads the player's reroll cost from
 * PlayerGreedTraderData, takes the coins and raises the reroll count. It then rerolls the tree's
 * available quests and syncs the tree data, the quest data and the trader data to the player.
 */
package selnenor.vault.network.message;

import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.world.data.PlayerGreedTraderData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundGreedQuestRerollMessage {

    /**
     * Nothing is written, and decode reads nothing and returns a new empty message.
     */
    public static void encode(ServerboundGreedQuestRerollMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundGreedQuestRerollMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundGreedQuestRerollMessage();
    }

    public static void handle(ServerboundGreedQuestRerollMessage message,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }

            PlayerGreedTraderData traderData = PlayerGreedTraderData.get(sender.m_183503_());
            // The cost is looked up in the trader data by the player's UUID.
            int cost = traderData.getQuestRerollCost(sender.m_142081_());

            int coins = GreedTraderData.getGreedCoinCount(sender);
            // A player short of coins gets no reroll and no sync. A false result from
            // consumeGreedCoins also stops the task before anything else changes.
            if (coins < cost) {
                return;
            }

            if (!GreedTraderData.consumeGreedCoins(sender, cost)) {
                return;
            }

            // The count is raised only after payment succeeds, and it is keyed by the same UUID as
            // the cost lookup.
            traderData.incrementQuestRerollCount(sender.m_142081_());

            PlayerGreedTreeData treeData = PlayerGreedTreeData.get(sender.m_183503_());
            GreedTree greedTree = treeData.getGreedTree(sender);
            if (greedTree == null) {
                return;
            }

            // Reroll the available quests
            greedTree.rerollAvailableQuests();

            treeData.m_77762_();
            treeData.sync(sender);
            // Tree data, quest data and, below, trader data are all synced, so the client sees the
            // new quests and the updated reroll state.
            treeData.syncQuestData(sender);

            traderData.syncToClient(sender);
        });
        context.setPacketHandled(true);
    }
}

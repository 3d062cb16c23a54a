/*
 * Handles a client request with no payload to reset the sender's greed trader shop, paid for with
 * greed reputation. On the server's work queue the handler requires the sender's f_36096_ to be a
 * GreedTraderContainer and a greed tree to exist. It then takes the reset cost out of reputation,
 * calls m_77762_ and sync on the tree data, and resets the shop.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.world.data.PlayerGreedTraderData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundGreedTraderResetMessage {

    /**
     * Nothing is written, so decode builds a fresh instance without reading anything.
     */
    public static void encode(ServerboundGreedTraderResetMessage pkt, FriendlyByteBuf buffer) {
    }

    public static ServerboundGreedTraderResetMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundGreedTraderResetMessage();
    }

    public static void handle(ServerboundGreedTraderResetMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || !(player.f_36096_ instanceof GreedTraderContainer)) {
                return;
            }

            PlayerGreedTraderData traderData = PlayerGreedTraderData.get(player.m_183503_());
            PlayerGreedTreeData treeData = PlayerGreedTreeData.get(player.m_183503_());

            GreedTree greedTree = treeData.getGreedTree(player);
            if (greedTree == null) {
                return;
            }

            int resetCost = traderData.getResetCost(player.m_142081_());
            int reputation = greedTree.getGreedReputation();

            // Equal values pass: with reputation 50 and a reset cost of 50 the reset goes ahead
            // and leaves 0.
            if (reputation < resetCost) {
                return;
            }

            greedTree.setGreedReputation(reputation - resetCost);
            treeData.m_77762_();
            treeData.sync(player);
            // The shop is reset last, only after the deduction has been stored and synced.
            traderData.resetShop(player);
        });
        ctx.setPacketHandled(true);
    }
}

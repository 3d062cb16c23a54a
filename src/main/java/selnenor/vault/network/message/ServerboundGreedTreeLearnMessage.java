/*
 * Carries a list of greed-tree node ids from the client to the server so the sending player can
 * learn them. learn copies the caller's list and sends it. encode writes the count, then each id
 * with the 64-character limit. decode reads the count, clamps it to 256 and reads that many ids.
 * handle later runs on the server work queue and passes a non-empty list to the greed-tree data of
 * the sender's level.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundGreedTreeLearnMessage {
    /**
     * Upper bound on the ids decode reads from one message; a count of 300 on the wire still
     * yields a list of 256.
     */
    private static final int MAX_NODES_PER_MESSAGE = 256;
    private static final int MAX_NODE_ID_LENGTH = 64;

    private final List<String> nodeIds;

    private ServerboundGreedTreeLearnMessage(List<String> nodeIds) {
        this.nodeIds = nodeIds;
    }

    public static void learn(List<String> nodeIds) {
        // List.copyOf snapshots the caller's list, so later edits by the caller don't change the
        // queued message; it throws on a null list or null elements.
        ModNetwork.sendToServer(new ServerboundGreedTreeLearnMessage(List.copyOf(nodeIds)));
    }

    public static void encode(ServerboundGreedTreeLearnMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.nodeIds.size());
        message.nodeIds.forEach((nodeId) -> buffer.m_130072_(nodeId, MAX_NODE_ID_LENGTH));
    }

    public static ServerboundGreedTreeLearnMessage decode(FriendlyByteBuf buffer) {
        // The clamp keeps the preallocated ArrayList capacity and the loop bound at no more than
        // 256, whatever count arrives.
        int count = Math.min(buffer.m_130242_(), MAX_NODES_PER_MESSAGE);
        List<String> nodeIds = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            nodeIds.add(buffer.m_130136_(MAX_NODE_ID_LENGTH));
        }

        return new ServerboundGreedTreeLearnMessage(nodeIds);
    }

    public static void handle(ServerboundGreedTreeLearnMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();

            // With no sender or an empty list nothing happens, so learnNodes only sees a real
            // player and at least one id.
            if (sender != null && !message.nodeIds.isEmpty()) {
                PlayerGreedTreeData.get(sender.m_183503_()).learnNodes(sender, message.nodeIds);
            }
        });
        context.setPacketHandled(true);
    }
}

/*
 * Asks the server to unlock one greed tree node, named by its id, for the sending player. The id
 * string is the only payload. On the server thread the handler fetches PlayerGreedTreeData for the
 * sender's level and passes the player and the id to unlockNode.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class GreedUnlockNodeMessage {

    private final String nodeId;

    public GreedUnlockNodeMessage(String nodeId) {
        this.nodeId = nodeId;
    }

    public static void encode(GreedUnlockNodeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.nodeId);
    }

    public static GreedUnlockNodeMessage decode(FriendlyByteBuf buffer) {
        return new GreedUnlockNodeMessage(buffer.m_130277_());
    }

    public static void handle(GreedUnlockNodeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // getSender can be null. In that case the queued task stops before it touches any
            // data.
            if (player == null) {
                return;
            }
            PlayerGreedTreeData greedData = PlayerGreedTreeData.get(player.m_183503_());
            greedData.unlockNode(player, message.nodeId);
        });
        context.setPacketHandled(true);
    }
}

/*
 * Relays a greed quest action from client to server: populate quests, or accept or abandon the
 * quest in a given slot. On the server thread the handler fetches PlayerGreedTreeData for the
 * sender's level. It then calls the matching method with the player and, for accept and abandon,
 * the slot index as sent.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundGreedQuestActionMessage {

    private final Action action;
    private final int slotIndex;

    public ServerboundGreedQuestActionMessage(Action action, int slotIndex) {
        this.action = action;
        this.slotIndex = slotIndex;
    }

    public static void encode(ServerboundGreedQuestActionMessage message, FriendlyByteBuf buffer) {
        // The action goes first and the slot index second. The index uses the paired m_130130_ and
        // m_130242_ calls, so changing one means changing the other.
        buffer.m_130068_(message.action);
        buffer.m_130130_(message.slotIndex);
    }

    public static ServerboundGreedQuestActionMessage decode(FriendlyByteBuf buffer) {
        Action action = buffer.m_130066_(Action.class);
        int slotIndex = buffer.m_130242_();
        return new ServerboundGreedQuestActionMessage(action, slotIndex);
    }

    public static void handle(ServerboundGreedQuestActionMessage message,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            PlayerGreedTreeData greedTreeData = PlayerGreedTreeData.get(player.m_183503_());
            switch (message.action) {
                // POPULATE does not use slotIndex, so any value sent with it is ignored.
                case POPULATE -> greedTreeData.populateQuestsIfNeeded(player);
                case ACCEPT -> greedTreeData.acceptQuest(player, message.slotIndex);
                case ABANDON -> greedTreeData.abandonQuest(player, message.slotIndex);
            }
        });
        context.setPacketHandled(true);
    }

    public enum Action {
        POPULATE, ACCEPT, ABANDON
    }
}

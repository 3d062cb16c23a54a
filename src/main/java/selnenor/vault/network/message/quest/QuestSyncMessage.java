/*
 * Moves a QuestState from server to client as one NBT compound. encode writes serializeNBT, decode
 * rebuilds a new QuestState from it, and handle queues the client-side swap.
 */
package selnenor.vault.network.message.quest;

import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.client.ClientQuestState;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's whole quest state (in progress, ready, completed, progress counts), as NBT;
 * replaces the client's copy.
 */
public class QuestSyncMessage {
    private final QuestState state;

    public QuestSyncMessage(QuestState state) {
        this.state = state;
    }

    /**
     * A null tag yields an empty new state rather than an error, so the client then shows no
     * quests in progress, ready or completed.
     */
    private static QuestState readState(FriendlyByteBuf buffer) {
        QuestState state = new QuestState();
        CompoundTag tag = buffer.m_130260_();
        if (tag != null) {
            // deserializeNBT clears the state first, then fills the three id sets, the progress
            // map and the sky vault switch.
            state.deserializeNBT(tag);
        }
        return state;
    }

    public static void encode(QuestSyncMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.state.serializeNBT());
    }

    public static QuestSyncMessage decode(FriendlyByteBuf buffer) {
        return new QuestSyncMessage(readState(buffer));
    }

    public static void handle(QuestSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * The decoded object itself becomes the client's copy. ClientQuestState.getConfig later reads
     * its sky vault switch to pick the quest book.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(QuestSyncMessage message) {
        ClientQuestState.INSTANCE.setState(message.state);
    }
}

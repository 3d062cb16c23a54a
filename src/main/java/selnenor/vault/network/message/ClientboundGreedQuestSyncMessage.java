/*
 * Carries the player's greed tier, greed reputation and quest slots from server to client. The
 * handler queues ClientGreedTreeData.updateQuestData on the main thread and passes it the whole
 * message. encode writes tier, reputation, a slot count, then one NBT entry per slot, and decode
 * reads them back in that same order, so the two methods must change together.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.greed.GreedQuestSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundGreedQuestSyncMessage {

    /**
     * The constructor stores the list it is given without copying it, and getQuestSlots returns
     * that same reference.
     */
    private final List<GreedQuestSlot> questSlots;
    private final int greedTier;
    private final int greedReputation;

    public ClientboundGreedQuestSyncMessage(List<GreedQuestSlot> questSlots, int greedTier, int greedReputation) {
        this.questSlots = questSlots;
        this.greedTier = greedTier;
        this.greedReputation = greedReputation;
    }

    public List<GreedQuestSlot> getQuestSlots() {
        return this.questSlots;
    }

    public int getGreedTier() {
        return this.greedTier;
    }

    public int getGreedReputation() {
        return this.greedReputation;
    }

    public static void encode(ClientboundGreedQuestSyncMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.greedTier);
        buffer.writeInt(message.greedReputation);
        // The count tells decode how many NBT entries follow. An empty list writes 0, and decode
        // then returns an empty list.
        buffer.writeInt(message.questSlots.size());
        for (GreedQuestSlot slot : message.questSlots) {
            buffer.m_130079_(slot.writeNbt());
        }
    }

    public static ClientboundGreedQuestSyncMessage decode(FriendlyByteBuf buffer) {
        int greedTier = buffer.readInt();
        int greedReputation = buffer.readInt();
        int slotCount = buffer.readInt();
        List<GreedQuestSlot> questSlots = new ArrayList<>();
        for (int i = 0; i < slotCount; i++) {
            // Each entry is read with the call that pairs with the write in encode and is rebuilt
            // through GreedQuestSlot.readNbt, keeping the order the slots were sent in.
            questSlots.add(GreedQuestSlot.readNbt(buffer.m_130260_()));
        }
        return new ClientboundGreedQuestSyncMessage(questSlots, greedTier, greedReputation);
    }

    public static void handle(ClientboundGreedQuestSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client data update runs later on the main thread, while the packet is marked handled
        // right away.
        context.enqueueWork(() -> ClientGreedTreeData.updateQuestData(message));
        context.setPacketHandled(true);
    }
}

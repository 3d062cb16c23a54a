/*
 * Server-to-client progress update for bounty scrolls. of copies each scroll's id, current
 * progress and target progress into a Progress entry. encode writes a count and then those three
 * values for each entry, and decode rebuilds the list in the same order. handle passes the whole
 * message to ClientBountyBoardData.receiveProgress on the client's main thread.
 */
package selnenor.vault.network.message.bounty;

import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.client.data.ClientBountyBoardData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * The progress of the player's active bounty scrolls that moved, by scroll id. The client updates
 * the matching scrolls of the board it already has.
 */
public record ClientboundBountyProgressMessage(List<Progress> progress) {

    /**
     * One entry per scroll, with its current and target progress as stored now.
     */
    public static ClientboundBountyProgressMessage of(List<BountyScroll> scrolls) {
        List<Progress> progress = new ArrayList<>(scrolls.size());
        for (BountyScroll scroll : scrolls) {
            // The values are copied when the message is built, so later progress on a scroll does
            // not change a message already created.
            progress.add(new Progress(scroll.getId(), scroll.getProgressCurrent(), scroll.getProgressTarget()));
        }
        return new ClientboundBountyProgressMessage(progress);
    }

    public static void encode(ClientboundBountyProgressMessage message, FriendlyByteBuf buffer) {
        // Layout is the count, then id, current and target for each entry; decode reads exactly
        // this sequence.
        buffer.m_130130_(message.progress.size());
        for (Progress entry : message.progress) {
            buffer.m_130077_(entry.scrollId());
            buffer.m_130130_(entry.current());
            buffer.m_130130_(entry.target());
        }
    }

    public static ClientboundBountyProgressMessage decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<Progress> progress = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The three reads are evaluated left to right, matching the id, current and target
            // order that encode writes.
            progress.add(new Progress(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_()));
        }
        return new ClientboundBountyProgressMessage(progress);
    }

    public static void handle(ClientboundBountyProgressMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The whole message is handed over; entries are matched to scrolls by id inside
        // receiveProgress.
        context.enqueueWork(() -> ClientBountyBoardData.receiveProgress(message));
        context.setPacketHandled(true);
    }

    /**
     * One scroll's progress, keyed by scrollId so the client can find that scroll on its board.
     */
    public record Progress(UUID scrollId, int current, int target) {
    }
}

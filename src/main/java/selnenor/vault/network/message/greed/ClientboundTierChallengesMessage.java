/*
 * Carries the tier-challenge board from server to client: how many core rows are required, which
 * tier crates are already claimed, and a list of rows, each with its own progress entries. encode
 * and decode walk the fields in exactly the same order, so any field that is added or moved must
 * be changed in both. handle hands the decoded message to ClientTierChallenges.receive on the
 * client main thread.
 */
package selnenor.vault.network.message.greed;

import selnenor.vault.client.data.ClientTierChallenges;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundTierChallengesMessage(
        List<ClientboundTierChallengesMessage.Row> rows,
        int coreRowsRequired,
        Set<Integer> claimedTierCrates
) {
    /**
     * Write order is coreRowsRequired, then the claimed crate numbers, then each row with its
     * nested progress list written last inside the row.
     */
    public static void encode(ClientboundTierChallengesMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.coreRowsRequired());
        buffer.m_178352_(message.claimedTierCrates(), FriendlyByteBuf::m_130130_);
        buffer.m_178352_(message.rows(), (rowBuffer, row) -> {
            rowBuffer.m_130070_(row.id());
            rowBuffer.m_130130_(row.tier());
            rowBuffer.m_130070_(row.text());
            rowBuffer.m_130070_(row.kind());
            rowBuffer.m_130130_(row.coins());
            rowBuffer.m_130130_(row.current());
            rowBuffer.m_130130_(row.target());
            rowBuffer.m_130068_(row.state());
            rowBuffer.m_178352_(row.progress(), (progressBuffer, progress) -> {
                progressBuffer.m_130070_(progress.label());
                progressBuffer.m_130130_(progress.current());
                progressBuffer.m_130130_(progress.target());
            });
        });
    }

    public static ClientboundTierChallengesMessage decode(FriendlyByteBuf buffer) {
        int coreRowsRequired = buffer.m_130242_();
        // The decoded list is copied into a HashSet, so duplicate crate numbers from the wire
        // collapse into one.
        Set<Integer> claimedTierCrates = new HashSet<>(buffer.m_178366_(FriendlyByteBuf::m_130242_));
        // Row constructor arguments are read by position and must line up with the write order in
        // encode: id, tier, text, kind, coins, current, target, state, progress.
        List<Row> rows = buffer.m_178366_(rowBuffer -> new Row(
                rowBuffer.m_130277_(),
                rowBuffer.m_130242_(),
                rowBuffer.m_130277_(),
                rowBuffer.m_130277_(),
                rowBuffer.m_130242_(),
                rowBuffer.m_130242_(),
                rowBuffer.m_130242_(),
                rowBuffer.m_130066_(State.class),
                rowBuffer.m_178366_(progressBuffer -> new Progress(
                        progressBuffer.m_130277_(),
                        progressBuffer.m_130242_(),
                        progressBuffer.m_130242_()
                ))
        ));
        return new ClientboundTierChallengesMessage(rows, coreRowsRequired, claimedTierCrates);
    }

    public static void handle(ClientboundTierChallengesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // receive runs later on the main thread, and the packet is marked handled without waiting
        // for it.
        context.enqueueWork(() -> ClientTierChallenges.receive(message));
        context.setPacketHandled(true);
    }

    public record Row(
            String id,
            int tier,
            String text,
            String kind,
            int coins,
            int current,
            int target,
            State state,
            List<Progress> progress
    ) {
        /**
         * Every kind other than "milestone", including null, counts as core.
         */
        public boolean isCore() {
            return !"milestone".equals(this.kind);
        }
    }

    public record Progress(String label, int current, int target) {
    }

    /**
     * States are written and read as enum values, so both sides must keep the same constants in
     * the same order.
     */
    public enum State {
        LOCKED,
        OPEN,
        READY,
        CLAIMED
    }
}

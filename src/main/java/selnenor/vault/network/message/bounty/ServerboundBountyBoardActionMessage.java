/*
 * Carries a client's bounty board action to the server as an Action, a scroll id and a rank. The
 * factory methods fill any field an action does not use with NO_SCROLL or 0. handle then
 * dispatches on the action to the matching BountyBoardActions method for the sending player.
 */
package selnenor.vault.network.message.bounty;

import selnenor.vault.bounty.board.BountyBoardActions;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to change bounty board state.
 */
public class ServerboundBountyBoardActionMessage {

    public enum Action {
        TAKE, ABANDON, CLAIM, DELIVER, REFRESH_BOARD, CLAIM_RANK
    }

    /**
     * Sent by refreshBoard and claimRank, whose handler branches never read scrollId.
     */
    private static final UUID NO_SCROLL = new UUID(0L, 0L);

    private final Action action;
    private final UUID scrollId;
    private final int rank;

    private ServerboundBountyBoardActionMessage(Action action, UUID scrollId, int rank) {
        this.action = action;
        this.scrollId = scrollId;
        this.rank = rank;
    }

    /**
     * rank is fixed at 0 because only the CLAIM_RANK branch reads it.
     */
    public static ServerboundBountyBoardActionMessage onScroll(Action action, UUID scrollId) {
        return new ServerboundBountyBoardActionMessage(action, scrollId, 0);
    }

    public static ServerboundBountyBoardActionMessage refreshBoard() {
        return new ServerboundBountyBoardActionMessage(Action.REFRESH_BOARD, NO_SCROLL, 0);
    }

    public static ServerboundBountyBoardActionMessage claimRank(int rank) {
        return new ServerboundBountyBoardActionMessage(Action.CLAIM_RANK, NO_SCROLL, rank);
    }

    /**
     * decode reads the action, scroll id and rank back in this same order.
     */
    public static void encode(ServerboundBountyBoardActionMessage msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130077_(msg.scrollId);
        buf.m_130130_(msg.rank);
    }

    public static ServerboundBountyBoardActionMessage decode(FriendlyByteBuf buf) {
        return new ServerboundBountyBoardActionMessage(buf.m_130066_(Action.class), buf.m_130259_(), buf.m_130242_());
    }

    public static void handle(ServerboundBountyBoardActionMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no board to act on, so the task ends.
            if (player == null) return;

            // Each branch passes only the field its action uses: scrollId for the four scroll
            // actions, rank for CLAIM_RANK, and neither for REFRESH_BOARD.
            switch (msg.action) {
                case TAKE -> BountyBoardActions.take(player, msg.scrollId);
                case ABANDON -> BountyBoardActions.abandon(player, msg.scrollId);
                case CLAIM -> BountyBoardActions.claim(player, msg.scrollId);
                case DELIVER -> BountyBoardActions.deliver(player, msg.scrollId);
                case REFRESH_BOARD -> BountyBoardActions.refreshBoard(player);
                case CLAIM_RANK -> BountyBoardActions.claimRank(player, msg.rank);
            }
        });
        context.setPacketHandled(true);
    }
}

/*
 * Carries one Board choice from client to server. send wraps it and hands it to ModNetwork, and
 * encode and decode move the enum value. handle, on the server thread, passes the sender to that
 * board's data so its unlocks are marked seen.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerPrestigePowersData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the server that the player has seen the new unlocks of a specific board, so that board's
 * unlocks are marked as seen.
 */
public class ServerboundBoardUnlockSeenMessage {

    /**
     * Each constant needs an arm in handle's switch. A constant without one still decodes but does
     * nothing.
     */
    public enum Board {
        PRESTIGE,
        GREED_TREE,
    }

    private final Board board;

    private ServerboundBoardUnlockSeenMessage(Board board) {
        this.board = board;
    }

    /** Sends the seen-ack to the server. */
    public static void send(Board board) {
        ModNetwork.sendToServer(new ServerboundBoardUnlockSeenMessage(board));
    }

    public static void encode(ServerboundBoardUnlockSeenMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.board);
    }

    public static ServerboundBoardUnlockSeenMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundBoardUnlockSeenMessage(buffer.m_130066_(Board.class));
    }

    public static void handle(ServerboundBoardUnlockSeenMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // Each arm loads that board's data from the sender's m_183503_() and marks the unlocks
            // for that player only. A null sender has already been dropped above.
            switch (message.board) {
                case PRESTIGE -> PlayerPrestigePowersData.get(player.m_183503_()).markUnlockSeen(player);
                case GREED_TREE -> PlayerGreedTreeData.get(player.m_183503_()).markUnlockSeen(player);
            }
        });

        context.setPacketHandled(true);
    }
}

/*
 * Sends a player's request to claim one tier-challenge row by id. On the server, the request is
 * passed to TierChallenges.claim for the sending player on the main thread.
 */
package selnenor.vault.network.message.greed;

import selnenor.vault.greed.challenge.TierChallenges;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundTierChallengeClaimMessage(String rowId) {
    /**
     * encode and decode both pass this limit, so an id longer than 64 characters can be neither
     * sent nor read.
     */
    private static final int MAX_ROW_ID_LENGTH = 64;

    public static void claim(String rowId) {
        ModNetwork.sendToServer(new ServerboundTierChallengeClaimMessage(rowId));
    }

    public static void encode(ServerboundTierChallengeClaimMessage message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.rowId, MAX_ROW_ID_LENGTH);
    }

    public static ServerboundTierChallengeClaimMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundTierChallengeClaimMessage(buffer.m_130136_(MAX_ROW_ID_LENGTH));
    }

    public static void handle(ServerboundTierChallengeClaimMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // There is no sender when the packet did not come from a connected player, and the
            // claim is then dropped.
            if (sender != null) {
                TierChallenges.claim(sender, message.rowId);
            }
        });
        context.setPacketHandled(true);
    }
}

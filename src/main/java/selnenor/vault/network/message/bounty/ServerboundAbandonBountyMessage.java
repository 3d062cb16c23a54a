/*
 * Handles a client request to abandon one bounty by id. The handler removes it through
 * BountyBoardData, then refreshes the player's view only if the player has a BountyContainer open.
 * In that case the container's completed list is replaced and broadcast, and all four bounty lists
 * go back to that player alone. Without that container the data still changes, but no client
 * update is sent.
 */
package selnenor.vault.network.message.bounty;

import selnenor.vault.container.BountyContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.BountyBoardData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundAbandonBountyMessage(UUID bountyId) {

    public static void encode(ServerboundAbandonBountyMessage message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.bountyId);
    }

    public static ServerboundAbandonBountyMessage decode(FriendlyByteBuf buffer) {
        UUID bountyId = buffer.m_130259_();
        return new ServerboundAbandonBountyMessage(bountyId);
    }

    public static void handle(ServerboundAbandonBountyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }

            // The abandon must come first so that every list read below already reflects it.
            BountyBoardData.get().abandon(sender, message.bountyId);
            if (sender.f_36096_ instanceof BountyContainer container) {
                // The container only gets its completed list replaced. The client message below
                // carries all four lists, each read again from BountyBoardData after the abandon.
                container.replaceComplete(BountyBoardData.get().getAllCompletedFor(sender.m_142081_()));
                container.m_38946_();
                // Each list is fetched anew rather than reused, and the message is sent only to
                // the sender, from server to client.
                ModNetwork.CHANNEL.sendTo(new ClientboundRefreshBountiesMessage(
                        BountyBoardData.get().getAllActiveFor(sender.m_142081_()),
                        BountyBoardData.get().getAllAvailableFor(sender.m_142081_()),
                        BountyBoardData.get().getAllCompletedFor(sender.m_142081_()),
                        BountyBoardData.get().getAllLegendaryFor(sender.m_142081_())
                ), sender.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
            }
        });

        ctx.setPacketHandled(true);
    }
}

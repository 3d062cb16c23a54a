/*
 * Handles a client request to make one bounty active by id. It updates BountyBoardData and then,
 * if the sender has a BountyContainer open, replaces only that container's active list and
 * broadcasts the change. Unlike abandoning, no ClientboundRefreshBountiesMessage is sent from this
 * handler.
 */
package selnenor.vault.network.message.bounty;

import selnenor.vault.container.BountyContainer;
import selnenor.vault.world.data.BountyBoardData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundActivateBountyMessage(UUID bountyId) {

    public static void encode(ServerboundActivateBountyMessage message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.bountyId);
    }

    public static ServerboundActivateBountyMessage decode(FriendlyByteBuf buffer) {
        UUID bountyId = buffer.m_130259_();
        return new ServerboundActivateBountyMessage(bountyId);
    }

    public static void handle(ServerboundActivateBountyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }

            // The active state is set before the list is read, so the container receives the
            // updated list.
            BountyBoardData.get().setActive(sender, message.bountyId);
            if (sender.f_36096_ instanceof BountyContainer container) {
                container.replaceActive(BountyBoardData.get().getAllActiveFor(sender.m_142081_()));
                container.m_38946_();
            }
        });

        ctx.setPacketHandled(true);
    }
}

/*
 * Client request to confirm the gear placed in an imbuement altar, checked and applied on the
 * server's main thread. The handler drops the request unless there is a sender, canReach accepts
 * the position, and the block entity there is an imbuement altar. Only then does it confirm the
 * gear and switch off the open container's gear slot.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.ImbuementAltarTileEntity;
import selnenor.vault.container.ImbuementAltarContainer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ImbuementConfirmMessage {
    private final BlockPos altarPos;

    public ImbuementConfirmMessage(BlockPos altarPos) {
        this.altarPos = altarPos;
    }

    public static void encode(ImbuementConfirmMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.altarPos);
    }

    public static ImbuementConfirmMessage decode(FriendlyByteBuf buffer) {
        return new ImbuementConfirmMessage(buffer.m_130135_());
    }

    public static void handle(ImbuementConfirmMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            if (!canReach(player, message.altarPos)) {
                return;
            }

            // Any block entity other than the altar type, including none at all, ends the request
            // silently without a reply.
            BlockEntity tile = player.m_183503_().m_7702_(message.altarPos);
            if (!(tile instanceof ImbuementAltarTileEntity altarTile)) {
                return;
            }

            altarTile.confirmGear(player);

            // The gear slot is switched off after confirming, and the selection message switches
            // it back on.
            if (player.f_36096_ instanceof ImbuementAltarContainer container) {
                container.getGearSlotSlot().setActive(false);
            }
        });

        context.setPacketHandled(true);
    }

    /**
     * All three checks must pass. The open container must be the altar type and still valid for
     * the player, and the level check on the position must succeed. The player's distance to the
     * block centre, reached with the 0.5 offsets, must be at most 64.0.
     */
    private static boolean canReach(ServerPlayer player, BlockPos pos) {
        if (!(player.f_36096_ instanceof ImbuementAltarContainer container) || !container.m_6875_(player)) {
            return false;
        }
        if (!player.m_183503_().m_46749_(pos)) {
            return false;
        }
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }
}

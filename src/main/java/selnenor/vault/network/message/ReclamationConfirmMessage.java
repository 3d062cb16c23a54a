/*
 * Client request to confirm extraction at a reclamation altar, identified only by its position.
 * The server checks the sender, the distance to that position, that a ReclamationAltarTileEntity
 * is there and that this player has not used it, then calls confirmAndExtract.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.ReclamationAltarTileEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ReclamationConfirmMessage {

    private final BlockPos altarPos;

    public ReclamationConfirmMessage(BlockPos altarPos) {
        this.altarPos = altarPos;
    }

    public static void encode(ReclamationConfirmMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.altarPos);
    }

    public static ReclamationConfirmMessage decode(FriendlyByteBuf buffer) {
        return new ReclamationConfirmMessage(buffer.m_130135_());
    }

    public static void handle(ReclamationConfirmMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();

            if (player == null)
                return;

            // Runs before the lookup, so a position far from the player stops the request without
            // touching the block entity.
            if (!isWithinReach(player, message.altarPos))
                return;

            BlockEntity tile = player.m_183503_().m_7702_(message.altarPos);
            if (!(tile instanceof ReclamationAltarTileEntity))
                return;

            ReclamationAltarTileEntity altarTile = (ReclamationAltarTileEntity) tile;
            
            // Requests from a player for whom hasUsed reports true are dropped before
            // confirmAndExtract.
            if (altarTile.hasUsed(player.m_142081_()))
                return;

            altarTile.confirmAndExtract(player);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * The 0.5 offsets measure from the block's centre; the value from m_20275_ must be at most
     * 64.0.
     */
    private static boolean isWithinReach(ServerPlayer player, BlockPos pos) {
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }
}

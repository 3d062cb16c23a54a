/*
 * Carries one block position from client to server. The work runs on the server's main thread in a
 * fixed order: look up the block entity, check reach, recover the items, then reply to the sender.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.SpiritExtractorTileEntity;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The player pressed the recover button of a spirit extractor: the server hands the stored
 * spirit's items back to them if they are in reach, and has their open extractor screen laid out again.
 */
public class SpiritExtractorMessage {
    private final BlockPos pos;

    public SpiritExtractorMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(SpiritExtractorMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static SpiritExtractorMessage decode(FriendlyByteBuf buffer) {
        return new SpiritExtractorMessage(buffer.m_130135_());
    }

    public static void handle(SpiritExtractorMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued because the world and the player's inventory are touched on the main
        // game thread, not the network thread.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // There is no sender when the packet did not come from a connected player, so there is
            // nobody to give items to.
            if (sender == null) {
                return;
            }
            // Distance is measured to the block's centre (+0.5 on each axis), and 64 against the
            // squared distance allows up to 8 blocks.
            if (sender.f_19853_.m_7702_(message.pos) instanceof SpiritExtractorTileEntity extractor
                    && sender.m_20275_(message.pos.m_123341_() + 0.5D, message.pos.m_123342_() + 0.5D, message.pos.m_123343_() + 0.5D) <= 64.0D) {
                extractor.recoverItems(sender);
                // Sent after recoverItems so the refreshed screen already shows the emptied
                // extractor, and only to the sender.
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), new ClientboundRefreshSpiritExtractorMessage(message.pos));
            }
        });
        context.setPacketHandled(true);
    }
}

/*
 * Sent to the server with a statue position and the index of the chosen item. The server finds the
 * block entity at that position and, if it is an OmegaStatueTileEntity and the sender passes the
 * check against the block's centre, calls choose with the sender and the index. Otherwise the
 * packet is ignored. The position is encoded first, then the index.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.OmegaStatueTileEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player picked one of the items an omega loot statue offers; the statue at the position will
 * drop that item from now on.
 */
public class OmegaStatueUIMessage {
    private final BlockPos pos;
    private final int choice;

    public OmegaStatueUIMessage(BlockPos pos, int choice) {
        this.pos = pos;
        this.choice = choice;
    }

    public static void encode(OmegaStatueUIMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130130_(message.choice);
    }

    public static OmegaStatueUIMessage decode(FriendlyByteBuf buffer) {
        return new OmegaStatueUIMessage(buffer.m_130135_(), buffer.m_130242_());
    }

    public static void handle(OmegaStatueUIMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // The check is against the block's centre (corner plus 0.5 on each axis) and allows up
            // to 64.0. It runs before the block entity lookup, so the type test and choose are
            // reached only after it passes.
            if (sender.m_20275_(message.pos.m_123341_() + 0.5D, message.pos.m_123342_() + 0.5D, message.pos.m_123343_() + 0.5D) <= 64.0D && sender.f_19853_.m_7702_(message.pos) instanceof OmegaStatueTileEntity statue) {
                statue.choose(sender, message.choice);
            }
        });
        context.setPacketHandled(true);
    }
}

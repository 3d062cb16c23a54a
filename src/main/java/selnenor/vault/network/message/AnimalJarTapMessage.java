/*
 * Carries one block position to the client. There the handler finds the block entity at that
 * position in the client level and calls tap on it if it is an AnimalJarTileEntity. The position
 * is the only payload, written by encode and read back by decode.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.AnimalJarTileEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class AnimalJarTapMessage {

    private final BlockPos pos;

    public AnimalJarTapMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(AnimalJarTapMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static AnimalJarTapMessage decode(FriendlyByteBuf buffer) {
        return new AnimalJarTapMessage(buffer.m_130135_());
    }

    public static void handle(AnimalJarTapMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            // No client level is loaded, for example before joining a world, so there is nothing
            // to look up.
            if (Minecraft.m_91087_().f_91073_ == null) {
                return;
            }

            BlockEntity tileEntity = Minecraft.m_91087_().f_91073_.m_7702_(message.pos);
            // The position may hold another block entity or none, and both cases are ignored.
            if (tileEntity instanceof AnimalJarTileEntity) {
                ((AnimalJarTileEntity) tileEntity).tap();
            }
        });

        // Marked handled right away, even though the enqueued work runs later.
        context.setPacketHandled(true);
    }

}

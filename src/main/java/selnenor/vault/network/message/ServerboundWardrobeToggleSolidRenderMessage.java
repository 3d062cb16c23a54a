package selnenor.vault.network.message;

import selnenor.vault.block.entity.WardrobeTileEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Switches whether a wardrobe draws its stored gear on a solid stand or as a see-through figure.
 */
public class ServerboundWardrobeToggleSolidRenderMessage {
    private final BlockPos pos;

    public ServerboundWardrobeToggleSolidRenderMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ServerboundWardrobeToggleSolidRenderMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static ServerboundWardrobeToggleSolidRenderMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundWardrobeToggleSolidRenderMessage(buffer.m_130135_());
    }

    public static void handle(ServerboundWardrobeToggleSolidRenderMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            if (sender.m_20275_(message.pos.m_123341_() + 0.5D, message.pos.m_123342_() + 0.5D, message.pos.m_123343_() + 0.5D) <= 64.0D && sender.f_19853_.m_7702_(message.pos) instanceof WardrobeTileEntity wardrobe) {
                wardrobe.toggleSolidRender();
            }
        });
        context.setPacketHandled(true);
    }
}

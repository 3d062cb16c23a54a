package selnenor.vault.network.message;

import selnenor.vault.block.entity.WardrobeTileEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The swap button of a wardrobe: the server swaps the sender's worn gear with the gear stored in
 * the wardrobe (with hotbar true, the hotbar too).
 */
public class ServerboundWardrobeSwapMessage {
    private final BlockPos pos;
    private final boolean hotbar;

    public ServerboundWardrobeSwapMessage(BlockPos pos, boolean hotbar) {
        this.pos = pos;
        this.hotbar = hotbar;
    }

    public static void encode(ServerboundWardrobeSwapMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.writeBoolean(message.hotbar);
    }

    public static ServerboundWardrobeSwapMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundWardrobeSwapMessage(buffer.m_130135_(), buffer.readBoolean());
    }

    public static void handle(ServerboundWardrobeSwapMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            if (sender.m_20275_(message.pos.m_123341_() + 0.5D, message.pos.m_123342_() + 0.5D, message.pos.m_123343_() + 0.5D) <= 64.0D && sender.f_19853_.m_7702_(message.pos) instanceof WardrobeTileEntity wardrobe) {
                wardrobe.swap(sender, message.hotbar);
            }
        });
        context.setPacketHandled(true);
    }
}

/*
 * Sent from client to server with a block position and a name, it sets the custom name of the
 * container block entity at that position. The work runs on the server thread through enqueueWork.
 * The name is applied only when the sender passes the distance check and the block entity there is
 * a BaseContainerBlockEntity.
 */
package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Renames the container block at a position in reach (a chest-like block with a name).
 */
public class RenameUIMessage {
    private final BlockPos pos;
    private final String name;

    public RenameUIMessage(BlockPos pos, String name) {
        this.pos = pos;
        this.name = name;
    }

    public static void encode(RenameUIMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130070_(message.name);
    }

    public static RenameUIMessage decode(FriendlyByteBuf buffer) {
        return new RenameUIMessage(buffer.m_130135_(), buffer.m_130277_());
    }

    public static void handle(RenameUIMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Without a sending player there is nothing to measure distance against, so the
            // request is dropped.
            if (sender == null) {
                return;
            }
            // Distance is measured to the block's centre (each coordinate plus 0.5) and must not
            // exceed 64.0. Any other block entity type, or no block entity at all, means the
            // request is ignored.
            if (sender.m_20275_(message.pos.m_123341_() + 0.5D, message.pos.m_123342_() + 0.5D, message.pos.m_123343_() + 0.5D) <= 64.0D && sender.f_19853_.m_7702_(message.pos) instanceof BaseContainerBlockEntity container) {
                // A blank name, including one made only of spaces, clears the custom name by
                // passing null instead of an empty text.
                container.m_58638_(message.name.isBlank() ? null : new TextComponent(message.name));
                container.m_6596_();
            }
        });
        context.setPacketHandled(true);
    }
}

/*
 * encode writes the block position and then the tag, and decode reads them in that order. On the
 * client's main thread the tag is given to m_142466_ of whatever block entity the client holds at
 * that position. If the level, the tag or the block entity is missing, nothing happens.
 */
package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The saved data of one block entity, loaded into the client's copy at the same position.
 */
public class ClientboundTESyncMessage {
    private final BlockPos pos;
    /**
     * May be null after decode; handleClient then skips the message.
     */
    private final CompoundTag tag;

    public ClientboundTESyncMessage(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static void encode(ClientboundTESyncMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130079_(message.tag);
    }

    public static ClientboundTESyncMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundTESyncMessage(buffer.m_130135_(), buffer.m_130260_());
    }

    public static void handle(ClientboundTESyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundTESyncMessage message) {
        // There is nothing to apply before a client level exists, and a null tag carries nothing
        // to load.
        if (Minecraft.m_91087_().f_91073_ != null && message.tag != null) {
            BlockEntity blockEntity = Minecraft.m_91087_().f_91073_.m_7702_(message.pos);
            // A position where the client holds no block entity is skipped; none is created for
            // it.
            if (blockEntity != null) {
                blockEntity.m_142466_(message.tag);
            }
        }
    }
}

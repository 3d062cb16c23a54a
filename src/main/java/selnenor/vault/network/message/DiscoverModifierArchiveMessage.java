package selnenor.vault.network.message;

import selnenor.vault.block.entity.ModifierArchiveTileEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player took a modifier craft from a modifier archive in reach: the archive teaches it to
 * them.
 */
public class DiscoverModifierArchiveMessage {
    private final BlockPos pos;
    private final ResourceLocation modifierId;

    public DiscoverModifierArchiveMessage(BlockPos pos, ResourceLocation modifierId) {
        this.pos = pos;
        this.modifierId = modifierId;
    }

    public static void encode(DiscoverModifierArchiveMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130085_(message.modifierId);
    }

    public static DiscoverModifierArchiveMessage decode(FriendlyByteBuf buffer) {
        return new DiscoverModifierArchiveMessage(buffer.m_130135_(), buffer.m_130281_());
    }

    public static void handle(DiscoverModifierArchiveMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            if (sender.f_19853_.m_7702_(message.pos) instanceof ModifierArchiveTileEntity archive && archive.stillValid(sender)) {
                archive.discover(sender, message.modifierId);
            }
        });
        context.setPacketHandled(true);
    }
}

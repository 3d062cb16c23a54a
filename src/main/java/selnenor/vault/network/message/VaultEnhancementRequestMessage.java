/*
 * Client-to-server request holding a block position and an enhancement id. The position is written
 * before the id and read back in that order. On the server's main thread the handler looks up the
 * block entity at that position in the sender's level. If that entity is an enhancement altar, it
 * calls enhance with the id.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.EnhancementAltarTileEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks to put the enhancement the player picked on the gear in the open enhancement altar at a
 * position.
 */
public class VaultEnhancementRequestMessage {
    private final BlockPos pos;
    /**
     * Passed to enhance as received; this class does not check it against any list.
     */
    private final String enhancementId;

    public VaultEnhancementRequestMessage(BlockPos pos, String enhancementId) {
        this.pos = pos;
        this.enhancementId = enhancementId;
    }

    public static void encode(VaultEnhancementRequestMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130070_(message.enhancementId);
    }

    public static VaultEnhancementRequestMessage decode(FriendlyByteBuf buffer) {
        return new VaultEnhancementRequestMessage(buffer.m_130135_(), buffer.m_130277_());
    }

    public static void handle(VaultEnhancementRequestMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // A position with no altar, or an altar whose stillValid check fails for this sender,
            // drops the request silently.
            if (sender.f_19853_.m_7702_(message.pos) instanceof EnhancementAltarTileEntity altar && altar.stillValid(sender)) {
                altar.enhance(sender, message.enhancementId);
            }
        });
        context.setPacketHandled(true);
    }
}

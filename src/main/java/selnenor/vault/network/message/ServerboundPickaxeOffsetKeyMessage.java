package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The pickaxe offset key was pressed: the server moves the sender's area-mining offset one step up
 * or down, between -1 and 1.
 */
public class ServerboundPickaxeOffsetKeyMessage {
    private final boolean up;

    public ServerboundPickaxeOffsetKeyMessage(boolean up) {
        this.up = up;
    }

    /**
     * Persistent player data key holding the offset, shared with ToolMessage.Offset.
     */
    public static final String OFFSET_KEY = "the_vault_pickaxe_offset";

    public static void encode(ServerboundPickaxeOffsetKeyMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.up);
    }

    public static ServerboundPickaxeOffsetKeyMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundPickaxeOffsetKeyMessage(buffer.readBoolean());
    }

    public static void handle(ServerboundPickaxeOffsetKeyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            int offset = sender.getPersistentData().m_128451_(OFFSET_KEY) + (message.up ? 1 : -1);
            sender.getPersistentData().m_128405_(OFFSET_KEY, Math.max(-1, Math.min(1, offset)));
        });
        context.setPacketHandled(true);
    }
}

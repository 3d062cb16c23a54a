package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Settings of the player's vault tools sent from the client.
 */
public class ToolMessage {

    /**
     * Sets the sender's area-mining offset directly (the offset key steps it instead, through
     * ServerboundPickaxeOffsetKeyMessage); values are kept between -1 and 1.
     */
    public static class Offset {
        private final int offset;

        public Offset(int offset) {
            this.offset = offset;
        }

        public static void encode(Offset message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.offset);
        }

        public static Offset decode(FriendlyByteBuf buffer) {
            return new Offset(buffer.m_130242_());
        }

        public static void handle(Offset message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender != null) {
                    sender.getPersistentData().m_128405_(ServerboundPickaxeOffsetKeyMessage.OFFSET_KEY,
                            Math.max(-1, Math.min(1, message.offset)));
                }
            });
            context.setPacketHandled(true);
        }
    }
}

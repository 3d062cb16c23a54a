package selnenor.vault.network.message;

import selnenor.vault.entity.entity.EternalEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Renames an eternal near the sender, by entity id.
 */
public class ServerboundRenameEternalMessage {
    private final int entityId;
    private final String name;

    public ServerboundRenameEternalMessage(int entityId, String name) {
        this.entityId = entityId;
        this.name = name;
    }

    public static void encode(ServerboundRenameEternalMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130070_(message.name);
    }

    public static ServerboundRenameEternalMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundRenameEternalMessage(buffer.m_130242_(), buffer.m_130277_());
    }

    public static void handle(ServerboundRenameEternalMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // Only an eternal within reach can be changed.
            if (!(sender.f_19853_.m_6815_(message.entityId) instanceof EternalEntity eternal) || sender.m_20280_(eternal) > 64.0D) {
                return;
            }
            eternal.m_6593_(message.name.isBlank() ? null : new TextComponent(message.name));
        });
        context.setPacketHandled(true);
    }
}

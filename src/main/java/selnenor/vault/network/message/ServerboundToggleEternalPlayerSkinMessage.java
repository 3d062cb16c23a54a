package selnenor.vault.network.message;

import selnenor.vault.entity.entity.EternalEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Switches an eternal near the sender between its own look and the skin of the player it is named
 * after.
 */
public class ServerboundToggleEternalPlayerSkinMessage {
    private final int entityId;

    public ServerboundToggleEternalPlayerSkinMessage(int entityId) {
        this.entityId = entityId;
    }

    /**
     * Persistent entity data flag read by the eternal's renderer.
     */
    public static final String PLAYER_SKIN_KEY = "the_vault_use_player_skin";

    public static void encode(ServerboundToggleEternalPlayerSkinMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
    }

    public static ServerboundToggleEternalPlayerSkinMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundToggleEternalPlayerSkinMessage(buffer.m_130242_());
    }

    public static void handle(ServerboundToggleEternalPlayerSkinMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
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
            eternal.getPersistentData().m_128379_(PLAYER_SKIN_KEY, !eternal.getPersistentData().m_128471_(PLAYER_SKIN_KEY));
        });
        context.setPacketHandled(true);
    }
}

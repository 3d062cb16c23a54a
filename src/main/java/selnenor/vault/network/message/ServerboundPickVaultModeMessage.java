/*
 * Sends the player's pick of a vault mode to the server, where VaultModeRules.pick applies it for
 * that player on the server work queue. The mode is serialized as an enum through encode and
 * decode.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultModeRules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundPickVaultModeMessage {
    private final VaultMode mode;

    public ServerboundPickVaultModeMessage(VaultMode mode) {
        this.mode = mode;
    }

    public static void encode(ServerboundPickVaultModeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.mode);
    }

    public static ServerboundPickVaultModeMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundPickVaultModeMessage(buffer.m_130066_(VaultMode.class));
    }

    public static void handle(ServerboundPickVaultModeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is resolved before queuing and captured by the lambda; with no sender the
        // packet is marked handled and ignored.
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            context.enqueueWork(() -> VaultModeRules.pick(sender, message.mode));
        }
        context.setPacketHandled(true);
    }
}

/*
 * Client-to-server request with no payload that switches the spectator's watched runner. encode
 * writes nothing and decode builds a fresh instance. On the server thread the handler forwards the
 * sender's m_142081_ value to VaultSpectatorData.changeSpectatorTarget.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.VaultSpectatorData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A spectator asks to move on to the next runner of the vault they are watching.
 */
public class ServerboundChangeSpectatorMessage {
    public static void encode(ServerboundChangeSpectatorMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundChangeSpectatorMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundChangeSpectatorMessage();
    }

    public static void handle(ServerboundChangeSpectatorMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Without a sending player there is no spectator to move, and the packet is still
            // marked handled.
            if (sender == null) {
                return;
            }
            VaultSpectatorData.changeSpectatorTarget(sender.m_142081_());
        });
        context.setPacketHandled(true);
    }
}

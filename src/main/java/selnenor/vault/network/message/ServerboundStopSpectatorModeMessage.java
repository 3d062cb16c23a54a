package selnenor.vault.network.message;

import selnenor.vault.world.data.VaultSpectatorData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The spectator held the leave key: the server ends the sender's spectating and sends them back.
 */
public class ServerboundStopSpectatorModeMessage {
    public static void encode(ServerboundStopSpectatorModeMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundStopSpectatorModeMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundStopSpectatorModeMessage();
    }

    public static void handle(ServerboundStopSpectatorModeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            VaultSpectatorData.stopSpectating(sender.m_142081_());
        });
        context.setPacketHandled(true);
    }
}

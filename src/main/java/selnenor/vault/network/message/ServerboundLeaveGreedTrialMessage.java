package selnenor.vault.network.message;

import selnenor.vault.core.vault.objective.RebirthObjective;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The runner clicked through (or waited out) the Greed trial result screen: the server sends them
 * home now if their trial has ended.
 */
public class ServerboundLeaveGreedTrialMessage {
    public static void encode(ServerboundLeaveGreedTrialMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundLeaveGreedTrialMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundLeaveGreedTrialMessage();
    }

    public static void handle(ServerboundLeaveGreedTrialMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            RebirthObjective.leaveEndedTrialNow(sender);
        });
        context.setPacketHandled(true);
    }
}

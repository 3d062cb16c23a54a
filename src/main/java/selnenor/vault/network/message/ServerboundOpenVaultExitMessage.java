package selnenor.vault.network.message;

import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerVaultHistoryData;
import selnenor.vault.world.data.VaultSnapshots;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to show the exit screen of the sender's most recent finished vault again. The
 * rewards on it can still only be claimed once.
 */
public class ServerboundOpenVaultExitMessage {
    public static final ServerboundOpenVaultExitMessage INSTANCE = new ServerboundOpenVaultExitMessage();

    public static void encode(ServerboundOpenVaultExitMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundOpenVaultExitMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundOpenVaultExitMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            List<VaultSnapshot> newest = VaultSnapshots.keepClientReadable(VaultSnapshots.getNewestFinished(
                    PlayerVaultHistoryData.get(sender.f_8924_).getVaultIds(sender.m_142081_()), 1));
            if (!newest.isEmpty()) {
                ModNetwork.sendTo(new VaultPlayerStatsMessage.S2C(newest.get(0)), sender);
            }
        });
        context.setPacketHandled(true);
    }
}

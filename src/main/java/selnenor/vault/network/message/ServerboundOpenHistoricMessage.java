package selnenor.vault.network.message;

import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerHistoricFavoritesData;
import selnenor.vault.world.data.PlayerVaultHistoryData;
import selnenor.vault.world.data.VaultSnapshots;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server for the sender's vault history, answered with a
 * VaultPlayerHistoricDataMessage.S2C that opens the history screen. One shared instance serves
 * every decode.
 */
public class ServerboundOpenHistoricMessage {
    public static final ServerboundOpenHistoricMessage INSTANCE = new ServerboundOpenHistoricMessage();

    /**
     * The newest finished runs sent; older ones only count towards the career totals.
     */
    private static final int RUNS_SENT = 100;

    public static void encode(ServerboundOpenHistoricMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundOpenHistoricMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundOpenHistoricMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            PlayerVaultHistoryData history = PlayerVaultHistoryData.get(sender.f_8924_);
            // Snapshots the client could not read are left out rather than breaking the screen.
            List<VaultSnapshot> runs = VaultSnapshots.keepClientReadable(
                    VaultSnapshots.getNewestFinished(history.getVaultIds(sender.m_142081_()), RUNS_SENT));
            VaultPlayerHistoricDataMessage.Career career = VaultPlayerHistoricDataMessage.Career.of(
                    history.isCounting(), history.getCountedPercent(), history.getTotals(sender.m_142081_()));
            // The pinned runs first, so the screen opens with them marked.
            ModNetwork.sendTo(new HistoricFavoritesMessage(
                    PlayerHistoricFavoritesData.get(sender.m_183503_()).getFavorites(sender.m_142081_())), sender);
            ModNetwork.sendTo(new VaultPlayerHistoricDataMessage.S2C(runs, career), sender);
        });
        context.setPacketHandled(true);
    }
}

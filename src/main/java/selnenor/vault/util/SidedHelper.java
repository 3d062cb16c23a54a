package selnenor.vault.util;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.data.ClientStatisticsData;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerReputationData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Player values that live in saved data on the server and in synced fields on the client: a
 * server player reads the saved data, any other player the client's copy.
 */
public class SidedHelper {

    public static int getVaultLevel(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return PlayerVaultStatsData.get((ServerLevel) serverPlayer.f_19853_).getVaultStats(serverPlayer).getVaultLevel();
        }

        return VaultBarOverlay.vaultLevel;
    }

    public static int getGreedTier(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return PlayerGreedTreeData.get(serverPlayer.m_20194_()).getGreedTier(serverPlayer);
        }

        return ClientGreedTreeData.getGreedTier();
    }

    /**
     * The player's reputation with the god: a server player's from the saved data, any other
     * player's from the client's synced copy.
     */
    public static OptionalInt getGodReputation(Player player, VaultGod god) {
        if (player instanceof ServerPlayer serverPlayer) {
            return OptionalInt.of(PlayerReputationData.getReputation(serverPlayer.m_142081_(), god));
        }

        return OptionalInt.of(ClientStatisticsData.getReputation(god));
    }

    public static Player getClientPlayer() {
        return Minecraft.m_91087_().f_91074_;
    }
}

/*
 * Bundles a player with a snapshot of their vault level, greed tier and difficulty, each read from
 * saved world data, plus a bounty hunter rank the caller supplies.
 */
package selnenor.vault.bounty.board;

import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.WorldSettings;

import net.minecraft.server.level.ServerPlayer;

public record BountyPlayerContext(ServerPlayer player, int playerLevel, int greedTier, VaultDifficulty difficulty,
        int bountyHunterRank) {

    /**
     * Each value is read once, at call time; the record keeps that snapshot and is not updated if
     * the underlying data changes later.
     */
    public static BountyPlayerContext of(ServerPlayer player, int bountyHunterRank) {
        int playerLevel = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player).getVaultLevel();
        int greedTier = PlayerGreedTreeData.get(player.m_183503_()).getGreedTier(player);
        VaultDifficulty difficulty = WorldSettings.get(player.m_183503_()).getPlayerDifficulty(player.m_142081_());

        return new BountyPlayerContext(player, playerLevel, greedTier, difficulty, bountyHunterRank);
    }
}

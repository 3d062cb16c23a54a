/*
 * Gathers the numbers the vault exit summary shows for one player. An instance pairs a run
 * snapshot with a player id and reads that player's stat collector from the snapshot's end state,
 * while level progress comes from the static values on VaultBarOverlay rather than from the
 * snapshot. The static helpers turn a StatCollector into experience using the rates in
 * ModConfigs.VAULT_STATS: chests and barrels by type and rarity, mined blocks and killed mobs by
 * id with a "default" entry as fallback, opened treasure rooms, and the objective's bonus. The
 * greed bonus from ClientVaultXpTracker scales both the displayed multiplier and the gained
 * experience.
 */
package selnenor.vault.client.gui.screen.summary;

import selnenor.vault.client.data.ClientVaultXpTracker;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.config.VaultStatsConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.VaultRarity;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * What the vault exit summary shows for one player: the snapshot of the run, that player's stat
 * book, and the experience sums the summary rows are built from. The static helpers are shared with
 * the end screen and the HUD tracker, so every place shows the same numbers.
 */
public class VaultExitContainerScreenData {
    /**
     * These paths are matched against a mined block id's path in any namespace. Such blocks are
     * counted by getCoinPile and getTreasureSand instead of earning experience.
     */
    private static final String COIN_PILE_PATH = "coin_pile";
    private static final String TREASURE_SAND_PATH = "treasure_sand";
    /**
     * Key of the fallback rate in the block and mob experience tables, used for ids that have no
     * entry of their own.
     */
    private static final ResourceLocation DEFAULT_KEY = new ResourceLocation("default");

    private final VaultSnapshot snapshot;
    private final UUID asPlayer;

    public VaultExitContainerScreenData(VaultSnapshot snapshot, UUID asPlayer) {
        this.snapshot = snapshot;
        this.asPlayer = asPlayer;
    }

    public VaultSnapshot getSnapshot() {
        return this.snapshot;
    }

    public UUID getAsPlayer() {
        return this.asPlayer;
    }

    public StatCollector getStatsCollector() {
        // Reads this player's stats as they stood at the end of the run.
        return this.snapshot.getEnd().get(Vault.STATS).get(this.asPlayer);
    }

    public int getVaultLevel() {
        // This is shared overlay state, so it is the player's level as the client currently knows
        // it, not a value stored in the snapshot.
        return VaultBarOverlay.vaultLevel;
    }

    /** Progress towards the next level, 0 to 1. */
    public float getVaultLevelPercentage() {
        // A non-positive tnl gives 0, which avoids dividing by it. With vaultExp 150 and tnl 600
        // the result is 0.25, and any excess is capped at 1.
        return VaultBarOverlay.tnl <= 0 ? 0.0F : Math.min(1.0F, (float) VaultBarOverlay.vaultExp / VaultBarOverlay.tnl);
    }

    /** Progress towards the next level once the experience of this run is added, 0 to 1. */
    public float getVaultLevelPercentageWithReward(Vault vault) {
        if (VaultBarOverlay.tnl <= 0) {
            return 0.0F;
        }
        StatCollector stats = vault.get(Vault.STATS).get(this.asPlayer);
        // A player with no stats in this vault gains nothing; otherwise the run's experience is
        // raised by the greed bonus, the same way the summary rows raise it.
        int gained = stats == null ? 0 : applyGreedXpBonus(stats.getExperience(vault));
        // With vaultExp 500, tnl 600 and 200 gained, 700 / 600 is capped to 1.
        return Math.min(1.0F, (float) (VaultBarOverlay.vaultExp + gained) / VaultBarOverlay.tnl);
    }

    // === [Shared sums] ===

    /** The vault's own bonus multiplier raised by the greed bonus of the local player. */
    public static float getDisplayedXpMultiplier(StatCollector stats) {
        // An unset multiplier counts as 1. With 1.5 from the vault and a greed bonus of 0.2, the
        // shown multiplier is 1.5 * 1.2 = 1.8.
        return stats.getOr(StatCollector.BONUS_EXP_MULTIPLIER, 1.0F) * (1.0F + ClientVaultXpTracker.getGreedXpBonus());
    }

    public static int applyGreedXpBonus(int experience) {
        // Rounds to the nearest whole point: 100 with a greed bonus of 0.25 gives 125, and a bonus
        // of 0 leaves the value unchanged.
        return Math.round(experience * (1.0F + ClientVaultXpTracker.getGreedXpBonus()));
    }

    public static int getChestCount(StatCollector stats, VaultChestType type, VaultRarity rarity) {
        return stats.getLootedChests(type, rarity);
    }

    public static int getBarrelCount(StatCollector stats, VaultChestType type, VaultRarity rarity) {
        return stats.getLootedBarrels(type, rarity);
    }

    public static int getTrappedChestCount(StatCollector stats, VaultChestType type) {
        return stats.getTrappedChests(type);
    }

    /** Experience of the given chest counts of one chest type. */
    public static float getXp(VaultChestType type, int common, int rare, int epic, int omega) {
        // Rates come from the chest table only; a type missing from the config gives 0 for every
        // rarity.
        Map<VaultRarity, Float> xp = ModConfigs.VAULT_STATS.getChests().getOrDefault(type, Map.of());
        // With a common rate of 2 and a rare rate of 5, three common chests and one rare chest
        // give 2 * 3 + 5 * 1 = 11.
        return xp.getOrDefault(VaultRarity.COMMON, 0.0F) * common
                + xp.getOrDefault(VaultRarity.RARE, 0.0F) * rare
                + xp.getOrDefault(VaultRarity.EPIC, 0.0F) * epic
                + xp.getOrDefault(VaultRarity.OMEGA, 0.0F) * omega;
    }

    /** Experience of every chest and barrel looted. */
    public static float getTotalChestsXp(StatCollector stats) {
        VaultStatsConfig config = ModConfigs.VAULT_STATS;
        // Chests and barrels use separate rate tables; trapped chests are not part of this sum.
        return chestXp(stats.getLootedChests(), config.getChests()) + chestXp(stats.getLootedBarrels(), config.getBarrels());
    }

    private static float chestXp(Map<VaultChestType, Map<VaultRarity, Integer>> looted, Map<VaultChestType, Map<VaultRarity, Float>> xpByType) {
        float xp = 0.0F;
        for (Map.Entry<VaultChestType, Map<VaultRarity, Integer>> type : looted.entrySet()) {
            // A type or rarity with no configured rate adds nothing rather than failing.
            Map<VaultRarity, Float> xpByRarity = xpByType.getOrDefault(type.getKey(), Map.of());
            for (Map.Entry<VaultRarity, Integer> rarity : type.getValue().entrySet()) {
                xp += xpByRarity.getOrDefault(rarity.getKey(), 0.0F) * rarity.getValue();
            }
        }
        return xp;
    }

    /** Experience of mined ores; coin piles and treasure sand give none. */
    public static float getMinedBlocksXp(StatCollector stats) {
        Map<ResourceLocation, Float> blockXp = ModConfigs.VAULT_STATS.getBlocksMined();
        // The "default" entry, or 0 when it is absent, prices every block id that has no entry of
        // its own.
        float defaultXp = blockXp.getOrDefault(DEFAULT_KEY, 0.0F);
        float xp = 0.0F;
        for (Object2IntMap.Entry<ResourceLocation> mined : stats.getMinedBlocks().object2IntEntrySet()) {
            String path = mined.getKey().m_135815_();
            if (COIN_PILE_PATH.equals(path) || TREASURE_SAND_PATH.equals(path)) {
                continue;
            }
            // For example, 12 blocks of an unlisted id with a default rate of 0.5 add 6.
            xp += blockXp.getOrDefault(mined.getKey(), defaultXp) * mined.getIntValue();
        }
        return xp;
    }

    public static float getMobsKilledXp(StatCollector stats) {
        Map<ResourceLocation, Float> mobXp = ModConfigs.VAULT_STATS.getMobsKilled();
        // Uses the same fallback rule as mined blocks: the mob's own rate first, then the
        // "default" entry, then 0.
        float defaultXp = mobXp.getOrDefault(DEFAULT_KEY, 0.0F);
        float xp = 0.0F;
        for (Object2IntMap.Entry<ResourceLocation> killed : stats.getEntitiesKilled().object2IntEntrySet()) {
            xp += mobXp.getOrDefault(killed.getKey(), defaultXp) * killed.getIntValue();
        }
        return xp;
    }

    public static float getTreasureRoomXp(StatCollector stats) {
        // Each opened treasure room earns the same flat configured amount.
        return stats.getTreasureRoomsOpened() * ModConfigs.VAULT_STATS.getTreasureRoomsOpened();
    }

    /** The bonus experience the objective granted, times the given multiplier. */
    public static float getCompletionXp(Vault vault, StatCollector stats, float multiplier) {
        // A negative or unset bonus counts as 0 before the multiplier is applied.
        return Math.max(0.0F, stats.getOr(StatCollector.BONUS_EXP, 0.0F)) * multiplier;
    }

    public static int getCoinPile(StatCollector stats) {
        return minedByPath(stats, COIN_PILE_PATH);
    }

    public static int getTreasureSand(StatCollector stats) {
        return minedByPath(stats, TREASURE_SAND_PATH);
    }

    private static int minedByPath(StatCollector stats, String path) {
        int count = 0;
        for (Object2IntMap.Entry<ResourceLocation> mined : stats.getMinedBlocks().object2IntEntrySet()) {
            // Counts by path only, so blocks with the same path from several namespaces are added
            // together.
            if (path.equals(mined.getKey().m_135815_())) {
                count += mined.getIntValue();
            }
        }
        return count;
    }

    public static float getDamageDealt(StatCollector stats) {
        return stats.getDamageDealt();
    }

    public static float getDamageReceived(StatCollector stats) {
        return stats.getDamageReceived();
    }
}

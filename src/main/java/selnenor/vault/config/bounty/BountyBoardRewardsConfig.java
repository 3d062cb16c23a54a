/*
 * Holds the bounty board reward pool, with one list of trade-style entries per bounty rarity.
 * getRewardsOpenFor picks the entries of one rarity that a player's level and greed tier allow.
 * getAllRewards flattens every list, skipping null lists and null entries. reset gives each reward
 * rarity a single vault gold entry of 1 to 4, and onLoad only guarantees that the map itself
 * exists.
 */
package selnenor.vault.config.bounty;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.config.greed.GreedTraderConfig;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public class BountyBoardRewardsConfig extends Config
{
    // Reward entries keyed by bounty rarity
    @Expose private Map<VaultGearRarity, List<Entry>> rewardsByRarity;

    @Override
    public String getName()
    {
        return "bounty/board_rewards";
    }

    @Override
    protected void reset()
    {
        // Built from BountyBoardConfig.REWARD_RARITIES so the defaults cover exactly the rarities
        // the board can roll.
        this.rewardsByRarity = new LinkedHashMap<>();

        for (VaultGearRarity rarity : BountyBoardConfig.REWARD_RARITIES)
        {
            List<Entry> rewards = new ArrayList<>();
            rewards.add(new Entry(new ItemStack(ModBlocks.VAULT_GOLD), 1, 4));
            this.rewardsByRarity.put(rarity, rewards);
        }
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance)
    {
        if (this.rewardsByRarity == null) this.rewardsByRarity = new LinkedHashMap<>();
    }

    /**
     * The reward entries of the given rarity, filtered by player level and greed tier
     */
    public List<Entry> getRewardsOpenFor(VaultGearRarity rarity, int playerLevel, int greedTier)
    {
        List<Entry> result = new ArrayList<>();

        // A rarity without a key yields no entries, and the matching entries keep their configured
        // order.
        List<Entry> entries = this.rewardsByRarity.get(rarity);
        for (Entry entry : entries == null ? List.<Entry>of() : entries)
        {
            if (entry != null && entry.isOpenFor(playerLevel, greedTier))
            {
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Every non-null reward entry across all rarities
     */
    public List<Entry> getAllRewards()
    {
        List<Entry> result = new ArrayList<>();

        // Null lists and null entries in the loaded config are skipped here.
        for (List<Entry> entries : this.rewardsByRarity.values())
        {
            if (entries == null) continue;

            for (Entry entry : entries)
            {
                if (entry != null) result.add(entry);
            }
        }

        return result;
    }

    public static class Entry extends GreedTraderConfig.TradeEntry
    {
        @Expose private int minLevel;
        // -1 means unlimited
        @Expose private int maxLevel = -1;
        @Expose private int minGreedTier;
        @Expose private boolean scalesWithGreedTier;
        @Expose private boolean identified;

        public Entry()
        {
        }

        public Entry(ItemStack itemStack, int minAmount, int maxAmount)
        {
            // Level and greed limits keep their defaults, so the entry is open at any level of 0
            // or more with no greed tier required.
            super(itemStack, minAmount, maxAmount, 0, 0, 1);
        }

        public boolean isOpenFor(int playerLevel, int greedTier)
        {
            // A minGreedTier of zero or less places no greed requirement. Example: with minLevel
            // 10, maxLevel 20 and minGreedTier 2, level 15 is rejected at tier 1 and accepted at
            // tier 2, and level 25 is rejected at any tier.
            if (this.minGreedTier > 0 && greedTier < this.minGreedTier) return false;
            return playerLevel >= this.minLevel && (this.maxLevel < 0 || playerLevel <= this.maxLevel);
        }

        public int getMinLevel()
        {
            return this.minLevel;
        }

        public int getMaxLevel()
        {
            return this.maxLevel;
        }

        public boolean scalesWithGreedTier()
        {
            return this.scalesWithGreedTier;
        }

        public boolean isIdentified()
        {
            return this.identified;
        }
    }
}

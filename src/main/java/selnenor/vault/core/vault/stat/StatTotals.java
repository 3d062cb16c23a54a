/*
 * Accumulates one player's totals across finished vaults. mergeVault reads that player's
 * StatCollector and the vault clock and adds into twelve counters, which serializeNBT and
 * deserializeNBT write and restore under matching keys. Each merge adds on top of what is already
 * held, so merging the same vault twice counts it twice. The getters expose only the vault count,
 * the three outcome counts and the ticks.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.time.TickClock;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A player's totals over all the vaults they finished: how many, how each ended, the time spent
 * and what they found and fought.
 */
public class StatTotals {
    /**
     * Counts every merged vault that held stats for the player, whatever its outcome, so completed
     * + bailed + failed can be less than this when a completion is none of those three.
     */
    private int vaults;
    private int completed;
    private int bailed;
    private int failed;
    /**
     * Sum of each vault's LOGICAL_TIME, so paused ticks are left out; a vault with no clock adds
     * 0.
     */
    private long ticks;
    private long experience;
    /**
     * Every looted chest across all inner rarity maps, not the number of distinct kinds.
     */
    private long chests;
    private long barrels;
    private long blocksMined;
    private long mobsKilled;
    private long championsKilled;
    private long roomsDiscovered;

    /**
     * Adds the player's part of a finished vault; a vault without stats for the player adds
     * nothing.
     */
    public void mergeVault(UUID playerId, Vault vault) {
        // Returning here, before the increment below, leaves a vault without stats out of every
        // counter, including vaults.
        if (!vault.has(Vault.STATS)) {
            return;
        }

        // A null result means the player has no stats in this vault, and the vault is skipped
        // entirely.
        StatCollector stats = vault.get(Vault.STATS).get(playerId);

        if (stats == null) {
            return;
        }

        this.vaults++;

        Completion completion = stats.getCompletion();

        // Any other completion value, or null, adds to vaults only.
        if (completion == Completion.COMPLETED) {
            this.completed++;
        } else if (completion == Completion.BAILED) {
            this.bailed++;
        } else if (completion == Completion.FAILED) {
            this.failed++;
        }

        if (vault.has(Vault.CLOCK)) {
            // getOr falls back to 0 when the clock holds no logical time; the int is widened into
            // the long total.
            this.ticks += vault.get(Vault.CLOCK).getOr(TickClock.LOGICAL_TIME, 0);
        }

        this.experience += stats.getExperience(vault);
        // Sums the counts of the inner maps: inner maps {2, 1} and {3} add 6.
        stats.getLootedChests().values().forEach(byRarity -> byRarity.values().forEach(count -> this.chests += count));
        stats.getLootedBarrels().values().forEach(byRarity -> byRarity.values().forEach(count -> this.barrels += count));
        stats.getMinedBlocks().values().forEach(count -> this.blocksMined += count);
        stats.getEntitiesKilled().values().forEach(count -> this.mobsKilled += count);
        this.championsKilled += stats.getChampionsKilledTotal();
        this.roomsDiscovered += stats.getTotalDiscoveredRoomsExcludingStart();
    }

    public int getVaults() {
        return this.vaults;
    }

    public int getCompleted() {
        return this.completed;
    }

    public int getBailed() {
        return this.bailed;
    }

    public int getFailed() {
        return this.failed;
    }

    public long getTicks() {
        return this.ticks;
    }

    /**
     * These keys must match those read in deserializeNBT; renaming one on either side loses that
     * total from existing saves.
     */
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("vaults", this.vaults);
        nbt.m_128405_("completed", this.completed);
        nbt.m_128405_("bailed", this.bailed);
        nbt.m_128405_("failed", this.failed);
        nbt.m_128356_("ticks", this.ticks);
        nbt.m_128356_("experience", this.experience);
        nbt.m_128356_("chests", this.chests);
        nbt.m_128356_("barrels", this.barrels);
        nbt.m_128356_("blocksMined", this.blocksMined);
        nbt.m_128356_("mobsKilled", this.mobsKilled);
        nbt.m_128356_("championsKilled", this.championsKilled);
        nbt.m_128356_("roomsDiscovered", this.roomsDiscovered);
        return nbt;
    }

    /**
     * Overwrites every counter rather than adding to it, so any totals merged before this call are
     * replaced.
     */
    public void deserializeNBT(CompoundTag nbt) {
        this.vaults = nbt.m_128451_("vaults");
        this.completed = nbt.m_128451_("completed");
        this.bailed = nbt.m_128451_("bailed");
        this.failed = nbt.m_128451_("failed");
        this.ticks = nbt.m_128454_("ticks");
        this.experience = nbt.m_128454_("experience");
        this.chests = nbt.m_128454_("chests");
        this.barrels = nbt.m_128454_("barrels");
        this.blocksMined = nbt.m_128454_("blocksMined");
        this.mobsKilled = nbt.m_128454_("mobsKilled");
        this.championsKilled = nbt.m_128454_("championsKilled");
        this.roomsDiscovered = nbt.m_128454_("roomsDiscovered");
    }
}

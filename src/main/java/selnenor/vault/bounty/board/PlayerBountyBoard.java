/*
 * Holds one player's bounty board: scrolls, claimed rank numbers, payouts from the old board still
 * owed, heat, renown and a flag for the one-time old-board renown grant. writeNbt and readNbt use
 * the same keys, so a board written and read back has the same content. The getters hand out the
 * live backing lists, so callers change the board through them; LegacyBountyMigration, for
 * example, fills legacyPayouts and clears it once paid.
 */
package selnenor.vault.bounty.board;

import selnenor.vault.VaultMod;
import selnenor.vault.container.oversized.OverSizedItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class PlayerBountyBoard {
    /**
     * Holds both offered scrolls and taken ones; isOffered tells them apart.
     */
    private final List<BountyScroll> scrolls = new ArrayList<>();
    /**
     * markRankClaimed keeps each rank at most once, but readNbt adds whatever the stored array
     * holds.
     */
    private final List<Integer> claimedRanks = new ArrayList<>();
    /** Payouts of the old board still owed to the player. */
    private final List<LegacyPayout> legacyPayouts = new ArrayList<>();

    /**
     * changeHeat never takes this below zero, though readNbt loads any stored int as it is.
     */
    private int heat;

    private int renown;

    /** Whether the old board's bounties were already credited as renown. */
    private boolean legacyRenownGranted;

    public List<BountyScroll> getScrolls() {
        return this.scrolls;
    }

    /**
     * Scans in list order and returns the first scroll with an equal id, or empty when none
     * matches.
     */
    public Optional<BountyScroll> getScroll(UUID scrollId) {
        return this.scrolls.stream()
            .filter(scroll -> scroll.getId().equals(scrollId))
            .findFirst();
    }

    /** Contracts actually in hand — the ones no longer merely offered. */
    public long countTakenScrolls() {
        // For example, with three scrolls of which one is still offered, the count is 2.
        return this.scrolls.stream()
            .filter(scroll -> !scroll.isOffered())
            .count();
    }

    public int getHeat() {
        return this.heat;
    }

    public void changeHeat(int change) {
        // Clamps at zero: heat 3 with change -5 gives 0, not -2.
        this.heat = Math.max(0, this.heat + change);
    }

    public int getRenown() {
        return this.renown;
    }

    public void addRenown(int renown) {
        // Not clamped, so a negative argument lowers renown and a large one can overflow the int.
        this.renown += renown;
    }

    public boolean hasClaimedRank(int rank) {
        return this.claimedRanks.contains(rank);
    }

    public void markRankClaimed(int rank) {
        // A linear contains check keeps the list free of duplicate ranks.
        if (!this.claimedRanks.contains(rank)) {
            this.claimedRanks.add(rank);
        }
    }

    public List<Integer> getClaimedRanks() {
        return this.claimedRanks;
    }

    public List<LegacyPayout> getLegacyPayouts() {
        return this.legacyPayouts;
    }

    public boolean isLegacyRenownGranted() {
        return this.legacyRenownGranted;
    }

    public void markLegacyRenownGranted() {
        this.legacyRenownGranted = true;
    }

    public CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag scrollList = new ListTag();
        this.scrolls.forEach(scroll -> scrollList.add(scroll.writeNbt()));
        nbt.m_128365_("scrolls", scrollList);
        // The rank list is stored as an int array, which readNbt reads back element by element.
        nbt.m_128408_("claimedRanks", this.claimedRanks);
        ListTag payoutList = new ListTag();
        this.legacyPayouts.forEach(payout -> payoutList.add(payout.writeNbt()));
        nbt.m_128365_("legacyPayouts", payoutList);
        nbt.m_128405_("heat", this.heat);
        nbt.m_128405_("renown", this.renown);
        nbt.m_128379_("legacyRenownGranted", this.legacyRenownGranted);
        return nbt;
    }

    /**
     * A missing key reads as an empty list, 0 or false, so an empty tag yields an empty board.
     */
    public static PlayerBountyBoard readNbt(CompoundTag nbt) {
        PlayerBountyBoard board = new PlayerBountyBoard();

        // The list is requested with the compound tag type, so entries of any other type are not
        // returned.
        for (Tag scrollTag : nbt.m_128437_("scrolls", 10)) {
            try {
                board.scrolls.add(BountyScroll.readNbt((CompoundTag) scrollTag));
            } catch (RuntimeException e) {
                // An unreadable scroll is dropped instead of the whole board.
                VaultMod.LOGGER.error("Skipped an unreadable bounty scroll", e);
            }
        }

        for (int claimedRank : nbt.m_128465_("claimedRanks")) {
            board.claimedRanks.add(claimedRank);
        }

        // Unlike the scroll loop, there is no catch here, so an exception from
        // LegacyPayout.readNbt ends the whole read.
        for (Tag payoutTag : nbt.m_128437_("legacyPayouts", 10)) {
            board.legacyPayouts.add(LegacyPayout.readNbt((CompoundTag) payoutTag));
        }

        board.heat = nbt.m_128451_("heat");
        board.renown = nbt.m_128451_("renown");
        board.legacyRenownGranted = nbt.m_128471_("legacyRenownGranted");

        return board;
    }

    /** Rewards owed from an old board bounty: vault exp and items. */
    public record LegacyPayout(int vaultExp, List<OverSizedItemStack> items) {
        /**
         * Items are written with OverSizedItemStack.serialize, matching the deserialize call in
         * readNbt below.
         */
        public CompoundTag writeNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128405_("vaultExp", this.vaultExp);
            ListTag itemList = new ListTag();
            this.items.forEach(stack -> itemList.add(stack.serialize()));
            nbt.m_128365_("items", itemList);
            return nbt;
        }

        public static LegacyPayout readNbt(CompoundTag nbt) {
            List<OverSizedItemStack> items = new ArrayList<>();
            for (Tag stackTag : nbt.m_128437_("items", 10)) {
                items.add(OverSizedItemStack.deserialize((CompoundTag) stackTag));
            }
            return new LegacyPayout(nbt.m_128451_("vaultExp"), items);
        }
    }
}

/*
 * Keeps one House per player UUID in a server-wide store and saves them as a list of compounds,
 * each holding the player's UUID beside that house's fields. Callers fetch a House with
 * house(playerId) and change it directly. Only setMet and resetRethinks on the outer class mark
 * the store dirty, so changes made through House methods are written only once something marks it
 * dirty. The His Word lockout is a countdown: replaceOffers sets it when a His Word offer appears,
 * each addRethink lowers it, and lockedOutDeals reports His Word as blocked while it is above
 * zero.
 */
package selnenor.vault.world.data;

import selnenor.vault.greed.house.HouseDeal;
import selnenor.vault.greed.house.HouseOffer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player state for Greed's House: the rolled offers, the rethinks spent, and the
 * "met Greed" flag.
 */
public class PlayerGreedHouseData extends SavedData {
    /**
     * These values are meant for resetRethinks' notice argument, which takeNotice later hands
     * back.
     */
    public static final String NOTICE_TIER_UP = "tierUp";
    public static final String NOTICE_RESET = "reset";
    public static final String NOTICE_FIRST_MEETING = "firstMeeting";

    private static final String DATA_NAME = "the_vault_GreedHouse";
    private static final String PLAYERS_TAG = "players";
    private static final String PLAYER_TAG = "player";

    /** One player's house state. */
    public static final class House {
        private static final String OFFERS_TAG = "offers";
        private static final String ROLLED_TAG = "rolled";
        private static final String RETHINKS_TAG = "rethinks";
        private static final String FAIL_STREAK_TAG = "failStreak";
        private static final String NOTICE_TAG = "notice";
        private static final String MET_TAG = "met";
        private static final String HIS_WORD_LOCKOUT_RETHINKS_TAG = "hisWordLockoutRethinks";

        /**
         * List order gives the indexes that markSold uses.
         */
        private final List<HouseOffer> offers = new ArrayList<>();
        private boolean rolled;
        private int rethinks;
        private int failStreak;
        private String notice = "";
        private boolean met;
        /** Rethinks left before the His Word lockout lifts (0 = not locked out). */
        private int hisWordLockoutRethinks;

        /**
         * Offers that HouseOffer.load cannot rebuild are dropped, so later offers move to lower
         * indexes. Missing keys read as false or 0.
         */
        private static House load(final CompoundTag tag) {
            final House house = new House();

            // 10 = compound tag type
            final ListTag offers = tag.m_128437_(OFFERS_TAG, 10);

            for (int i = 0; i < offers.size(); i++) {
                HouseOffer.load(offers.m_128728_(i)).ifPresent(house.offers::add);
            }

            house.rolled = tag.m_128471_(ROLLED_TAG);
            house.rethinks = tag.m_128451_(RETHINKS_TAG);
            house.failStreak = tag.m_128451_(FAIL_STREAK_TAG);
            house.notice = tag.m_128461_(NOTICE_TAG);
            house.met = tag.m_128471_(MET_TAG);
            house.hisWordLockoutRethinks = tag.m_128451_(HIS_WORD_LOCKOUT_RETHINKS_TAG);

            return house;
        }

        private CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            final ListTag offers = new ListTag();
            // Each offer is written through its own save() in list order, matching the order load
            // reads back.
            this.offers.forEach(offer -> offers.add(offer.save()));
            tag.m_128365_(OFFERS_TAG, offers);
            tag.m_128379_(ROLLED_TAG, this.rolled);
            tag.m_128405_(RETHINKS_TAG, this.rethinks);
            tag.m_128405_(FAIL_STREAK_TAG, this.failStreak);
            tag.m_128359_(NOTICE_TAG, this.notice);
            tag.m_128379_(MET_TAG, this.met);
            tag.m_128405_(HIS_WORD_LOCKOUT_RETHINKS_TAG, this.hisWordLockoutRethinks);
            return tag;
        }

        /**
         * Returns the live list, so callers' edits change the house directly.
         */
        public List<HouseOffer> offers() {
            return this.offers;
        }

        public boolean hasRolled() {
            return this.rolled;
        }

        public void replaceOffers(final List<HouseOffer> offers,
                                  final int hisWordLockoutRethinksOnAppearance) {
            this.offers.clear();
            this.offers.addAll(offers);
            // Marks the house as rolled even when the new offer list is empty.
            this.rolled = true;

            // A His Word offer among the new ones starts its lockout afresh.
            if (offers.stream().anyMatch(offer -> offer.deal() == HouseDeal.HIS_WORD)) {
                // For example, with a value of 3 passed in, His Word stays locked out for the next
                // three rethinks. Without a His Word offer, any running countdown is left as it
                // is.
                this.hisWordLockoutRethinks = hisWordLockoutRethinksOnAppearance;
            }
        }

        /** Deals locked out while the His Word lockout runs. */
        public Set<HouseDeal> lockedOutDeals() {
            return this.hisWordLockoutRethinks > 0 ? EnumSet.of(HouseDeal.HIS_WORD) : EnumSet.noneOf(HouseDeal.class);
        }

        public void markSold(final int index) {
            // Replaces the offer with its sold copy in the same slot. An index outside the list
            // throws.
            this.offers.set(index, this.offers.get(index).asSold());
        }

        public int rethinks() {
            return this.rethinks;
        }

        public void addRethink() {
            // Counts down the lockout without going below zero: from 1, one rethink takes it to 0
            // and lifts the lockout.
            this.rethinks++;
            if (this.hisWordLockoutRethinks > 0) {
                this.hisWordLockoutRethinks--;
            }
        }

        public int failStreak() {
            return this.failStreak;
        }

        /** A rise resets the fail streak to zero; a failure extends it. */
        public void noteSparkResult(final boolean rose) {
            // For example, a streak of 3 becomes 4 after a failure and 0 after a rise.
            this.failStreak = rose ? 0 : this.failStreak + 1;
        }

        /** @return true exactly once — the first call flips the met flag. */
        public boolean meetsForTheFirstTime() {
            if (this.met) {
                return false;
            }

            this.met = true;
            return true;
        }

        /** Takes the notice, clearing it. */
        public String takeNotice() {
            final String notice = this.notice;
            this.notice = "";
            return notice;
        }
    }

    /**
     * Houses are created on demand by house(), so an entry exists for any player looked up that
     * way.
     */
    private final Map<UUID, House> houses = new HashMap<>();

    public PlayerGreedHouseData() {
    }

    public PlayerGreedHouseData(final CompoundTag tag) {
        // Player entries with no stored UUID are skipped rather than loaded under a null key.
        final ListTag players = tag.m_128437_(PLAYERS_TAG, 10);

        for (int i = 0; i < players.size(); i++) {
            final CompoundTag playerTag = players.m_128728_(i);

            if (playerTag.m_128403_(PLAYER_TAG)) {
                this.houses.put(playerTag.m_128342_(PLAYER_TAG), House.load(playerTag));
            }
        }
    }

    public House house(final UUID playerId) {
        // Creates and stores an empty House for an unknown player without marking the store dirty.
        return this.houses.computeIfAbsent(playerId, id -> new House());
    }

    /** Whether the player has rethought at least once. */
    public boolean hasRethought(final UUID playerId) {
        // Reads without creating an entry, so an unknown player gives false.
        final House house = this.houses.get(playerId);
        return house != null && house.rethinks > 0;
    }

    public void setMet(final UUID playerId, final boolean met) {
        // Setting the flag to false makes meetsForTheFirstTime return true again on its next call.
        this.house(playerId).met = met;
        this.m_77762_();
    }

    /** Clears a non-empty rethink cycle, recording which notice the player owes. */
    public void resetRethinks(final UUID playerId, final String notice) {
        final House house = this.house(playerId);

        // With no rethinks there is nothing to reset, so the notice is not recorded and the store
        // is not marked dirty.
        if (house.rethinks <= 0) {
            return;
        }

        // The His Word lockout countdown is left untouched here; only addRethink lowers it.
        house.rethinks = 0;
        house.notice = notice;
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag) {
        final ListTag players = new ListTag();

        this.houses.forEach((playerId, house) -> {
            final CompoundTag playerTag = house.save();
            // The UUID goes into the house's own compound, which the tag constructor reads back
            // with the house fields.
            playerTag.m_128362_(PLAYER_TAG, playerId);
            players.add(playerTag);
        });

        tag.m_128365_(PLAYERS_TAG, players);
        return tag;
    }

    public static PlayerGreedHouseData get(final ServerPlayer player) {
        // Load through the overworld so all dimensions use one server-wide store.
        return get(player.m_20194_());
    }

    public static PlayerGreedHouseData get(final MinecraftServer server) {
        // Both references resolve by arity: the tag constructor loads a saved copy and the no-arg
        // one creates a fresh store.
        return server.m_129783_().m_8895_().m_164861_(
            PlayerGreedHouseData::new,
            PlayerGreedHouseData::new,
            DATA_NAME
        );
    }
}

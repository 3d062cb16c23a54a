/*
 * Maps player UUIDs to an Entry holding a rolled challenge id with its ember price, a reroll
 * counter, an ascension rank and a hidden flag. Getters look up entries directly, so asking about
 * an unknown player returns defaults without adding an entry; setters go through entry(), which
 * creates one. m_7176_ writes only non-empty entries under "Players" keyed by UUID text, and
 * create rebuilds the map from that tag. useUpRoll clears the roll and the counter, while ascend
 * raises the rank and makes it visible again.
 */
package selnenor.vault.world.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side store of the Ascension Forge rolls and earned ranks. One rolled challenge + its
 * ember price per player, the reroll counter of the current roll, the earned rank and
 * whether that rank is hidden.
 */
public class PlayerAscensionForgeData extends SavedData {

    protected static final String DATA_NAME = "the_vault_PlayerAscensionForge";

    private static final String PLAYERS_KEY = "Players";
    private static final String ROLLED_CHALLENGE_KEY = "RolledChallenge";
    private static final String ROLLED_EMBERS_KEY = "RolledEmbers";
    private static final String REROLLS_KEY = "RerollsSinceForge";
    private static final String RANK_KEY = "AscensionRank";
    private static final String RANK_HIDDEN_KEY = "AscensionRankHidden";

    /**
     * A rolled challenge and its ember price, as returned by getRoll and taken by setRoll.
     */
    public record Roll(String challengeId, int embers) {
    }

    public static final class Entry {

        // All of these start as null / 0 / false.
        private String rolledChallengeId;
        private int rolledEmbers;
        private int rerollsSinceForge;
        private int ascensionRank;
        private boolean rankHidden;

        /**
         * rolledEmbers is left out because it only counts together with a challenge id.
         */
        private boolean isEmpty() {
            return this.rolledChallengeId == null
                    && this.rerollsSinceForge == 0
                    && this.ascensionRank == 0
                    && !this.rankHidden;
        }

        private CompoundTag save() {
            CompoundTag nbt = new CompoundTag();

            // The ember price is written only while a challenge is rolled, so the two are saved as
            // a pair.
            if (this.rolledChallengeId != null) {
                nbt.m_128359_(ROLLED_CHALLENGE_KEY, this.rolledChallengeId);
                nbt.m_128405_(ROLLED_EMBERS_KEY, this.rolledEmbers);
            }

            nbt.m_128405_(REROLLS_KEY, this.rerollsSinceForge);
            nbt.m_128405_(RANK_KEY, this.ascensionRank);
            nbt.m_128379_(RANK_HIDDEN_KEY, this.rankHidden);
            return nbt;
        }

        private static Entry load(CompoundTag nbt) {
            Entry entry = new Entry();
            // The type check means a value that is not a string reads as no roll.
            entry.rolledChallengeId = nbt.m_128425_(ROLLED_CHALLENGE_KEY, Tag.TAG_STRING)
                    ? nbt.m_128461_(ROLLED_CHALLENGE_KEY)
                    : null;
            entry.rolledEmbers = nbt.m_128451_(ROLLED_EMBERS_KEY);
            entry.rerollsSinceForge = nbt.m_128451_(REROLLS_KEY);
            entry.ascensionRank = nbt.m_128451_(RANK_KEY);
            entry.rankHidden = nbt.m_128471_(RANK_HIDDEN_KEY);
            return entry;
        }
    }

    private final Map<UUID, Entry> entries = new HashMap<>();

    /**
     * Only the setters call this, so the getters never grow the map.
     */
    private Entry entry(UUID playerId) {
        return this.entries.computeIfAbsent(playerId, key -> new Entry());
    }

    /** The challenge rolled but not yet taken, or empty when there is none. */
    public Optional<Roll> getRoll(UUID playerId) {
        Entry entry = this.entries.get(playerId);
        return entry == null || entry.rolledChallengeId == null
                ? Optional.empty()
                : Optional.of(new Roll(entry.rolledChallengeId, entry.rolledEmbers));
    }

    /**
     * Leaves rerollsSinceForge as it is; only useUpRoll resets it.
     */
    public void setRoll(UUID playerId, Roll roll) {
        Entry entry = this.entry(playerId);
        entry.rolledChallengeId = roll.challengeId();
        entry.rolledEmbers = roll.embers();
        this.m_77762_();
    }

    public void countReroll(UUID playerId) {
        // Counts up with each reroll, with no upper limit, until useUpRoll sets it back to 0.
        this.entry(playerId).rerollsSinceForge++;
        this.m_77762_();
    }

    public int getRerollsSinceForge(UUID playerId) {
        Entry entry = this.entries.get(playerId);
        return entry == null ? 0 : entry.rerollsSinceForge;
    }

    /** Clears the current roll and its reroll counter. */
    public void useUpRoll(UUID playerId) {
        // Rank and hidden flag are left untouched.
        Entry entry = this.entry(playerId);
        entry.rolledChallengeId = null;
        entry.rolledEmbers = 0;
        entry.rerollsSinceForge = 0;
        this.m_77762_();
    }

    public int getAscensionRank(UUID playerId) {
        Entry entry = this.entries.get(playerId);
        return entry == null ? 0 : entry.ascensionRank;
    }

    /** Raises the rank by one. New ranks start visible, whatever was hidden before. */
    public void ascend(UUID playerId) {
        Entry entry = this.entry(playerId);
        entry.ascensionRank++;
        entry.rankHidden = false;
        this.m_77762_();
    }

    public boolean isRankShown(UUID playerId) {
        Entry entry = this.entries.get(playerId);
        // An unknown player's rank counts as shown.
        return entry == null || !entry.rankHidden;
    }

    public void setRankShown(UUID playerId, boolean shown) {
        // Hiding sets the flag to true; showing clears it, and on an unknown player this creates
        // an entry that m_7176_ skips as empty.
        this.entry(playerId).rankHidden = !shown;
        this.m_77762_();
    }

    /** The rank other views read: 0 while the player chose to hide it. */
    public int getShownRank(UUID playerId) {
        // Example: rank 4 with the rank hidden reads as 0, and reads as 4 again after
        // setRankShown(playerId, true) or ascend.
        return this.isRankShown(playerId) ? this.getAscensionRank(playerId) : 0;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        CompoundTag players = new CompoundTag();

        this.entries.forEach((playerId, entry) -> {
            // Skipping empty entries means a player whose data went back to defaults is left out
            // of the saved tag.
            if (!entry.isEmpty()) {
                players.m_128365_(playerId.toString(), entry.save());
            }
        });

        nbt.m_128365_(PLAYERS_KEY, players);
        return nbt;
    }

    private static PlayerAscensionForgeData create(CompoundTag nbt) {
        PlayerAscensionForgeData data = new PlayerAscensionForgeData();

        CompoundTag players = nbt.m_128469_(PLAYERS_KEY);
        for (String playerId : players.m_128431_()) {
            // Every key must be valid UUID text; UUID.fromString throws on any other key, and
            // loading fails.
            data.entries.put(UUID.fromString(playerId), Entry.load(players.m_128469_(playerId)));
        }

        return data;
    }

    public static PlayerAscensionForgeData get(MinecraftServer server) {
        // create runs for existing saved data and the no-argument constructor for a fresh, empty
        // store.
        return server.m_129783_().m_8895_().m_164861_(PlayerAscensionForgeData::create, PlayerAscensionForgeData::new, DATA_NAME);
    }
}

/*
 * Keeps one binder's cards as entries. Each entry is a distinct card tag with a count, a marked
 * count and an acquisition stamp, indexed both by id (in insertion order) and by tag content.
 * Every change goes through insert, insertAged, remove or setMarked. These adjust the running
 * totalCards and markedCards sums and then call changed, which drops the cached oldest marked
 * entry, calls m_77762_ and notifies listeners. A growing clock supplies addedAt stamps. load
 * rebuilds the indexes and totals from NBT, merges entries whose tags become equal, and pushes
 * nextEntryId and clock past every stored value.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.card.RetiredGreedCards;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.PriorityQueue;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persistent store of the cards held in one binder. Each distinct card tag is kept
 * once, with a count and the number of copies currently marked.
 */
public class CardBinderStore extends BackedUpSavedData {

    /**
     * Joined with the binder UUID in dataName, giving one saved data name per binder.
     */
    private static final String DATA_PREFIX = "the_vault_card_binder_";

    /**
     * Written into every save; load compares the stored value against DECK_REWORK_VERSION to
     * decide whether card tags are reworked.
     */
    private static final int DATA_VERSION = 2;
    /** Cards saved before this version are reworked on load. */
    private static final int DECK_REWORK_VERSION = 2;

    @FunctionalInterface
    public interface ChangeListener {

        /**
         * Called after each change with the affected entry id, including an entry that was just
         * removed, so getEntry may already return null for it.
         */
        void onEntryChanged(long entryId);
    }

    /**
     * Only the enclosing store changes these fields, which keeps its totals in step; the tag is
     * also the entriesByCard key and is only replaced through withCardTag during load, before
     * indexing.
     */
    public static final class Entry {

        private final long id;
        private final CompoundTag cardTag;
        private int count;
        private int marked;
        private long addedAt;

        private Entry(long id, CompoundTag cardTag, int count, int marked, long addedAt) {
            this.id = id;
            this.cardTag = cardTag;
            this.count = count;
            this.marked = marked;
            this.addedAt = addedAt;
        }

        public long getId() {
            return this.id;
        }

        public CompoundTag getCardTag() {
            return this.cardTag;
        }

        public int getCount() {
            return this.count;
        }

        public int getMarked() {
            return this.marked;
        }

        public long getAddedAt() {
            return this.addedAt;
        }

        public ItemStack createStack() {
            ItemStack stack = new ItemStack(ModItems.CARD);
            // Sets the stack's tag from m_6426_ of the stored tag, so the stored tag that keys
            // entriesByCard is not handed to the stack.
            stack.m_41751_(this.cardTag.m_6426_());
            return stack;
        }

        private Entry withCardTag(CompoundTag cardTag) {
            // Keeps the same instance when the rework returned the identical tag; otherwise it
            // builds a new entry with the new tag and the same id, counts and stamp.
            return cardTag == this.cardTag ? this : new Entry(this.id, cardTag, this.count, this.marked, this.addedAt);
        }

        private CompoundTag write() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128356_("id", this.id);
            nbt.m_128365_("card", this.cardTag);
            nbt.m_128405_("count", this.count);
            // A zero marked count is left out of the tag; read clamps whatever comes back into the
            // range 0..count.
            if (this.marked > 0) nbt.m_128405_("marked", this.marked);
            nbt.m_128356_("addedAt", this.addedAt);
            return nbt;
        }

        private static Entry read(CompoundTag nbt) {
            // Count is forced to at least 1 and marked is capped at count, e.g. a stored count 0
            // and marked 3 load as count 1, marked 1.
            int count = Math.max(1, nbt.m_128451_("count"));
            return new Entry(
                nbt.m_128454_("id"),
                nbt.m_128469_("card"),
                count,
                Math.min(count, nbt.m_128451_("marked")),
                nbt.m_128454_("addedAt")
            );
        }
    }

    private UUID ownerId;
    private String ownerName = "";
    /**
     * nextEntryId and clock only grow. load raises them above every stored id and addedAt, so new
     * entries never reuse an id or get an older stamp than a loaded card.
     */
    private long nextEntryId = 1L;
    private long clock = 1L;
    private final Map<Long, Entry> entries = new LinkedHashMap<>();
    /**
     * Keyed by tag content, so equal tags map to one entry and insert merges into it instead of
     * adding a duplicate.
     */
    private final Map<CompoundTag, Entry> entriesByCard = new HashMap<>();
    /**
     * Running sums over all entries, kept in step by every mutation instead of being recomputed.
     */
    private int totalCards;
    private int markedCards;
    private final List<ChangeListener> listeners = new ArrayList<>();
    @Nullable
    private Entry oldestMarked;
    private boolean oldestMarkedKnown;
    /** Set once a retired card is added; cleared by {@link #takeRetiredCardCoins}. */
    private boolean holdsRetiredCards;

    public static String dataName(UUID binderId) {
        return DATA_PREFIX + binderId;
    }

    public static CardBinderStore getOrCreate(MinecraftServer server, UUID binderId) {
        return getOrLoad(server, CardBinderStore::load, CardBinderStore::new, dataName(binderId));
    }

    @Nullable
    public static CardBinderStore getExisting(MinecraftServer server, UUID binderId) {
        return getExistingOrBackup(server, CardBinderStore::load, dataName(binderId));
    }

    public static boolean isSavedToDisk(MinecraftServer server, UUID binderId) {
        // Checks for the file in the world's data folder directly, without loading it.
        return Files.exists(server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(dataName(binderId) + ".dat"));
    }

    @Nullable
    public UUID getOwnerId() {
        return this.ownerId;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public void setOwner(UUID ownerId, String ownerName) {
        // Returns early when nothing differs, so an unchanged owner does not call m_77762_.
        if (ownerId.equals(this.ownerId) && ownerName.equals(this.ownerName)) return;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.m_77762_();
    }

    public boolean isOwner(UUID playerId) {
        return playerId.equals(this.ownerId);
    }

    public Collection<Entry> getEntries() {
        // Read-only view over the live map, so it reflects later changes and iterates in insertion
        // order.
        return Collections.unmodifiableCollection(this.entries.values());
    }

    @Nullable
    public Entry getEntry(long entryId) {
        return this.entries.get(entryId);
    }

    public int getTotalCards() {
        return this.totalCards;
    }

    public int getMarkedCards() {
        return this.markedCards;
    }

    public void addListener(ChangeListener listener) {
        // A listener already present is not added again, so it is notified once per change.
        if (!this.listeners.contains(listener)) this.listeners.add(listener);
    }

    public void removeListener(ChangeListener listener) {
        this.listeners.remove(listener);
    }

    // ---- mutations ----

    /** Merges a card into the binder, creating the entry if the card is new. */
    public Entry insert(CompoundTag cardTag, int count, boolean fresh) {
        // A known tag only raises its count, and fresh also restamps addedAt so the entry counts
        // as newest. A new tag takes the current clock, e.g. clock 5 gives addedAt 5 and leaves
        // clock at 6.
        Entry existing = this.entriesByCard.get(cardTag);
        if (existing == null) return this.addEntry(cardTag, count, this.clock++);
        existing.count += count;
        if (fresh) existing.addedAt = this.clock++;
        return this.counted(existing, count);
    }

    /** Merges a card using the given age for a new entry — no clock stamping. */
    public Entry insertAged(CompoundTag cardTag, int count, long addedAt) {
        // Unlike insert, an existing entry keeps its addedAt; only a new entry takes the given
        // age, and the clock is not advanced.
        Entry existing = this.entriesByCard.get(cardTag);
        if (existing == null) return this.addEntry(cardTag, count, addedAt);
        existing.count += count;
        return this.counted(existing, count);
    }

    private Entry addEntry(CompoundTag cardTag, int count, long addedAt) {
        // New entries start unmarked, and the entry and both map keys use the m_6426_ result
        // rather than the caller's tag.
        Entry entry = new Entry(this.nextEntryId++, cardTag.m_6426_(), count, 0, addedAt);
        this.entries.put(entry.id, entry);
        this.entriesByCard.put(entry.cardTag, entry);
        this.noteIfRetired(entry);
        return this.counted(entry, count);
    }

    private void noteIfRetired(Entry entry) {
        // Once the flag is set, the lookup is skipped for every later entry.
        if (!this.holdsRetiredCards && RetiredGreedCards.coinsForCardTag(entry.cardTag).isPresent()) {
            this.holdsRetiredCards = true;
        }
    }

    /**
     * Removes every retired card (see {@link RetiredGreedCards}) and returns their
     * coin value. Does nothing unless a retired card has been noted.
     */
    public int takeRetiredCardCoins() {
        if (!this.holdsRetiredCards) return 0;
        // The flag is cleared first; the loop then removes every entry that has a coin value, so
        // none are left to note again.
        this.holdsRetiredCards = false;
        int coins = 0;
        // Iterates over a copy because remove deletes entries from the map being walked.
        for (Entry entry : List.copyOf(this.entries.values())) {
            OptionalInt coinsEach = RetiredGreedCards.coinsForCardTag(entry.cardTag);
            if (coinsEach.isEmpty()) continue;
            // Coins scale with copies, e.g. 3 coins each times a count of 4 adds 12.
            coins += coinsEach.getAsInt() * entry.count;
            this.remove(entry, entry.count);
        }
        return coins;
    }

    private Entry counted(Entry entry, int count) {
        this.totalCards += count;
        this.changed(entry.id);
        return entry;
    }

    public void remove(Entry entry, int count) {
        // Removal is capped at the count held, and a non-positive count does nothing. Marks shrink
        // to fit, e.g. count 3, marked 3, remove 2 leaves count 1, marked 1 and lowers both totals
        // by 2.
        int removed = Math.min(count, entry.count);
        if (removed <= 0) return;
        entry.count -= removed;
        int markedBefore = entry.marked;
        entry.marked = Math.min(entry.marked, entry.count);
        this.markedCards -= markedBefore - entry.marked;
        this.totalCards -= removed;
        // An emptied entry leaves both maps, but listeners still receive its id.
        if (entry.count <= 0) {
            this.entries.remove(entry.id);
            this.entriesByCard.remove(entry.cardTag);
        }
        this.changed(entry.id);
    }

    public void setMarked(Entry entry, int marked) {
        // Clamped to 0..count, e.g. count 4 and a request of 7 marks 4; an unchanged value sends
        // no notification.
        marked = Math.max(0, Math.min(entry.count, marked));
        if (marked == entry.marked) return;
        this.markedCards += marked - entry.marked;
        entry.marked = marked;
        this.changed(entry.id);
    }

    public void clearMarks() {
        for (Entry entry : this.entries.values()) {
            // Goes through setMarked so the totals and listeners see each entry that is cleared.
            if (entry.marked > 0) this.setMarked(entry, 0);
        }
    }

    public java.util.List<Entry> getMarkedEntries() {
        // Returned in insertion order, not age order.
        return this.entries.values().stream().filter(e -> e.marked > 0).toList();
    }

    /** Marked entry added longest ago, or null with no marks left. */
    @Nullable
    public Entry getOldestMarked() {
        // Recomputed by a linear scan only after a change. On tied addedAt values, the entry met
        // first in insertion order wins.
        if (!this.oldestMarkedKnown) {
            this.oldestMarked = null;
            for (Entry entry : this.entries.values()) {
                if (entry.marked > 0
                    && (this.oldestMarked == null || entry.addedAt < this.oldestMarked.addedAt)) {
                    this.oldestMarked = entry;
                }
            }
            this.oldestMarkedKnown = true;
        }
        return this.oldestMarked;
    }

    /** The {@code count} newest cards by acquisition order, newest first. */
    public java.util.List<CompoundTag> getNewestCards(int count) {
        // Min-heap on addedAt, capped at count; each overflow drops the oldest entry held so far.
        // With stamps 1, 4, 2, 9 and count 2, it keeps 4 and 9 and returns their tags as 9, 4. A
        // count of 0 yields an empty list.
        PriorityQueue<Entry> top = new PriorityQueue<>(Comparator.comparingLong((Entry e) -> e.addedAt));
        for (Entry entry : this.entries.values()) {
            top.add(entry);
            if (top.size() > count) top.poll();
        }
        java.util.List<Entry> sorted = new java.util.ArrayList<>(top);
        sorted.sort(Comparator.comparingLong((Entry e) -> e.addedAt).reversed());
        return sorted.stream().map(e -> e.cardTag).toList();
    }

    private void changed(long entryId) {
        // Every mutation passes through here, so the oldest-marked cache is always dropped after a
        // change.
        this.oldestMarkedKnown = false;
        this.m_77762_();
        // Listeners are called over a copy, so a listener may add or remove listeners while it is
        // being notified.
        for (ChangeListener listener : List.copyOf(this.listeners)) {
            listener.onEntryChanged(entryId);
        }
    }

    @Override
    protected void onSaveFailed() {
        VaultMod.LOGGER.error("card binder failed to save, tryin again next save");
    }

    @Override
    protected void onLoadedFromBackup() {
        VaultMod.LOGGER.warn("card binder loaded from backup");
    }

    // ---- persistence ----

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        nbt.m_128405_("version", DATA_VERSION);
        // The owner is written only when set, and load reads it back only when the key exists.
        if (this.ownerId != null) nbt.m_128362_("owner", this.ownerId);
        nbt.m_128359_("ownerName", this.ownerName);
        nbt.m_128356_("nextEntryId", this.nextEntryId);
        nbt.m_128356_("clock", this.clock);
        ListTag list = new ListTag();
        for (Entry entry : this.entries.values()) list.add(entry.write());
        nbt.m_128365_("entries", list);
        return nbt;
    }

    private static CardBinderStore load(CompoundTag nbt) {
        CardBinderStore store = new CardBinderStore();
        if (nbt.m_128403_("owner")) store.ownerId = nbt.m_128342_("owner");
        store.ownerName = nbt.m_128461_("ownerName");
        // The floor of 1 keeps ids and stamps positive even when the keys are absent.
        store.nextEntryId = Math.max(1L, nbt.m_128454_("nextEntryId"));
        store.clock = Math.max(1L, nbt.m_128454_("clock"));
        // Older saves pass every card tag through CardItem.reworkStoredCardTag before it is
        // indexed.
        boolean reworkCards = nbt.m_128451_("version") < DECK_REWORK_VERSION;
        ListTag list = nbt.m_128437_("entries", 10);
        for (int i = 0; i < list.size(); i++) {
            Entry entry = Entry.read(list.m_128728_(i));
            if (reworkCards) entry = entry.withCardTag(CardItem.reworkStoredCardTag(entry.cardTag));
            // Rework can make two saved tags equal. The later one is folded into the first, adding
            // its count and marks, and its own id is dropped.
            Entry clash = store.entriesByCard.get(entry.cardTag);
            if (clash != null) {
                clash.count += entry.count;
                clash.marked += entry.marked;
            } else {
                store.entries.put(entry.id, entry);
                store.entriesByCard.put(entry.cardTag, entry);
                // holdsRetiredCards is not saved, so it is rebuilt here from the loaded cards.
                store.noteIfRetired(entry);
            }
            // Merged entries are counted too, so the totals match the sum of the surviving
            // entries.
            store.totalCards += entry.count;
            store.markedCards += entry.marked;
            store.nextEntryId = Math.max(store.nextEntryId, entry.id + 1L);
            // Moves the clock past every stored stamp, so the next insert is newer than any loaded
            // card.
            store.clock = Math.max(store.clock, entry.addedAt + 1L);
        }
        return store;
    }
}

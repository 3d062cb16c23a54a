/*
 * Mirrors, for an open binder menu, the entries a binder holds: snapshot parts rebuild it and
 * deltas then patch it, with rows keyed by a long entry id in arrival order. EntryData and Event
 * are the wire records, and each writes and reads its fields in one fixed order. upsert turns
 * EntryData into Entry rows, and recount refreshes the card totals and bumps version after every
 * applied message. Events from deltas wait in a queue until the screen polls them one at a time,
 * and each Entry caches its built stack, look and screen data until its card tag changes.
 */
package selnenor.vault.core.card.binder;

import selnenor.vault.core.card.CardLook;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * What an open binder menu is looking at: a mirror of the binder's entries,
 * kept current by snapshot parts and deltas, plus a queue of events.
 *
 * <p>Entries carry the raw card tag; the view builds a card stack once per
 * entry, only when it is asked for.
 */
public final class CardBinderView {

    /**
     * Reasons an action was refused, carried by REFUSED events; every other event kind sends NONE.
     */
    public enum Refusal {
        NONE, FULL, NOT_OWNER, NO_ROOM, DOES_NOT_FIT, DECK_LOCKED
    }

    /**
     * One stack as the screen hears it.
     *
     * @param cardTag a full card tag, or null when only the entry's counts are
     *                sent for an entry the mirror already has.
     */
    public record EntryData(long id, int count, int marked, long addedAt, @Nullable CompoundTag cardTag) {
        /**
         * A boolean flag goes before the optional tag so read knows whether a tag follows; this is
         * how a null cardTag crosses the wire.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeLong(id);
            buf.m_130130_(count);
            buf.m_130130_(marked);
            buf.m_130103_(addedAt);
            buf.writeBoolean(cardTag != null);
            if (cardTag != null) {
                buf.m_130079_(cardTag);
            }
        }

        /**
         * Reads the fields in exactly the order write writes them, so any change to one side must
         * be made on the other as well.
         */
        public static EntryData read(FriendlyByteBuf buf) {
            long id = buf.readLong();
            int count = buf.m_130242_();
            int marked = buf.m_130242_();
            long addedAt = buf.m_130258_();

            CompoundTag tag = buf.readBoolean() ? buf.m_130260_() : null;

            return new EntryData(id, count, marked, addedAt, tag);
        }
    }

    public enum EventKind {
        REFUSED, REVEALED, JUICED_MARKED, JUICED_ONE, DECK_MOVED
    }

    /**
     * One line of what happened. Fields are overloaded per kind (documented at
     * the helpers below) to keep the wire small.
     */
    public record Event(EventKind kind, Refusal refusal, long entryId, int amount, int secondAmount) {
        public void write(FriendlyByteBuf buf) {
            // Both enums are written as constants and read back with their matching class, so
            // write and read must keep the same field order.
            buf.m_130068_(kind);
            buf.m_130068_(refusal);
            buf.writeLong(entryId);
            buf.m_130130_(amount);
            buf.m_130130_(secondAmount);
        }

        public static Event read(FriendlyByteBuf buf) {
            return new Event(
                    buf.m_130066_(EventKind.class),
                    buf.m_130066_(Refusal.class),
                    buf.readLong(),
                    buf.m_130242_(),
                    buf.m_130242_()
            );
        }

        /**
         * A refusal names no entry, so entryId is -1 and both amounts are 0.
         */
        public static Event refused(Refusal reason) {
            return new Event(EventKind.REFUSED, reason, -1, 0, 0);
        }

        public static Event revealed(long entryId) {
            return new Event(EventKind.REVEALED, Refusal.NONE, entryId, 0, 0);
        }

        /** {@code amount} = cards juiced across all marked entries. */
        public static Event juicedMarked(int amount) {
            return new Event(EventKind.JUICED_MARKED, Refusal.NONE, -1, amount, 0);
        }

        /** {@code amount} = cards juiced. */
        public static Event juicedOne(long entryId, int amount) {
            return new Event(EventKind.JUICED_ONE, Refusal.NONE, entryId, amount, 0);
        }

        /** {@code amount} = cards moved, {@code secondAmount} = cards sent to the binder. */
        public static Event deckMoved(int movedCards, int cardsToBinder) {
            return new Event(EventKind.DECK_MOVED, Refusal.NONE, -1, movedCards, cardsToBinder);
        }
    }

    /**
     * One mirrored row: a card tag the screen builds the card from once and
     * keeps, with its count, marks and arrival time.
     */
    public static final class Entry {
        /**
         * id is the key in the view's map and never changes; upsert overwrites the other fields.
         */
        private final long id;
        private CompoundTag cardTag;
        private int count;
        private int marked;
        private long addedAt;

        /**
         * stack, look and screenData are caches derived from cardTag; upsert clears all three when
         * a different tag arrives under the same id.
         */
        @Nullable
        private ItemStack stack;
        @Nullable
        private CardLook look;
        @Nullable
        private Object screenData;

        private Entry(long id, CompoundTag cardTag) {
            this.id = id;
            this.cardTag = cardTag;
        }

        public long getId() {
            return this.id;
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

        /** The card as an item, built once from a copy of the card tag and kept until the tag changes. */
        public ItemStack getStack() {
            if (this.stack == null) {
                ItemStack card = new ItemStack(ModItems.CARD);
                card.m_41751_(this.cardTag.m_6426_());
                this.stack = card;
            }
            return this.stack;
        }

        /**
         * The look is built from getStack, so the first call also builds and caches the stack.
         */
        public CardLook getLook() {
            if (this.look == null) {
                this.look = CardItem.getCardLook(this.getStack());
            }
            return this.look;
        }

        @Nullable
        public Object getScreenData() {
            return this.screenData;
        }

        /**
         * A free slot where the screen can hang its own per-entry data. It is dropped together
         * with the stack when the card changes, so a screen must be ready to rebuild it.
         */
        public void setScreenData(@Nullable Object data) {
            this.screenData = data;
        }
    }

    /**
     * LinkedHashMap keeps entries in the order they were first put in. An updated entry keeps its
     * place, while one that is removed and then added again moves to the end.
     */
    private final Map<Long, Entry> entries = new LinkedHashMap<>();
    /**
     * Events queue in arrival order; pollEvent takes them from the head and returns null once the
     * queue is empty.
     */
    private final Deque<Event> events = new ArrayDeque<>();
    /**
     * Bumped by every snapshot part and every delta, so a screen can compare it with the value it
     * last drew to notice any change.
     */
    private int version;
    /**
     * totalCards and markedCards are sums over the entries, refreshed only by recount.
     */
    private int totalCards;
    private int markedCards;
    private String ownerName = "";
    private boolean viewerIsOwner;
    private int cardLimit;
    @Nullable
    private String migrationError;
    private boolean complete;

    /**
     * A live, read-only view over the map's values: it shows later updates, and changing the map
     * while it is being iterated fails fast.
     */
    public Collection<Entry> getEntries() {
        return Collections.unmodifiableCollection(this.entries.values());
    }

    @Nullable
    public Entry getEntry(long id) {
        return this.entries.get(id);
    }

    public int getVersion() {
        return this.version;
    }

    public int getTotalCards() {
        return this.totalCards;
    }

    public int getMarkedCards() {
        return this.markedCards;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public boolean isViewerOwner() {
        return this.viewerIsOwner;
    }

    public int getCardLimit() {
        return this.cardLimit;
    }

    @Nullable
    public String getMigrationError() {
        return this.migrationError;
    }

    /** True once the last part of a snapshot has arrived. */
    public boolean isComplete() {
        return this.complete;
    }

    @Nullable
    public Event pollEvent() {
        return this.events.poll();
    }

    /** Applies one snapshot part, replacing the mirror only at the first one. */
    public void applySnapshotPart(boolean first, boolean last, String ownerName, boolean viewerIsOwner,
            int cardLimit, @Nullable String migrationError, Collection<EntryData> part) {
        // Only the first part clears the mirror and carries the header values; later parts only
        // add rows. A snapshot sent in three parts therefore fills in row by row, with complete
        // staying false until the third part.
        if (first) {
            this.entries.clear();
            this.ownerName = ownerName;
            this.viewerIsOwner = viewerIsOwner;
            this.cardLimit = cardLimit;
            this.migrationError = migrationError;
        }

        // Rows are upserted, so a row repeated across parts ends up with its latest counts.
        part.forEach(this::upsert);
        this.complete = last;
        this.recount();
    }

    /**
     * Changes are applied before removals, so an id listed in both ends up removed. Delta events
     * are queued even while complete is still false.
     */
    public void applyDelta(Collection<EntryData> changed, Collection<Long> removed, Collection<Event> events) {
        changed.forEach(this::upsert);
        removed.forEach(this.entries::remove);
        this.events.addAll(events);
        this.recount();
    }

    private void upsert(EntryData data) {
        Entry entry = this.entries.get(data.id());

        if (entry == null) {
            if (data.cardTag() == null) {
                // An entry the mirror does not know, sent without its card: skip it.
                return;
            }
            entry = new Entry(data.id(), data.cardTag());
            this.entries.put(data.id(), entry);
        } else if (data.cardTag() != null && !data.cardTag().equals(entry.cardTag)) {
            // A changed card behind the same id: rebuild the card on next use.
            entry.cardTag = data.cardTag();
            entry.stack = null;
            entry.look = null;
            entry.screenData = null;
        }

        // Counts and arrival time are taken from every message, with or without a card tag; a
        // message without a tag for a known id updates only these numbers.
        entry.count = data.count();
        entry.marked = data.marked();
        entry.addedAt = data.addedAt();
    }

    /**
     * Recomputes the sums from scratch rather than adjusting them per delta, so they stay right
     * whatever order changes and removals came in. For example, entries with counts 3 and 2 and
     * marks 1 and 0 give a total of 5 and 1 marked.
     */
    private void recount() {
        int total = 0;
        int marked = 0;

        for (Entry entry : this.entries.values()) {
            total += entry.count;
            marked += entry.marked;
        }

        this.totalCards = total;
        this.markedCards = marked;
        // Incremented on every call, even when nothing changed.
        this.version++;
    }
}

/*
 * Holds a local copy of a stash's state. The copy is filled by a full snapshot and then patched by
 * deltas, and it can be lowered early by a predicted take. Every mutation bumps a revision number,
 * so a caller can tell that something changed by comparing it with the last value it saw. One-shot
 * events arrive with deltas and are queued until pollEvent drains them. Counts keep only positive
 * entries, so an absent key reads as zero.
 */
package selnenor.vault.stash;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

public final class VaultStashView {
    /**
     * NONE marks a successful Event, such as a deposit or an applied look. The other values name
     * why an action was refused.
     */
    public enum Refusal {
        NONE, INVENTORY_FULL, NOT_A_MATERIAL, NOTHING_TO_DEPOSIT,
        LOOK_LOCKED, NOT_CRATE_OWNER, EMPTY, NEEDS_WITHDRAW, SHARE_LIST_FULL, NOT_SHARED_ANYMORE
    }

    /** A one-shot ui effect: a failure to explain, or a deposit to count, or an applied look. */
    public record Event(Refusal refusal, long depositedItems, int depositedStacks, String appliedLook) {
        /**
         * A refusal carries zero counts and an empty look id, so only the refusal field means
         * anything.
         */
        public static Event refused(Refusal refusal) {
            return new Event(refusal, 0, 0, "");
        }

        public static Event deposited(long items, int stacks) {
            return new Event(Refusal.NONE, items, stacks, "");
        }

        public static Event lookApplied(String lookId) {
            return new Event(Refusal.NONE, 0, 0, lookId);
        }

        public void write(FriendlyByteBuf buffer) {
            buffer.m_130068_(this.refusal);
            buffer.m_130103_(this.depositedItems);
            buffer.m_130130_(this.depositedStacks);
            buffer.m_130070_(this.appliedLook);
        }

        /**
         * The fields are read in the same order that write puts them: refusal, item count, stack
         * count, look id. Changing one side means changing the other.
         */
        public static Event read(FriendlyByteBuf buffer) {
            return new Event(buffer.m_130066_(Refusal.class), buffer.m_130258_(), buffer.m_130242_(), buffer.m_130277_());
        }
    }

    /**
     * applyDelta edits counts in place, so this map must be mutable. readCounts supplies a
     * HashMap.
     */
    public record Teammate(UUID id, String name, Map<String, Long> counts) {
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130077_(this.id);
            buffer.m_130070_(this.name);
            writeCounts(buffer, this.counts);
        }

        public static Teammate read(FriendlyByteBuf buffer) {
            return new Teammate(buffer.m_130259_(), buffer.m_130277_(), readCounts(buffer));
        }
    }

    public record CrateLooks(boolean viewerOwnsCrate, String ownerName, String modelLook,
                             String particleLook, List<StashLooks.LookView> looks) {
        /**
         * Stands in until a snapshot or delta brings real crate looks, so getCrateLooks never
         * returns null.
         */
        public static final CrateLooks NONE = new CrateLooks(false, "", "", "", List.of());

        public void write(FriendlyByteBuf buffer) {
            buffer.writeBoolean(this.viewerOwnsCrate);
            buffer.m_130070_(this.ownerName);
            buffer.m_130070_(this.modelLook);
            buffer.m_130070_(this.particleLook);
            buffer.m_178352_(this.looks, (buf, look) -> look.write(buf));
        }

        public static CrateLooks read(FriendlyByteBuf buffer) {
            return new CrateLooks(buffer.readBoolean(), buffer.m_130277_(), buffer.m_130277_(),
                    buffer.m_130277_(), buffer.m_178366_(StashLooks.LookView::read));
        }
    }

    /** Who the viewer's crate is shared with; {@code NONE} is a real value, not an absence. */
    public record Sharing(StashCrateAccess viewerAccess, boolean showingCrateOwner, String crateOwnerName,
                          boolean logShown, List<StashCrateGuests.Guest> guests) {
        public static final Sharing NONE = new Sharing(StashCrateAccess.NONE, false, "", false, List.of());

        /** Taking is allowed unless the crate owner's stash is shown and the viewer lacks withdraw access. */
        public boolean canTake() {
            return !this.showingCrateOwner || this.viewerAccess.canWithdraw();
        }

        public void write(FriendlyByteBuf buffer) {
            buffer.m_130068_(this.viewerAccess);
            buffer.writeBoolean(this.showingCrateOwner);
            buffer.m_130070_(this.crateOwnerName);
            buffer.writeBoolean(this.logShown);
            buffer.m_178352_(this.guests, (buf, guest) -> guest.write(buf));
        }

        public static Sharing read(FriendlyByteBuf buffer) {
            return new Sharing(buffer.m_130066_(StashCrateAccess.class), buffer.readBoolean(),
                    buffer.m_130277_(), buffer.readBoolean(), buffer.m_178366_(StashCrateGuests.Guest::read));
        }
    }

    /**
     * Keyed by base key. Only positive counts are stored, because putCount removes an entry whose
     * count is zero or below.
     */
    private final Map<String, Long> counts = new HashMap<>();
    private final Set<String> locks = new HashSet<>();
    /**
     * Insertion order is kept, so getTeammates lists teammates in snapshot order.
     */
    private final Map<UUID, Teammate> teammates = new LinkedHashMap<>();
    /**
     * Filled only by applyDelta and drained oldest first by pollEvent. A snapshot does not clear
     * it.
     */
    private final Deque<Event> events = new ArrayDeque<>();
    private boolean sharesStash;
    private CrateLooks crateLooks = CrateLooks.NONE;
    private Sharing sharing = Sharing.NONE;
    /**
     * Null until a delta carries a log, and reset to null by every snapshot.
     */
    @Nullable private List<StashLogLine> log;
    /**
     * Set only by applySnapshot; deltas alone never mark the view as loaded.
     */
    private boolean loaded;
    private int revision;

    public static void writeCounts(FriendlyByteBuf buffer, Map<String, Long> counts) {
        buffer.m_178355_(counts, FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130103_);
    }

    /**
     * Builds a HashMap, so the result can be edited in place, as Teammate counts are.
     */
    public static Map<String, Long> readCounts(FriendlyByteBuf buffer) {
        return buffer.m_178374_(HashMap::new, FriendlyByteBuf::m_130277_, FriendlyByteBuf::m_130258_);
    }

    /** Replaces everything with a full snapshot and clears the log. */
    public void applySnapshot(Map<String, Long> counts, Collection<String> locks, List<Teammate> teammates,
                              boolean sharesStash, CrateLooks crateLooks, Sharing sharing) {
        this.counts.clear();
        // Goes through putCount, so snapshot entries with a count of zero or below are dropped
        // rather than stored.
        counts.forEach(this::putCount);
        this.locks.clear();
        this.locks.addAll(locks);
        this.teammates.clear();
        // If an id appears twice, the later teammate replaces the earlier one but keeps the
        // earlier position in the order.
        teammates.forEach(teammate -> this.teammates.put(teammate.id(), teammate));
        this.sharesStash = sharesStash;
        this.crateLooks = crateLooks;
        this.sharing = sharing;
        // Clearing the log keeps an old log from surviving a full resync; a fresh log only comes
        // from a later delta.
        this.log = null;
        this.loaded = true;
        this.revision++;
    }

    /** Only what changed; a null {@code locks}/{@code log}/{@code crateLooks}/{@code sharing} is unchanged. */
    public void applyDelta(Map<String, Long> counts, @Nullable Collection<String> locks,
                           Map<UUID, Map<String, Long>> teammateCounts, @Nullable List<StashLogLine> log,
                           @Nullable CrateLooks crateLooks, @Nullable Sharing sharing, List<Event> events) {
        // Delta counts are absolute values, not increments. For example, {"x": 12} sets x to 12,
        // and {"x": 0} removes x.
        counts.forEach(this::putCount);
        // A non-null collection replaces all locks, so an empty one unlocks everything, while null
        // leaves the locks as they are.
        if (locks != null) {
            this.locks.clear();
            this.locks.addAll(locks);
        }
        teammateCounts.forEach((id, changes) -> {
            Teammate teammate = this.teammates.get(id);
            if (teammate == null) {
                // Teammates only come from snapshots, so a delta cannot add a teammate.
                return; // unknown teammate, ignored
            }
            changes.forEach((baseKey, count) -> {
                if (count > 0) {
                    teammate.counts().put(baseKey, count);
                } else {
                    teammate.counts().remove(baseKey);
                }
            });
        });
        if (log != null) {
            // The copy keeps later changes to the caller's list out of the view, and List.copyOf
            // rejects null elements.
            this.log = List.copyOf(log);
        }
        if (crateLooks != null) {
            this.crateLooks = crateLooks;
        }
        if (sharing != null) {
            this.sharing = sharing;
        }
        this.events.addAll(events);
        this.revision++;
    }

    private void putCount(String baseKey, long count) {
        if (count > 0) {
            this.counts.put(baseKey, count);
        } else {
            this.counts.remove(baseKey);
        }
    }

    /** Lowers the local count for a take ahead of the next update. */
    public void predictTaken(StashForm form, int units) {
        // Example: with a count of 100, a factor of 9 and 5 units, the count becomes 100 - 45 =
        // 55. With 20 units the result would be 100 - 180, so it is clamped to 0 and putCount
        // removes the key. The cast keeps the product in long arithmetic.
        this.putCount(form.baseKey(), Math.max(0, this.count(form.baseKey()) - (long) units * form.factor()));
        this.revision++;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public int getRevision() {
        return this.revision;
    }

    public long count(String baseKey) {
        return this.counts.getOrDefault(baseKey, 0L);
    }

    public long available(StashForm form) {
        // The form works out how much is available from the raw base count, so the form decides
        // any rounding.
        return form.availableFrom(this.count(form.baseKey()));
    }

    public boolean isLocked(String baseKey) {
        return this.locks.contains(baseKey);
    }

    public Collection<Teammate> getTeammates() {
        return this.teammates.values();
    }

    public boolean teamSharesStash() {
        return this.sharesStash;
    }

    public CrateLooks getCrateLooks() {
        return this.crateLooks;
    }

    public Sharing getSharing() {
        return this.sharing;
    }

    @Nullable public List<StashLogLine> getLog() {
        return this.log;
    }

    @Nullable
    public Event pollEvent() {
        // Returns null when no events are queued.
        return this.events.poll();
    }
}

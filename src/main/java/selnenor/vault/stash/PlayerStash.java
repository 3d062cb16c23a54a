/*
 * Keeps one player's stash state behind this object's monitor and reports changes to a ChangeSink.
 * Every mutator changes state inside a synchronized block, then calls the sink only after the lock
 * is released, so the callback never runs while the monitor is held. Several mutators skip the
 * callback when nothing changed. Readers hand out copies rather than the live collections. toNbt
 * and readNbt carry the whole state to and from one CompoundTag.
 */
package selnenor.vault.stash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * One player's stash: how much of each base material they hold, which materials are locked, a log of spending and
 * the looks they have picked or forged.
 *
 * <p>Counts are kept per {@link StashForm#baseKey()}, not per form.
 *
 * <p>All state is guarded by this object's lock, and every change is reported through {@link ChangeSink#stashChanged}.
 */
public final class PlayerStash {

    /** What changed. */
    public enum Change {
        /**
         * COUNT and LOG are reported with the affected base key; LOCK and LOOKS are always
         * reported with a null key.
         */
        COUNT, LOCK, LOG, LOOKS
    }

    /**
     * Runs on whichever thread made the change, after the stash's lock has been released.
     */
    public interface ChangeSink {
        /** {@code baseKey} is set where the change concerns a single material. */
        void stashChanged(PlayerStash stash, Change change, @Nullable String baseKey);
    }

    private final UUID ownerId;
    private final ChangeSink sink;
    /**
     * A key is present only while it holds units: add never stores a non-positive value, takeUnits
     * removes a key that reaches zero, and readNbt skips non-positive counts.
     */
    private final Map<String, Long> counts = new HashMap<>();
    private final Set<String> locks = new HashSet<>();
    /**
     * Index 0 is the newest line; recordSpending inserts at the front and trims from the end.
     */
    private final List<StashLogLine> log = new ArrayList<>();

    private final Set<String> forgedLooks = new HashSet<>();
    /**
     * An empty string means no look has been picked; isEmpty relies on this.
     */
    private String lastModelLook = "";
    private String lastParticleLook = "";
    private String ownerName = "";

    public PlayerStash(UUID ownerId, ChangeSink sink) {
        this.ownerId = ownerId;
        this.sink = sink;
    }

    public UUID getOwnerId() {
        return this.ownerId;
    }

    public synchronized String getOwnerName() {
        return this.ownerName;
    }

    /**
     * A name change is reported as LOOKS; passing the same name again sends no notification.
     */
    public void rememberOwnerName(String name) {
        boolean changed;

        synchronized (this) {
            changed = !name.equals(this.ownerName);
            this.ownerName = name;
        }

        if (changed) {
            this.sink.stashChanged(this, Change.LOOKS, null);
        }
    }

    // --- Counts ---------------------------------------------------------

    public synchronized long count(String baseKey) {
        return this.counts.getOrDefault(baseKey, 0L);
    }

    public synchronized Map<String, Long> countsCopy() {
        return new HashMap<>(this.counts);
    }

    /**
     * Non-positive amounts are ignored without a notification, but a positive add always notifies,
     * even when saturation leaves the count unchanged.
     */
    public void add(String baseKey, long units) {
        if (units <= 0) {
            return;
        }

        synchronized (this) {
            long before = this.counts.getOrDefault(baseKey, 0L);

            // Saturating add, so a huge count cannot overflow.
            long after = before > Long.MAX_VALUE - units ? Long.MAX_VALUE : before + units;
            // For example, before = Long.MAX_VALUE - 5 and units = 10 gives after = Long.MAX_VALUE
            // rather than a negative wrap.
            this.counts.put(baseKey, after);
        }

        this.sink.stashChanged(this, Change.COUNT, baseKey);
    }

    /**
     * Takes up to {@code units} whole units of {@code factor} base items each, returning how many units were taken.
     */
    public long takeUnits(String baseKey, int factor, long units) {
        // Returns before locking, so no notification is sent.
        if (units <= 0 || factor <= 0) {
            return 0;
        }

        long taken;

        synchronized (this) {
            long held = this.counts.getOrDefault(baseKey, 0L);
            // For example, held = 20, factor = 9 and units = 5 give available = 2 and taken = 2.
            // That leaves 20 - 18 = 2 base items.
            long available = held / factor;
            taken = Math.min(units, available);

            // Nothing is taken and nothing is reported when fewer than factor base items are held.
            if (taken <= 0) {
                return 0;
            }

            long left = held - taken * factor;
            if (left > 0) {
                this.counts.put(baseKey, left);
            } else {
                // Dropping the key keeps the rule that stored counts are positive.
                this.counts.remove(baseKey);
            }
        }

        this.sink.stashChanged(this, Change.COUNT, baseKey);
        return taken;
    }

    // --- Locks ----------------------------------------------------------

    public synchronized boolean isLocked(String baseKey) {
        return this.locks.contains(baseKey);
    }

    public synchronized Set<String> locksCopy() {
        return new HashSet<>(this.locks);
    }

    public void setLocked(Collection<String> baseKeys, boolean locked) {
        boolean changed = false;

        synchronized (this) {
            for (String baseKey : baseKeys) {
                // Collects whether any key actually flipped, so a whole batch yields at most one
                // LOCK notification. An empty collection or already-matching keys yield none.
                changed |= locked ? this.locks.add(baseKey) : this.locks.remove(baseKey);
            }
        }

        if (changed) {
            this.sink.stashChanged(this, Change.LOCK, null);
        }
    }

    // --- Log ------------------------------------------------------------

    /**
     * Merges into a matching recent line, which then moves to the front, or adds a new line at the front; the log is
     * kept to {@code cap} lines.
     */
    public void recordSpending(UUID spenderId, String spenderName, String baseKey, long units, String forge, long now, int cap, long mergeWindowMillis) {
        if (units <= 0) {
            return;
        }

        synchronized (this) {
            StashLogLine merged = null;

            // Scans newest first and stops at the first mergeable line. That line is removed here
            // and reinserted at the front with the added units.
            for (int i = 0; i < this.log.size(); ++i) {
                StashLogLine candidate = this.log.get(i);

                if (candidate.mergesWith(spenderId, baseKey, forge, now, mergeWindowMillis)) {
                    merged = candidate.plus(units, now);
                    this.log.remove(i);

                    break;
                }
            }

            this.log.add(0, merged != null
                ? merged
                : new StashLogLine(spenderId, spenderName, baseKey, units, forge, now));

            // Drops the oldest lines; a cap of zero leaves the log empty.
            while (this.log.size() > cap) {
                this.log.remove(this.log.size() - 1);
            }
        }

        // Sent for both merged and new lines.
        this.sink.stashChanged(this, Change.LOG, baseKey);
    }

    /** Newest first. */
    public synchronized boolean hasLog() {
        return !this.log.isEmpty();
    }

    /**
     * An unmodifiable snapshot; later spending does not change it.
     */
    public synchronized List<StashLogLine> logCopy() {
        return List.copyOf(this.log);
    }

    // --- Looks ----------------------------------------------------------

    public synchronized String getLastModelLook() {
        return this.lastModelLook;
    }

    public synchronized String getLastParticleLook() {
        return this.lastParticleLook;
    }

    /**
     * Always notifies, even if both looks are the same as before.
     */
    public void rememberPickedLooks(String modelLook, String particleLook) {
        synchronized (this) {
            this.lastModelLook = modelLook;
            this.lastParticleLook = particleLook;
        }

        this.sink.stashChanged(this, Change.LOOKS, null);
    }

    public synchronized boolean hasForgedLook(String lookKey) {
        return this.forgedLooks.contains(lookKey);
    }

    public synchronized Set<String> forgedLooksCopy() {
        return new HashSet<>(this.forgedLooks);
    }

    /**
     * A look already forged returns false and sends nothing.
     */
    public boolean addForgedLook(String lookKey) {
        boolean added;

        synchronized (this) {
            added = this.forgedLooks.add(lookKey);
        }

        if (added) {
            this.sink.stashChanged(this, Change.LOOKS, null);
        }

        return added;
    }

    // --- Persistence ----------------------------------------------------

    public synchronized boolean isEmpty() {
        // The owner name is not checked, so a stash holding only a name counts as empty.
        return this.counts.isEmpty()
            && this.locks.isEmpty()
            && this.log.isEmpty()
            && this.forgedLooks.isEmpty()
            && this.lastModelLook.isEmpty()
            && this.lastParticleLook.isEmpty();
    }

    public synchronized CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("name", this.ownerName);

        CompoundTag counts = new CompoundTag();
        // Each base key becomes a long entry in the nested counts compound.
        this.counts.forEach(counts::m_128356_);
        nbt.m_128365_("counts", counts);

        nbt.m_128365_("locks", stringList(this.locks));

        ListTag log = new ListTag();
        // Lines are written in list order, so the newest line is saved first and readNbt restores
        // the same order.
        this.log.forEach(line -> log.add(line.toNbt()));
        nbt.m_128365_("log", log);

        nbt.m_128365_("forgedLooks", stringList(this.forgedLooks));
        nbt.m_128359_("lastModelLook", this.lastModelLook);
        nbt.m_128359_("lastParticleLook", this.lastParticleLook);

        return nbt;
    }

    public synchronized void readNbt(CompoundTag nbt) {
        this.ownerName = nbt.m_128461_("name");

        CompoundTag counts = nbt.m_128469_("counts");
        for (String key : counts.m_128431_()) {
            long count = counts.m_128454_(key);

            // Skipping non-positive values keeps the positive-count rule for loaded data.
            if (count > 0) {
                this.counts.put(key, count);
            }
        }

        // 8 is the string tag type, 10 the compound tag type.
        nbt.m_128437_("locks", 8).forEach(tag -> this.locks.add(tag.m_7916_()));
        // Each compound is turned back into a line by StashLogLine.fromNbt, mirroring line.toNbt
        // in toNbt.
        nbt.m_128437_("log", 10).forEach(tag -> this.log.add(StashLogLine.fromNbt((CompoundTag) tag)));
        nbt.m_128437_("forgedLooks", 8).forEach(tag -> this.forgedLooks.add(tag.m_7916_()));

        this.lastModelLook = nbt.m_128461_("lastModelLook");
        this.lastParticleLook = nbt.m_128461_("lastParticleLook");
    }

    /**
     * Wraps each string in a StringTag. Used for both locks and forged looks, which readNbt reads
     * back as string lists.
     */
    private static ListTag stringList(Collection<String> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(StringTag.m_129297_(value)));

        return list;
    }
}

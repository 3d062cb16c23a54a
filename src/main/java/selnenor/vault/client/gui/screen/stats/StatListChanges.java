package selnenor.vault.client.gui.screen.stats;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

/**
 * What changed between one stat-list model build and the next — the bookkeeping behind
 * the stat list's change animation.
 *
 * <p>{@link #between} matches outgoing rows to incoming rows by identity, per group, and
 * classifies the difference:
 *
 * <ul>
 *   <li><b>CHANGE</b> — same identity, new content; rolls if the roller supplies a
 *       rolling, otherwise just flashes.</li>
 *   <li><b>REROLL</b> — a row leaves and a row enters, paired up in order.</li>
 *   <li><b>ADD</b> — a new row, filling a former placeholder where one is left.</li>
 *   <li><b>REMOVE</b> — a row that left with no partner; it stays as a ghost that
 *       collapses away.</li>
 * </ul>
 *
 * <p>Everything here is progress over the model's lifetime, not a frame delta.
 */
public final class StatListChanges {

    public enum Kind { CHANGE, REROLL, ADD, REMOVE }

    /**
     * The tentative value a rolling row passes through, by progress 0..1.
     */
    @FunctionalInterface
    public interface Rolling {
        StatListRow at(float progress);
    }

    /**
     * Decides how a matched old/new row pair rolls. Return {@code null} for a
     * flash-only change.
     */
    @FunctionalInterface
    public interface Roller {
        @Nullable
        Rolling roll(StatListRow oldRow, StatListRow newRow);
    }

    /** One row's change, with its one-time animation cues. */
    public static final class RowChange {

        private final Kind kind;
        @Nullable
        private final StatListRow oldRow;
        @Nullable
        private final Rolling rolling;
        /** Staggered-entrance slot, assigned once across the display rows. */
        private int order = -1;
        private boolean sparked;
        /** Whether the one-time shatter has been claimed. */
        private boolean shattered;

        private RowChange(Kind kind, @Nullable StatListRow oldRow, @Nullable Rolling rolling) {
            this.kind = kind;
            this.oldRow = oldRow;
            this.rolling = rolling;
        }

        public Kind kind() {
            return this.kind;
        }

        /** The row it animates from: the predecessor for CHANGE/REROLL, the placeholder for ADD, the fading row for REMOVE. */
        @Nullable
        public StatListRow oldRow() {
            return this.oldRow;
        }

        @Nullable
        Rolling rolling() {
            return this.rolling;
        }

        /**
         * An unassigned slot (-1) reads as 0, so a change that was never numbered animates with
         * the first row.
         */
        int order() {
            return Math.max(0, this.order);
        }

        /** Claims the one-time spark; true only on the first call. */
        boolean takeSpark() {
            boolean first = !this.sparked;
            this.sparked = true;
            return first;
        }

        /** Claims the one-time shatter; true only on the first call. */
        boolean takeShatter() {
            boolean first = !this.shattered;
            this.shattered = true;
            return first;
        }
    }

    /** A departing row parked at its old slot for the collapse animation. */
    record Ghost(StatListRow row, int index, @Nullable String previousIdentity, RowChange change) {
    }

    /** One line in the animation layout: a real row, or a ghost still collapsing. */
    record DisplayRow(StatListRow row, @Nullable RowChange change, boolean ghost, boolean fresh) {
    }

    private static final class GroupChanges {

        private final Map<String, RowChange> rows = new HashMap<>();
        private final List<Ghost> ghosts = new ArrayList<>();
        /** Placeholders at the end of the new list with no old placeholder to match: they materialise. */
        private int fresh;
    }

    private final Map<String, GroupChanges> groups;
    private final long startMs;
    private final float timeFactor;
    private final float lengthMs;
    private final boolean empty;

    private StatListChanges(Map<String, GroupChanges> groups, long startMs, float timeFactor, int rowCount) {
        this.groups = groups;
        this.startMs = startMs;
        this.timeFactor = timeFactor;
        // Empty only when nothing was numbered and no group has fresh placeholders. Rows of a
        // brand-new group never count, because that group is not in the map.
        this.empty = rowCount == 0 && groups.values().stream().allMatch(group -> group.fresh == 0);
        // The last staggered row's select and pop, then its longest animation, plus slack.
        int lastOrder = Math.max(0, rowCount - 1);
        // Example for 3 rows: 2*60 + 300 + 140 + max(260, 420, 600) + 40 = 1200 ms. The 600 ms
        // floor governs until ROLL_MS or COLLAPSE_MS exceeds it.
        this.lengthMs = lastOrder * StatListMotion.ROW_STAGGER_MS
                + StatListMotion.SELECT_MS + StatListMotion.POP_UP_MS
                + Math.max(StatListMotion.COLLAPSE_MS, Math.max(StatListMotion.ROLL_MS, 600L))
                + StatListMotion.END_SLACK_MS;
    }

    /**
     * Matches {@code before} and {@code after} per group by row identity and classifies
     * every difference.
     *
     * @param roller null to skip rolling (every change becomes a flash)
     */
    public static StatListChanges between(
            List<StatListGroup> before,
            List<StatListGroup> after,
            long startMs,
            @Nullable Roller roller) {
        // Pairing leaving rows with arriving rows is on by default.
        return between(before, after, startMs, roller, true);
    }

    /**
     * Variant that can turn off pairing leaving rows with arriving rows as rerolls; when
     * off, every leaving row becomes a ghost and every arrival an ADD.
     */
    public static StatListChanges between(
            List<StatListGroup> before,
            List<StatListGroup> after,
            long startMs,
            @Nullable Roller roller,
            boolean pairsRemovedWithAdded) {
        // If before holds two groups with one key, the later one is used.
        Map<String, StatListGroup> beforeGroups = new HashMap<>();
        for (StatListGroup group : before) {
            beforeGroups.put(group.key(), group);
        }

        Map<String, GroupChanges> changes = new LinkedHashMap<>();
        // A single counter across all groups, so the stagger carries on from one group into the
        // next instead of restarting at 0.
        int order = 0;
        for (StatListGroup group : after) {
            StatListGroup old = beforeGroups.get(group.key());
            if (old == null) {
                continue; // a brand-new group has nothing to compare against
            }

            GroupChanges groupChanges = match(old.rows(), group.rows(), roller, pairsRemovedWithAdded);
            changes.put(group.key(), groupChanges);

            // Stagger slots follow the display order, ghosts included.
            for (DisplayRow row : displayRows(group.rows(), groupChanges)) {
                // The order < 0 check numbers a change only once, even when a duplicate identity
                // makes it appear twice.
                if (row.change() != null && row.change().order < 0) {
                    row.change().order = order++;
                }
            }
        }
        // The time factor is read once here, so changing the motion setting later does not affect
        // an animation already running.
        return new StatListChanges(changes, startMs, GuiMotion.current().getTimeFactor(), order);
    }

    private static GroupChanges match(
            List<StatListRow> before,
            List<StatListRow> after,
            @Nullable Roller roller,
            boolean pairsRemovedWithAdded) {
        GroupChanges changes = new GroupChanges();

        // Placeholders have no identity to match on, so they are matched by count. Among real
        // rows, the first occurrence of an identity wins.
        Map<String, StatListRow> beforeReal = new LinkedHashMap<>();
        List<StatListRow> beforePlaceholders = new ArrayList<>();
        for (StatListRow row : before) {
            if (row.isPlaceholder()) {
                beforePlaceholders.add(row);
            } else {
                beforeReal.putIfAbsent(row.identity(), row);
            }
        }

        List<StatListRow> added = new ArrayList<>();
        int afterPlaceholders = 0;
        Set<String> afterKeys = new HashSet<>();
        for (StatListRow row : after) {
            if (row.isPlaceholder()) {
                afterPlaceholders++;
                continue;
            }
            afterKeys.add(row.identity());

            StatListRow old = beforeReal.get(row.identity());
            if (old == null) {
                added.add(row);
            } else if (!old.getSignature().equals(row.getSignature())) {
                changes.rows.put(row.identity(), new RowChange(Kind.CHANGE, old,
                        roller == null ? null : roller.roll(old, row)));
            }
        }

        List<StatListRow> removed = new ArrayList<>();
        for (StatListRow row : beforeReal.values()) {
            if (!afterKeys.contains(row.identity())) {
                removed.add(row);
            }
        }

        // Leaving and arriving rows are paired up in order as rerolls; the remaining
        // arrivals fill old placeholders, the remaining departures become ghosts.
        int paired = pairsRemovedWithAdded ? Math.min(removed.size(), added.size()) : 0;
        int consumedPlaceholders = 0;
        for (int i = 0; i < added.size(); i++) {
            StatListRow row = added.get(i);
            if (i < paired) {
                changes.rows.put(row.identity(), new RowChange(Kind.REROLL, removed.get(i), null));
            } else if (consumedPlaceholders < beforePlaceholders.size()) {
                changes.rows.put(row.identity(),
                        new RowChange(Kind.ADD, beforePlaceholders.get(consumedPlaceholders++), null));
            } else {
                changes.rows.put(row.identity(), new RowChange(Kind.ADD, null, null));
            }
        }

        // Paired removals are skipped here; they live on only as the REROLL's oldRow.
        for (StatListRow row : removed.subList(paired, removed.size())) {
            // The index is the first equal row's slot in the old list, with placeholders counted.
            changes.ghosts.add(new Ghost(row, before.indexOf(row),
                    previousKeptIdentity(before, row, afterKeys),
                    new RowChange(Kind.REMOVE, row, null)));
        }

        // New placeholders beyond the old ones left unconsumed.
        int placeholdersLeft = beforePlaceholders.size() - consumedPlaceholders;
        // Example: 2 old placeholders, 1 consumed by an ADD, leaves 1. A new list with 3
        // placeholders then gives fresh = 2. Fewer new placeholders give 0.
        changes.fresh = Math.max(0, afterPlaceholders - placeholdersLeft);
        return changes;
    }

    /** The display order within one group: rows in place, ghosts in their slots. */
    private static List<DisplayRow> displayRows(List<StatListRow> rows, GroupChanges changes) {
        List<DisplayRow> out = new ArrayList<>();
        // The total is counted first so that the last fresh placeholders can be flagged in the
        // second pass.
        int placeholders = 0;
        for (StatListRow row : rows) {
            if (row.isPlaceholder()) {
                placeholders++;
            }
        }
        // The last {@code fresh} placeholders are the fresh ones.
        int placeholderIndex = 0;
        for (StatListRow row : rows) {
            if (row.isPlaceholder()) {
                out.add(new DisplayRow(row, null, false,
                        placeholderIndex++ >= placeholders - changes.fresh));
            } else {
                out.add(new DisplayRow(row, changes.rows.get(row.identity()), false, false));
            }
        }
        // Ghosts go into out one at a time, so each later ghost is positioned with the earlier
        // ones already present.
        for (Ghost ghost : changes.ghosts) {
            out.add(ghostPosition(out, ghost), new DisplayRow(ghost.row(), ghost.change(), true, false));
        }
        return out;
    }

    /** The nearest surviving row above {@code removedRow}, or null when there is none. */
    @Nullable
    private static String previousKeptIdentity(List<StatListRow> before, StatListRow removedRow, Set<String> afterKeys) {
        for (int i = before.indexOf(removedRow) - 1; i >= 0; i--) {
            StatListRow row = before.get(i);
            if (!row.isPlaceholder() && afterKeys.contains(row.identity())) {
                return row.identity();
            }
        }
        return null;
    }

    private static int ghostPosition(List<DisplayRow> rows, Ghost ghost) {
        if (ghost.previousIdentity() == null) {
            // With no surviving predecessor, the old index is used, clamped into the current list.
            return Math.min(Math.max(0, ghost.index()), rows.size());
        }
        // Below its surviving predecessor, past any ghosts already placed there.
        int position = -1;
        for (int i = 0; i < rows.size(); i++) {
            DisplayRow row = rows.get(i);
            if (!row.ghost() && row.row().identity().equals(ghost.previousIdentity())) {
                position = i + 1;
                break;
            }
        }
        // The predecessor is not among the shown rows, so this falls back to the old index as
        // well.
        if (position < 0) {
            return Math.min(Math.max(0, ghost.index()), rows.size());
        }
        // Skipping ghosts already placed keeps several ghosts under one predecessor in their
        // insertion order.
        while (position < rows.size() && rows.get(position).ghost()) {
            position++;
        }
        return position;
    }

    /** The display lines, in draw order, for one group. */
    List<DisplayRow> displayRows(StatListGroup group, List<StatListRow> shownRows) {
        // A group with no entry (new, or absent before) draws plainly, with no change and nothing
        // fresh.
        GroupChanges changes = this.groups.get(group.key());
        if (changes == null) {
            List<DisplayRow> plain = new ArrayList<>();
            for (StatListRow row : shownRows) {
                plain.add(new DisplayRow(row, null, false, false));
            }
            return plain;
        }
        return displayRows(shownRows, changes);
    }

    public boolean isEmpty() {
        return this.empty;
    }

    /**
     * True once every animation has played out; with motion off, after the short flash.
     */
    public boolean isDone(long nowMs) {
        if (this.empty) {
            return true;
        }
        // With motion off, the wall clock is used, because elapsed divides by a time factor of
        // zero or less.
        if (isOff()) {
            return nowMs - this.startMs >= StatListMotion.POP_FLASH_MS;
        }
        return elapsed(nowMs) >= this.lengthMs;
    }

    boolean isOff() {
        return this.timeFactor <= 0.0F;
    }

    /** Elapsed milliseconds on the animation's own clock. */
    float elapsed(long nowMs) {
        // Example: a factor of 2 makes 600 ms of wall time read as 300 ms.
        return (nowMs - this.startMs) / this.timeFactor;
    }

    /** Elapsed time for one row, staggered down the list. */
    float rowClock(RowChange change, long nowMs) {
        // A row with order 3 starts 180 ms after the first. Before its turn the clock is negative.
        return elapsed(nowMs) - change.order() * StatListMotion.ROW_STAGGER_MS;
    }

    /** 1 as the animation starts, fading to 0 over POP_FLASH_MS. */
    float offFlash(long nowMs) {
        float progress = (nowMs - this.startMs) / (float) StatListMotion.POP_FLASH_MS;
        // Before the start or past POP_FLASH_MS this reads 0. For example, 80 ms in gives 1 -
        // 80/320 = 0.75.
        return progress < 0.0F || progress >= 1.0F ? 0.0F : 1.0F - progress;
    }

    /** One display row's height as the collapse and materialise play out; {@code fullHeight} at rest. */
    float rowHeight(DisplayRow displayRow, String groupKey, long nowMs, float fullHeight) {
        if (displayRow.ghost()) {
            return ghostHeight(displayRow.change(), nowMs, fullHeight);
        }
        if (displayRow.fresh()) {
            return Math.round(fullHeight * freshProgress(groupKey, nowMs));
        }
        return fullHeight;
    }

    private float ghostHeight(@Nullable RowChange change, long nowMs, float fullHeight) {
        // With no change or with motion off, a ghost takes no height at all.
        if (change == null || isOff()) {
            return 0.0F;
        }
        // The collapse waits for the row's select, its pop-up and the delay. For order 0 it starts
        // at 300 + 140 + 80 = 520 ms and ends 260 ms later.
        float clock = rowClock(change, nowMs) - StatListMotion.SELECT_MS
                - StatListMotion.POP_UP_MS - StatListMotion.COLLAPSE_DELAY_MS;
        if (clock <= 0.0F) {
            return fullHeight;
        }
        float progress = clock / StatListMotion.COLLAPSE_MS;
        return progress >= 1.0F ? 0.0F : Math.round(fullHeight * (1.0F - Easing.EASE_OUT_CUBIC.calc(progress)));
    }

    /**
     * 0..1 progress of the group's fresh rows materialising: held at 0 until the group's
     * last ghost has collapsed, or until a fixed start when there are no ghosts.
     */
    float freshProgress(String groupKey, long nowMs) {
        if (isOff()) {
            return 1.0F;
        }
        GroupChanges changes = this.groups.get(groupKey);
        // The latest ghost order is used so fresh rows wait for every ghost in the group.
        int lastGhostOrder = -1;
        if (changes != null) {
            for (Ghost ghost : changes.ghosts) {
                lastGhostOrder = Math.max(lastGhostOrder, ghost.change().order());
            }
        }
        // Example: a last ghost order of 2 gives 120 + 300 + 140 + 80 + 260 = 900 ms. 440 equals
        // SELECT_MS + POP_UP_MS today, but it does not follow them if they change.
        float start = lastGhostOrder >= 0
                ? lastGhostOrder * StatListMotion.ROW_STAGGER_MS
                        + StatListMotion.SELECT_MS + StatListMotion.POP_UP_MS
                        + StatListMotion.COLLAPSE_DELAY_MS + StatListMotion.COLLAPSE_MS
                : 440.0F;
        // The ramp runs over POP_SETTLE_MS, 260 ms, counted from start.
        return Mth.m_14036_((elapsed(nowMs) - start) / StatListMotion.POP_SETTLE_MS, 0.0F, 1.0F);
    }

    /**
     * The pop scale: easing up to {@code POP_PEAK}, then back to rest at 1. Negative
     * clocks read 1.
     */
    static float popScale(float sincePop) {
        // There are two phases: POP_UP_MS toward POP_PEAK, then POP_SETTLE_MS back. That is 400 ms
        // in all, and any later clock reads exactly 1.
        if (sincePop < 0.0F) {
            return 1.0F;
        }
        if (sincePop < StatListMotion.POP_UP_MS) {
            return Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(sincePop / StatListMotion.POP_UP_MS), 1.0F, StatListMotion.POP_PEAK);
        }
        float settle = (sincePop - StatListMotion.POP_UP_MS) / StatListMotion.POP_SETTLE_MS;
        return settle >= 1.0F ? 1.0F : Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(settle), StatListMotion.POP_PEAK, 1.0F);
    }
}

/*
 * Turns the modifiers active in a vault, plus the viewing player's favours, into one HUD cell per
 * modifier and a short feed of change messages. The module calls refresh each frame, but work
 * happens at most once per tick. collect counts each modifier's live entries and finds the least
 * time left among them. applyCounts then updates or creates cells and queues feed lines, and
 * pruneRemoved drops cells whose fade-out has finished. The ordered list is re-sorted only when
 * membership or timed status changes. A new vault, or a gap of more than 20 ticks, starts
 * everything over.
 */
package selnenor.vault.client.render.hud.module.vault;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.influence.Influences;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

// One cell per modifier in play; counts add up, timed modifiers carry a max
// so the view can drain a ring. Feed text only appears when stacks or timed values change.
// Arrivals stagger on vault start.
public final class VaultModifierHudModel {

    /**
     * Delay between successive arrivals when a whole set appears at once: the third new cell after
     * a fresh start appears 2 × 70 = 140 ms (before motion scaling) after the first.
     */
    public static final long ENTRY_STAGGER_MS = 70L;
    /**
     * How long a removed cell lingers for its exit; pruneRemoved drops it after this many scaled
     * ms.
     */
    public static final long REMOVE_MS = 260L;
    /**
     * pruneFeed drops feed lines older than this.
     */
    public static final long FEED_SHOW_MS = 2_000L;
    private static final int MAX_FEED_LINES = 6;
    /**
     * If more ticks than this pass between refreshes, the old state is rebuilt from scratch, with
     * staggered arrivals and no feed lines.
     */
    private static final int STALE_AFTER_TICKS = 20;
    private static final long NEVER_REFRESHED = -1L;
    /**
     * A timer counts as renewed only when time left jumps up by more than this. Smaller upward
     * drift is absorbed into the total instead.
     */
    private static final int REFRESHED_TIMER_MARGIN_TICKS = 20;
    private static final int ENDED_RGB = 0xAAAAAA;
    private static final int DEFAULT_NAME_RGB = 0xFFFFFF;

    /**
     * Preview modifiers for the editor; ids that are not registered or have no icon are skipped.
     */
    private static final ResourceLocation[] SAMPLE_MODIFIERS = {
            VaultMod.id("hoard"),
            VaultMod.id("wooden_bonus"),
            VaultMod.id("kill_frostnova"),
            VaultMod.id("kill_totem_wrath"),
            VaultMod.id("more_mobs"),
            VaultMod.id("frail"),
    };
    private static final int SAMPLE_COUNT = 2;
    private static final int SAMPLE_TIMED_TICKS_LEFT = 1_300;
    private static final int SAMPLE_TIMED_TOTAL_TICKS = 1_800;

    /**
     * Mutable per-modifier state that the model updates and renders read; fields are
     * package-visible.
     */
    public static final class Cell {
        final VaultModifier<?> modifier;
        // Order of arrival; breaks ties in the display order.
        final int arrivalOrder;
        /**
         * Frame time at which the cell starts appearing; negative infinity means it is shown at
         * once.
         */
        final double appearAtMs;
        int count;
        // -1 for a permanent cell; otherwise the shortest time left among this modifier's entries.
        int ticksLeft = -1;
        // What the time left is drawn against. Grows, or restarts when the timer is renewed.
        int timedTotalTicks;
        /**
         * Time of the last visible change (new stack, renewal, return); negative infinity means
         * none yet.
         */
        double changeAtMs = Float.NEGATIVE_INFINITY;
        /**
         * Set only when the stack count goes up, unlike changeAtMs.
         */
        double countChangeAtMs = Float.NEGATIVE_INFINITY;
        // NaN while the modifier is still around; otherwise the time it went away.
        double removeAtMs = Double.NaN;

        float shownOffsetX;
        float shownOffsetY;
        boolean placed;

        private Cell(VaultModifier<?> modifier, int arrivalOrder, int count, double appearAtMs) {
            this.modifier = modifier;
            this.arrivalOrder = arrivalOrder;
            this.count = count;
            this.appearAtMs = appearAtMs;
        }

        boolean isTimed() {
            return this.ticksLeft >= 0;
        }

        boolean isRemoving() {
            return !Double.isNaN(this.removeAtMs);
        }

        // The ring's fill.
        float timeLeftShare() {
            // Permanent cells and zero totals draw a full ring. Otherwise 1300 of 1800 ticks gives
            // about 0.72, capped at 1 if time left exceeds the total.
            return this.timedTotalTicks <= 0 ? 1F : Math.min(1F, this.ticksLeft / (float) this.timedTotalTicks);
        }

        int nameRgb() {
            TextColor colour = this.modifier.getDisplayTextColor();
            // Modifiers without a display colour fall back to white.
            return colour == null ? DEFAULT_NAME_RGB : colour.m_131265_();
        }

        String nameWithCount(int stackCount) {
            // A single stack shows the bare name; three stacks of a modifier named X show "X x3".
            return stackCount > 1 ? this.modifier.getDisplayName() + " x" + stackCount : this.modifier.getDisplayName();
        }

        private void markChanged(double nowMs) {
            this.changeAtMs = nowMs;
        }
    }

    public record FeedLine(String text, int rgb, double atMs) {
    }

    /**
     * Keyed by instance identity. A cell stays here while fading out, until pruneRemoved drops it.
     */
    private final Map<VaultModifier<?>, Cell> cellsByModifier = new IdentityHashMap<>();
    // Ordered view for layout and render.
    private final List<Cell> orderedCells = new ArrayList<>();
    /**
     * Newest line at the front; capped at six lines and aged out from the back.
     */
    private final Deque<FeedLine> feed = new ArrayDeque<>();
    // Reused every refresh.
    private final Object2IntLinkedOpenHashMap<VaultModifier<?>> countsThisTick = new Object2IntLinkedOpenHashMap<>();
    /**
     * Least ticks left per modifier this tick; modifiers with no timed entry are absent.
     */
    private final Object2IntOpenHashMap<VaultModifier<?>> ticksLeftThisTick = new Object2IntOpenHashMap<>();

    @Nullable
    private List<Cell> sampleCells;
    @Nullable
    private UUID vaultId;
    private long refreshedAtTick = NEVER_REFRESHED;
    private int nextArrivalOrder;

    public List<Cell> cells() {
        return this.orderedCells;
    }

    public Iterable<FeedLine> feed() {
        return this.feed;
    }

    // Editor preview: cached sample cells, shown at once.
    public List<Cell> sampleCells() {
        // Built once on first use and kept as an unmodifiable list. The first sample that resolves
        // becomes the timed one.
        if (this.sampleCells == null) {
            List<Cell> cells = new ArrayList<>();
            for (ResourceLocation modifierId : SAMPLE_MODIFIERS) {
                VaultModifierRegistry.getOpt(modifierId)
                        .filter(modifier -> modifier.getIcon().isPresent())
                        .ifPresent(modifier -> {
                            // Negative infinity as appearance time, so the preview shows without
                            // an entry delay.
                            Cell cell = new Cell(modifier, cells.size(), SAMPLE_COUNT, Float.NEGATIVE_INFINITY);
                            if (cells.isEmpty()) {
                                // One time-bearing cell so the preview shows the ring the way
                                // real timed modifiers do it.
                                cell.ticksLeft = SAMPLE_TIMED_TICKS_LEFT;
                                cell.timedTotalTicks = SAMPLE_TIMED_TOTAL_TICKS;
                            }
                            cells.add(cell);
                        });
            }
            this.sampleCells = List.copyOf(cells);
        }
        return this.sampleCells;
    }

    /**
     * Resetting the refresh tick makes the next refresh fresh. nextArrivalOrder is kept, so
     * arrival order keeps growing across clears.
     */
    public void clear() {
        this.cellsByModifier.clear();
        this.orderedCells.clear();
        this.feed.clear();
        this.vaultId = null;
        this.refreshedAtTick = NEVER_REFRESHED;
    }

    public void refresh(Vault vault, @Nullable Listener listener, long tick, double nowMs) {
        // Several frames share a tick; the model changes only once per tick.
        if (tick == this.refreshedAtTick) {
            return;
        }

        UUID currentVaultId = vault.get(Vault.ID);
        // Example: last refresh at tick 100, now tick 125; 125 − 100 = 25 > 20, so the state is
        // rebuilt.
        boolean fresh = this.refreshedAtTick == NEVER_REFRESHED
                || !currentVaultId.equals(this.vaultId)
                || tick - this.refreshedAtTick > STALE_AFTER_TICKS;
        if (fresh) {
            clear();
            this.vaultId = currentVaultId;
        }
        this.refreshedAtTick = tick;

        // Order matters. collect fills the per-tick maps that applyCounts reads, and pruneRemoved
        // must see removals marked this tick.
        collect(vault, listener);
        boolean orderChanged = applyCounts(nowMs, fresh);
        orderChanged |= pruneRemoved(nowMs);

        // Sorting only on change keeps the list stable between changes.
        if (orderChanged) {
            this.orderedCells.clear();
            this.orderedCells.addAll(this.cellsByModifier.values());
            this.orderedCells.sort(DISPLAY_ORDER);
        }
        // Runs on every refresh, even when nothing else changed, so old lines still expire.
        pruneFeed(nowMs);
    }

    private void collect(Vault vault, @Nullable Listener listener) {
        this.countsThisTick.clear();
        this.ticksLeftThisTick.clear();

        // Vault modifiers and favours go into the same maps, so a modifier present in both adds
        // its counts together.
        vault.ifPresent(Vault.MODIFIERS, this::collectFrom);
        // Favours from the listener's influences.
        if (listener != null) {
            listener.getOptional(Runner.INFLUENCES)
                    .flatMap(influences -> influences.getOptional(Influences.FAVOURS))
                    .ifPresent(this::collectFrom);
        }
    }

    private void collectFrom(Modifiers modifiers) {
        for (Modifiers.Entry entry : modifiers.getDisplayEntries()) {
            // Expired entries, and those whose modifier does not resolve or has no icon, are not
            // counted. Their cell ends once nothing else counts for it.
            if (entry.hasExpired()) {
                continue;
            }
            VaultModifier<?> modifier = entry.getModifier().orElse(null);
            if (modifier == null || modifier.getIcon().isEmpty()) {
                continue;
            }

            this.countsThisTick.addTo(modifier, 1);
            entry.getContext().getTimeLeft().ifPresent(ticksLeft -> {
                // Starts from MAX_VALUE, so the first timed entry sets the value and later ones
                // can only lower it: entries with 600 and 200 ticks give 200.
                int known = this.ticksLeftThisTick.getOrDefault(modifier, Integer.MAX_VALUE);
                this.ticksLeftThisTick.put(modifier, Math.min(known, ticksLeft.intValue()));
            });
        }
    }

    private boolean applyCounts(double nowMs, boolean fresh) {
        boolean orderChanged = false;

        // First pass, over existing cells. A zero count marks the cell as removing once, and a
        // timed cell also reports "ended". The removal time is not reset on later ticks, so the
        // fade completes.
        for (Cell cell : this.cellsByModifier.values()) {
            int count = this.countsThisTick.getInt(cell.modifier);
            if (count <= 0) {
                if (!cell.isRemoving()) {
                    if (cell.isTimed()) {
                        pushFeed(cell.modifier.getDisplayName() + " ended", ENDED_RGB, nowMs);
                    }
                    cell.removeAtMs = nowMs;
                }
                continue;
            }
            // Clearing the removal keeps the cell, and its return is announced like a new stack.
            if (cell.isRemoving()) {  // Came back while still being removed.
                cell.removeAtMs = Float.NaN;
                cell.markChanged(nowMs);
                pushFeed(cell.nameWithCount(count), cell.nameRgb(), nowMs);
            } else if (count > cell.count) {
                cell.markChanged(nowMs);
                cell.countChangeAtMs = nowMs;
                pushFeed(cell.nameWithCount(count), cell.nameRgb(), nowMs);
            }
            cell.count = count;
            // Cells being removed skip this, so their time left stays as last seen.
            orderChanged |= applyTicksLeft(cell, nowMs);
        }

        // Second pass: modifiers seen this tick that have no cell yet, in first-seen order.
        int arrivals = 0;
        for (Object2IntMap.Entry<VaultModifier<?>> counted : this.countsThisTick.object2IntEntrySet()) {
            VaultModifier<?> modifier = counted.getKey();
            if (this.cellsByModifier.containsKey(modifier)) {
                continue;
            }
            // Only on a fresh start do arrivals stagger: arrivals 0, 1 and 2 appear at now, now+70
            // and now+140 ms, scaled. Later arrivals show at once, and with motion off every cell
            // shows immediately.
            double appearAtMs = fresh ? nowMs + GuiMotion.scaledMs(arrivals * ENTRY_STAGGER_MS) : nowMs;
            Cell cell = new Cell(modifier, this.nextArrivalOrder++, counted.getIntValue(),
                    GuiMotion.isOff() ? Float.NEGATIVE_INFINITY : appearAtMs);
            applyTicksLeft(cell, nowMs);
            // The ring starts full; grows if a longer time shows up later.
            if (cell.isTimed()) {
                cell.timedTotalTicks = cell.ticksLeft;
            }
            // On a fresh start the whole set appears without feed lines. Only later arrivals are
            // announced, timed ones with their time left.
            if (!fresh) {
                cell.markChanged(nowMs);
                pushFeed(cell.isTimed()
                        ? cell.nameWithCount(cell.count) + " " + UIHelper.formatShortTimeString(cell.ticksLeft)
                        : cell.nameWithCount(cell.count), cell.nameRgb(), nowMs);
            }
            this.cellsByModifier.put(modifier, cell);
            arrivals++;
            // Any arrival changes membership, so the ordered list must be rebuilt.
            orderChanged = true;
        }

        return orderChanged;
    }

    // Returns whether the cell became or stopped being timed, which moves it in the display order.
    private boolean applyTicksLeft(Cell cell, double nowMs) {
        // -1 means no timed entry this tick.
        int ticksLeft = this.ticksLeftThisTick.getOrDefault(cell.modifier, -1);
        boolean wasTimed = cell.isTimed();
        if (ticksLeft < 0) {
            cell.ticksLeft = -1;
            cell.timedTotalTicks = 0;
            return wasTimed;
        }
        // Example: 400 ticks left last tick and 1500 now; 1500 > 400 + 20, so the timer counts as
        // renewed and the total restarts at 1500. A rise to 410 only lifts the total if 410
        // exceeds it.
        if (wasTimed && ticksLeft > cell.ticksLeft + REFRESHED_TIMER_MARGIN_TICKS) {
            // Timer renewed without the stack ever dropping. Restart the ring and report it in the feed.
            cell.timedTotalTicks = ticksLeft;
            cell.markChanged(nowMs);
            pushFeed(cell.modifier.getDisplayName() + " " + UIHelper.formatShortTimeString(ticksLeft),
                    cell.nameRgb(), nowMs);
        } else {
            cell.timedTotalTicks = Math.max(cell.timedTotalTicks, ticksLeft);
        }
        cell.ticksLeft = ticksLeft;
        // True only on becoming timed; a cell that was already timed keeps its place.
        return !wasTimed;
    }

    private boolean pruneRemoved(double nowMs) {
        boolean removedAny = false;
        long removeMs = GuiMotion.scaledMs(REMOVE_MS);
        for (Iterator<Cell> iterator = this.cellsByModifier.values().iterator(); iterator.hasNext(); ) {
            Cell cell = iterator.next();
            // A cell that came back has a NaN removal time and is kept.
            if (cell.isRemoving() && nowMs - cell.removeAtMs >= removeMs) {
                iterator.remove();
                removedAny = true;
            }
        }
        return removedAny;
    }

    private void pushFeed(String text, int rgb, double nowMs) {
        this.feed.addFirst(new FeedLine(text, rgb, nowMs));
        // The oldest lines drop out once more than six are queued.
        while (this.feed.size() > MAX_FEED_LINES) {
            this.feed.removeLast();
        }
    }

    private void pruneFeed(double nowMs) {
        // Lines enter at the front with rising times, so the oldest is always at the back and the
        // loop can stop at the first line still young enough.
        while (!this.feed.isEmpty() && nowMs - this.feed.peekLast().atMs() >= FEED_SHOW_MS) {
            this.feed.removeLast();
        }
    }

    // Timed cells first, then by arrival.
    private static final Comparator<Cell> DISPLAY_ORDER = Comparator.<Cell>comparingInt(cell -> cell.isTimed() ? 0 : 1)
            .thenComparingInt(cell -> cell.arrivalOrder);

}

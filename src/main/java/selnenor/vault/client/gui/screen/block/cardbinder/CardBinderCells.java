/*
 * Turns a CardBinderView into an ordered, filtered list of grid cells and tracks the per-cell
 * animations the screen draws. Callers fetch cells through cells(), which rebuilds only when
 * markDirty was called or the view's version changed. Each rebuild compares new slot indices with
 * the previous ones and queues glides in moves or scale pops in pops. Drawing code then reads
 * animatedX, animatedY and popScale for each cell with the same clock, and those reads clear
 * finished entries from the maps.
 */
package selnenor.vault.client.gui.screen.block.cardbinder;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.core.card.binder.CardBinderView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;

/**
 * Client view of the binder: the sorted, filtered grid of cells. Cell positions are measured from
 * their slot index; cells that change slot glide from the old position, and new or far-moved cells
 * get a scale pop instead.
 */
final class CardBinderCells {

	static final int COLUMNS = 8;
	static final int CELL_SIZE = 18;
	// The two open-book pages the grid spans: four columns on the left sheet, four more
	// columns on the right sheet past the spine.
	private static final int PAGE_COLUMNS = 4;
	private static final int LEFT_PAGE_X = 8;
	private static final int RIGHT_PAGE_X = 98;
	// Moves of up to this many rows glide; bigger jumps pop in place instead.
	private static final int GLIDE_ROWS = 6;

	record Cell(CardBinderView.Entry entry, CardBinderCardInfo info) {
		long id() {
			return entry.getId();
		}
	}

	private record Move(float fromX, float fromY, long startMs) {
	}

	/**
	 * Current sorted cells and the id-to-slot map; both are replaced together at the end of each
	 * rebuild, so they always agree.
	 */
	private List<Cell> cells = List.of();
	private Map<Long, Integer> indexByEntry = new HashMap<>();

	/**
	 * Running animations keyed by entry id: moves hold the old position and start time, while pops
	 * hold only a start time.
	 */
	private final Map<Long, Move> moves = new HashMap<>();
	private final Map<Long, Long> pops = new HashMap<>();

	/**
	 * Highest addedAt over every entry seen so far, filtered-out ones included; an entry added
	 * later than this on a rebuild counts as new and pops.
	 */
	private long newestSeen = Long.MIN_VALUE;
	/**
	 * False until the first rebuild, which records slots but starts no animations, so the initial
	 * grid appears without any.
	 */
	private boolean builtOnce;
	private boolean dirty = true;
	private int builtForVersion = -1;

	void markDirty() {
		this.dirty = true;
	}

	List<Cell> cells(CardBinderView view, CardBinderSortOrder order, boolean reversed, Set<String> tabs, List<CardBinderSearch.Token> filters, long now) {
		// Sort order, reversal, tabs and filters are not compared here, so changing any of them
		// needs markDirty first, or the old list is returned.
		if (this.dirty || this.builtForVersion != view.getVersion()) this.rebuild(view, order, reversed, tabs, filters, now);
		return this.cells;
	}

	int indexOf(long entryId) {
		// Returns -1 for an entry that is filtered out or unknown.
		return this.indexByEntry.getOrDefault(entryId, -1);
	}

	private void rebuild(CardBinderView view, CardBinderSortOrder order, boolean reversed, Set<String> tabs, List<CardBinderSearch.Token> filters, long now) {
		List<Cell> rebuilt = new ArrayList<>();
		long newest = this.newestSeen;

		for (CardBinderView.Entry entry : view.getEntries()) {
			CardBinderCardInfo info = CardBinderCardInfo.of(entry);
			newest = Math.max(newest, entry.getAddedAt());

			if (!CardBinderSearch.matchesTabs(info, tabs) || !CardBinderSearch.matches(info, filters)) continue;
			rebuilt.add(new Cell(entry, info));
		}

		Comparator<Cell> comparator = comparatorFor(order);
		if (reversed) comparator = comparator.reversed();
		// Ties keep a stable id order so equal cells never swap between rebuilds.
		rebuilt.sort(comparator.thenComparingLong(Cell::id));

		Map<Long, Integer> previous = this.indexByEntry;
		Map<Long, Integer> next = new HashMap<>();

		for (int index = 0; index < rebuilt.size(); index++) {
			Cell cell = rebuilt.get(index);
			next.put(cell.id(), index);
			// The first build only fills the index map, because there is no previous layout to
			// animate from.
			if (!this.builtOnce) continue;

			Integer oldIndex = previous.get(cell.id());
			// Newness is checked before movement, so a freshly added card pops even if it also had
			// an old slot.
			if (cell.entry().getAddedAt() > this.newestSeen) {
				this.pops.put(cell.id(), now);
			}
			else if (oldIndex != null && oldIndex != index) {
				// Small shuffles glide from the old slot; big jumps just pop in the new slot
				// instead of flying across many rows.
				if (Math.abs(rowOf(oldIndex) - rowOf(index)) <= GLIDE_ROWS) {
					// Example: slot 3 moving to slot 11 is one row down, so it glides from (62,
					// 0); slot 3 moving to slot 60 spans rows 0 to 7, more than GLIDE_ROWS, so it
					// pops instead.
					this.moves.put(cell.id(), new Move(contentX(oldIndex), contentY(oldIndex), now));
				}
				else {
					this.pops.put(cell.id(), now);
				}
			}
		}

		this.cells = rebuilt;
		this.indexByEntry = next;
		this.newestSeen = newest;
		this.builtOnce = true;
		this.dirty = false;
		this.builtForVersion = view.getVersion();
	}

	private static Comparator<Cell> comparatorFor(CardBinderSortOrder order) {
		Comparator<Cell> byName = Comparator.comparing(cell -> cell.info().sortName());
		// Tier is negated so higher tiers sort first under an ascending comparator.
		Comparator<Cell> byTierHigh = Comparator.comparingInt(cell -> -cell.info().tier());
		return switch (order) {
			// The negated timestamp puts the most recent addition first.
			case NEWEST -> Comparator.<Cell>comparingLong(cell -> -cell.entry().getAddedAt());
			case NAME -> byName.thenComparing(byTierHigh);
			case TIER -> byTierHigh.thenComparing(byName);
			case COLOUR -> Comparator.<Cell>comparingInt(cell -> cell.info().colorOrder()).thenComparing(byName).thenComparing(byTierHigh);
			case TYPE -> Comparator.<Cell>comparingInt(cell -> cell.info().typeOrder()).thenComparing(byName).thenComparing(byTierHigh);
		};
	}

	static int rowOf(int index) {
		return index / COLUMNS;
	}

	static float contentX(int index) {
		int column = index % COLUMNS;
		// Example: index 3 gives 8 + 3*18 = 62 on the left page; index 5 is column 5, giving 98 +
		// 1*18 = 116 on the right page, which leaves a gap after the left page's fourth cell ends
		// at 80.
		return column < PAGE_COLUMNS
			? LEFT_PAGE_X + column * CELL_SIZE
			: RIGHT_PAGE_X + (column - PAGE_COLUMNS) * CELL_SIZE;
	}

	static float contentY(int index) {
		return rowOf(index) * CELL_SIZE;
	}

	float animatedX(Cell cell, int index, long now) {
		Move glide = this.moves.get(cell.id());
		if (glide == null) return contentX(index);

		// The glide lasts 180 ms of GuiMotion.progress time, eased with EASE_OUT_CUBIC from the
		// stored old position.
		float t = GuiMotion.progress(now - glide.startMs(), 180L);
		if (t >= 1f) return contentX(index);
		return Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(t), glide.fromX(), contentX(index));
	}

	float animatedY(Cell cell, int index, long now) {
		Move glide = this.moves.get(cell.id());
		if (glide == null) return contentY(index);

		float t = GuiMotion.progress(now - glide.startMs(), 180L);
		// Only this Y pass removes a finished move, so animatedX must be read alongside animatedY
		// for the map to be cleared; once past the end, both return the resting slot either way.
		if (t >= 1f) {
			this.moves.remove(cell.id());
			return contentY(index);
		}
		return Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(t), glide.fromY(), contentY(index));
	}

	float popScale(Cell cell, long now) {
		Long started = this.pops.get(cell.id());
		if (started == null) return 1f;

		long elapsed = now - started;
		// A pop runs 220 ms, eased with EASE_OUT_BACK, with 1.3f and 1f as the end points.
		float t = GuiMotion.progress(elapsed, 220L);
		if (t >= 1f) {
			this.pops.remove(cell.id());
			return 1f;
		}
		// A pop whose start time is still ahead of now draws the cell at scale 0, keeping it
		// hidden until its pop begins.
		if (elapsed < 0L) return 0f;
		return Mth.m_14179_(Easing.EASE_OUT_BACK.calc(t), 1.3f, 1f);
	}

	/** Forces a scale pop for the given entry. */
	void pop(long entryId, long now) {
		// Replaces any running pop for the entry, restarting it from now.
		this.pops.put(entryId, now);
	}
}

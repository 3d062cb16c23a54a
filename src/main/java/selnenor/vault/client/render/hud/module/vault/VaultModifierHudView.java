/*
 * Lays out and draws the modifier HUD from model cells in one of three forms: an icon grid with an
 * optional collapsed +N slot, a multi-column list of named rows, or a feed of change lines beside
 * the grid. layout() must run each frame before render() or renderFeedOnly(). It stores the shown
 * cells, pivot, grid size and list rows that the render paths read, and it moves each cell's
 * shownOffsetX/Y toward its slot, so the view writes into the model's cells. Each render pass
 * draws one coloured-quad batch, then one textured icon batch, then shadowed text queued into the
 * shared static TEXT_BUFFER and flushed at the end. All animation is computed from the nowMs
 * passed in and the cells' timestamps.
 */
package selnenor.vault.client.render.hud.module.vault;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.render.hud.EffectTimerLabel;
import selnenor.vault.client.render.hud.modern.ModernHud;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.overlay.ModifiersRenderer;
import selnenor.vault.util.Alignment;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

/**
 * View state and drawing for the active-modifier HUD. It lays the cells out as a grid
 * (or, on request, as a list of rows), animates their entry, change and removal, and
 * draws the grid, the list or the change feed through screen batches.
 *
 * <p>Timed modifiers show a clockwise {@linkplain ModifierHudTimer#RING ring} or
 * {@linkplain ModifierHudTimer#TEXT timer text}; in compact mode the cells past two rows
 * collapse into a trailing {@code +N} slot.
 */
public final class VaultModifierHudView {

    // -- Layout constants --------------------------------------------------------------

    private static final int ICON_SIZE = 16;
    /** Gap between icons inside a grid (pixels). */
    private static final int ICON_GAP = 3;
    /**
     * Distance between neighbouring slot origins, 16 + 3 = 19 px. Widths subtract one trailing
     * gap, so five columns span 5 × 19 − 3 = 92 px.
     */
    private static final int CELL_PITCH = ICON_SIZE + ICON_GAP;
    /**
     * Scale for the stack count and for a +N label too wide to fit its slot at full size.
     */
    private static final float SMALL_TEXT_SCALE = 0.75F;
    /** Timer text sits this far above an icon's top edge (screen px). */
    private static final float TIMER_RISE_ABOVE_ICON = 2;
    /** The ring/text timer pulses as an expiry cue once this few ticks (5 s) remain. */
    private static final int BLINK_BELOW_TICKS = 100;
    /**
     * nowMs is divided by this to form the angle of the pulse wave in timerBlink, so a smaller
     * value pulses faster.
     */
    private static final float BLINK_PERIOD_MS = 120;

    /** Entry: the icon fades in and scales up from a fraction of its size. */
    private static final long ENTRY_POP_MS = 300;
    /**
     * Entry scale runs from 0.35 to 1 through EASE_OUT_BACK, so it briefly overshoots full size
     * before settling.
     */
    private static final float ENTRY_SCALE_FROM = 0.35F;
    /**
     * Multiplies entry progress before clamping, so alpha is already full at 1 / 2.5 = 40 % of the
     * entry window while the scale is still growing.
     */
    private static final float ENTRY_FADE_SPEED = 2.5F;
    /** A change pops the icon ~30 % (eased). */
    private static final long CHANGE_BUMP_MS = 320;
    /**
     * At the instant of a change the scale is 1 + 0.3 = 1.3, easing back to 1 over CHANGE_BUMP_MS.
     */
    private static final float CHANGE_BUMP_SCALE = 0.3F;
    /** A change flashes the cell frame and sends two expanding pings, the second delayed. */
    private static final long CHANGE_FLASH_MS = 600;
    /**
     * Each ping lives PING_MS and the second starts a scaled SECOND_PING_DELAY_MS later. Its frame
     * grows from 1 to 1 + 6 = 7 px outside the icon while its alpha falls from 0.9 to 0.
     */
    private static final long PING_MS = 520;
    private static final long SECOND_PING_DELAY_MS = 220;
    private static final int PING_GROW_PIXELS = 6;
    private static final float PING_ALPHA = 0.9F;
    /** Removed modifiers fade and shrink out over this window. */
    private static final long REMOVE_FADE_MS = 260;
    /**
     * By the end of removal the scale is 1 − 0.7 = 0.3 and alpha 0, reached through EASE_IN_CUBIC
     * so the shrink speeds up toward the end.
     */
    private static final float REMOVE_SHRINK = 0.7F;
    /** The {@code xN} stack count pops when it changes. */
    private static final long COUNT_POP_MS = 260;
    /**
     * Count scale is 0.75 × (1 + 0.5 × pop): 1.125 right after a count change, back to 0.75 once
     * the pop ends.
     */
    private static final float COUNT_POP_SCALE = 0.5F;
    /**
     * Multiplied by the text scale, so the count's top stays 8 × scale px above the icon's bottom
     * edge plus one and the text keeps to the corner as it grows.
     */
    private static final int COUNT_TEXT_RISE = 8;
    private static final int OVERFLOW_TEXT_HALF_HEIGHT = ICON_SIZE / 4;

    /**
     * Rate handed to GuiMotion.springShare with the frame time; the returned share is the fraction
     * of the remaining distance a cell moves this frame.
     */
    private static final float CELL_SLIDE_RATE = 16;
    /** The clock-face ring: a dim full track under a clockwise fill (quad pixels). */
    private static final float RING_BACKING_ALPHA = 0.28F;
    /** Clockwise walk of the 16×16 outline, quad pixels, starting at the top centre:
     *  top-right half → right → bottom → left → top-left half. */
    private static final int RING_TOP_RIGHT = ICON_SIZE / 2;
    /**
     * Side runs are 17 px so the right, bottom and left segments reach the corner pixels. The walk
     * totals 8 + 17 × 3 + 9 = 68 px, the length a full timer lights.
     */
    private static final int RING_SIDE = ICON_SIZE + 1;
    private static final int RING_TOP_LEFT = ICON_SIZE / 2 + 1;
    private static final int RING_PERIMETER =
            RING_TOP_RIGHT + RING_SIDE * 3 + RING_TOP_LEFT;
    /**
     * The +N frame alpha is 0.45 at rest and 0.45 + 0.5 = 0.95 at the instant a collapsed modifier
     * changes.
     */
    private static final float OVERFLOW_FRAME_ALPHA = 0.45F;
    private static final float OVERFLOW_FRAME_POP_ALPHA = 0.5F;
    /** The {@code +N} slot's frame colour. */
    private static final int OVERFLOW_FRAME_RGB = 0xAAAAAA;

    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int POP_RGB = 0xFFFF55;

    /** Grid→feed separator, feed line pitch (pixels). */
    private static final int FEED_GAP = 6;
    private static final int FEED_LINE_HEIGHT = 11;
    /** Feed lines start this far above the grid's bottom edge when the feed grows up. */
    private static final int FEED_BOTTOM_LINE_RISE = 12;
    /** Feed lines start this far below the grid's top edge when the feed grows down. */
    private static final int FEED_TOP_LINE_DROP = 4;
    /**
     * A feed line fades in over FEED_FADE_IN_MS. Its fade-out ends at FEED_LINE_END_MS of age and
     * starts one scaled FEED_FADE_OUT_MS earlier, so at unscaled timing it is fully opaque from
     * about 150 to 1600 ms.
     */
    private static final long FEED_FADE_IN_MS = 150;
    private static final long FEED_FADE_OUT_MS = 400;
    /** Age at which a feed line has fully faded out. */
    private static final double FEED_LINE_END_MS = 2000.0;
    private static final int FEED_SLIDE_PIXELS = 6;

    /** List rows: icon left, name after it, timer flush right. */
    private static final int LIST_ROW_HEIGHT = 18;
    private static final int LIST_TEXT_OFFSET_Y = 4;
    private static final int LIST_ICON_TEXT_GAP = 4;
    private static final int LIST_TIME_GAP = 6;
    /** Gap between side-by-side list columns. */
    private static final int LIST_COLUMN_GAP = 12;
    /** Margin taken off the room height before fitting list rows into it. */
    private static final int LIST_EDGE_MARGIN = 24;
    /**
     * Even a short room yields at least four rows before a second column starts.
     */
    private static final int LIST_MIN_ROWS_PER_COLUMN = 4;
    /** List reveal duration and the per-row stagger of the reveal. */
    private static final long LIST_REVEAL_MS = 220;
    private static final float LIST_ROW_STAGGER = 0.6F;

    /**
     * Any positive alpha factor is raised to at least this before the text colour is built.
     */
    private static final float MIN_TEXT_ALPHA = 0.02F;
    /**
     * Packed light passed to every text draw, so the text's brightness does not follow world
     * light.
     */
    private static final int FULL_BRIGHT_LIGHT = 0xF000F0;
    /** Frame-dt cap (seconds). */
    private static final double MAX_FRAME_SECONDS = 0.1;

    /** Shadowed text goes through one buffer, flushed after the screen batches. */
    private static final MultiBufferSource.BufferSource TEXT_BUFFER =
            MultiBufferSource.m_109898_(new BufferBuilder(256));

    // -- Layout state (layout() writes, render() reads until the next layout()) --------

    /** The cells drawn in the grid this frame, fading ones included; live cells past the
     *  compact cap are left out and counted in the {@code +N} slot. */
    private final List<VaultModifierHudModel.Cell> shownCells = new ArrayList<>();
    /** Number of live modifiers collapsed into the {@code +N} slot. */
    private int overflowCount;
    /**
     * Newest changeAtMs among the collapsed cells, or negative infinity when there are none; the
     * +N slot's pings and pop key off it.
     */
    private double overflowChangeAtMs;
    /**
     * Top-left of the +N slot relative to the pivot, set only when overflowCount > 0.
     */
    private float overflowOffsetX;
    private float overflowOffsetY;
    /** Bounding size of the last layout (grid, or list in list mode). */
    private int boxWidth = ICON_SIZE;
    /**
     * In list mode layoutList overwrites these with the list block size, while
     * gridWidth/gridHeight keep the grid size for the feed.
     */
    private int boxHeight = ICON_SIZE;
    /** The grid's pivot in grid-local coords: the anchor point an alignment hangs on. */
    private float pivotX;
    private float pivotY;
    /** The grid's size, used to place the change feed beside it. */
    private int gridWidth = ICON_SIZE;
    private int gridHeight = ICON_SIZE;
    /** The list rows in entry order, after a list-mode layout. */
    private final List<ListRow> listRows = new ArrayList<>();

    /**
     * Cells list of the last layout, compared by identity to skip repeat layouts.
     */
    private List<VaultModifierHudModel.Cell> sourceCells = List.of();
    private boolean showingList;
    /**
     * Frame time when list mode last switched on; the row reveal counts from it.
     */
    private double listShownAtMs;
    /**
     * Starts as NaN, which equals nothing, so the first layout's repeat test always fails and it
     * runs.
     */
    private double laidOutAtMs = Double.NaN;
    /**
     * NaN until the first layout, which then uses a zero frame time.
     */
    private double lastFrameMs = Double.NaN;

    public int boxWidth() {
        return boxWidth;
    }

    public int boxHeight() {
        return boxHeight;
    }

    /**
     * Per-frame layout pass. Repeat calls with the same frame time, cells and mode do
     * nothing. The grid is always laid out (the feed hangs off it); placed cells spring
     * toward their slots. In list mode the list rows are laid out as well and give the
     * bounding size.
     */
    public void layout(List<VaultModifierHudModel.Cell> cells, Alignment alignment,
                       int perRow, boolean compact, boolean showList,
                       float listRoomHeight, double nowMs) {
        // The list is matched by identity, so only the same instance with the same frame time and
        // mode counts as a repeat. Alignment, perRow, compact and room height are not checked.
        if (nowMs == this.laidOutAtMs && cells == this.sourceCells
                && showList == this.showingList) {
            return;
        }

        // Frame time drives the cell slide, capped so a stall doesn't jump it.
        float dt = Double.isNaN(this.lastFrameMs)
                ? 0 : (float) Mth.m_14008_((nowMs - this.lastFrameMs) / 1000D, 0D, MAX_FRAME_SECONDS);
        // Example for dt: frames at 1000 and 1017 ms give 0.017 s, while a 500 ms stall is cut to
        // 0.1 s.
        this.lastFrameMs = nowMs;
        this.laidOutAtMs = nowMs;
        this.sourceCells = cells;
        // The reveal clock restarts only on the switch from grid to list, not on every list-mode
        // frame.
        if (showList && !this.showingList) {
            this.listShownAtMs = nowMs;
        }
        this.showingList = showList;

        // Compact grids keep at most two rows; the remaining live cells collapse into a
        // trailing "+N" slot. Fading cells always stay shown.
        int liveCount = 0;
        // Only live cells count toward the cap; removing cells are shown on top of it.
        for (VaultModifierHudModel.Cell cell : cells) {
            if (!cell.isRemoving()) {
                liveCount++;
            }
        }
        int cap = compact ? perRow * 2 : Integer.MAX_VALUE;
        // The +N slot takes one of the cap's slots, so cap − 1 live cells show. Example: perRow 5
        // gives cap 10; 13 live cells give overflowCount 13 − 9 = 4, so nine cells plus a +4 slot
        // fill ten slots. At exactly 10 live cells nothing collapses.
        this.overflowCount = liveCount > cap ? liveCount - (cap - 1) : 0;
        // Reset each layout. With no collapsed cell it stays negative infinity, which progress()
        // treats as long finished, so the slot does not pop.
        this.overflowChangeAtMs = Double.NEGATIVE_INFINITY;
        this.shownCells.clear();
        int liveIndex = 0;
        for (VaultModifierHudModel.Cell cell : cells) {
            boolean removing = cell.isRemoving();
            // liveIndex counts only live cells seen so far, so the live cells from index cap − 1
            // onward go to the slot.
            if (this.overflowCount != 0 && !removing && liveIndex >= cap - 1) {
                // the +N slot pops with the newest change among the collapsed cells
                this.overflowChangeAtMs = Math.max(this.overflowChangeAtMs, cell.changeAtMs);
            } else {
                this.shownCells.add(cell);
            }
            if (!removing) {
                liveIndex++;
            }
        }

        // The slot count includes the +N slot. Example: 7 slots with perRow 5 give 5 columns and 2
        // rows, so the grid is 5 × 19 − 3 = 92 by 2 × 19 − 3 = 35 px.
        int count = this.shownCells.size() + (this.overflowCount > 0 ? 1 : 0);
        int columns = Mth.m_14045_(count, 1, perRow);
        // With zero slots both columns and rows stay at 1, so the grid is one icon, 16 × 16.
        int rows = Math.max(1, Mth.m_14167_(count / (float) perRow));
        int gridWidth = columns * CELL_PITCH - ICON_GAP;
        int gridHeight = rows * CELL_PITCH - ICON_GAP;
        this.boxWidth = gridWidth;
        this.boxHeight = gridHeight;
        // The pivot is the grid point the alignment pins: the left or top edge, the centre, or the
        // right or bottom edge. Example: CENTER on a 92 px grid gives 46.
        this.pivotX = pivotOf(alignment.getHorizontal(), gridWidth);
        this.pivotY = pivotOf(alignment.getVertical(), gridHeight);

        // Targets are offsets from the pivot; placed cells spring toward theirs.
        float ease = GuiMotion.springShare(dt, CELL_SLIDE_RATE);
        // Slots follow the order in shownCells, so when a cell leaves it the later cells get lower
        // indices and slide there.
        for (int index = 0; index < this.shownCells.size(); index++) {
            VaultModifierHudModel.Cell cell = this.shownCells.get(index);
            float tx = slotOffsetX(alignment.getHorizontal(), index, count, perRow);
            float ty = slotOffsetY(alignment.getVertical(), index / perRow, gridHeight);
            if (!cell.placed) { // first layout: start at the target
                cell.shownOffsetX = tx;
                cell.shownOffsetY = ty;
                cell.placed = true;
            } else {
                // Each frame closes the ease fraction of the remaining gap, so the slide slows as
                // the cell nears its slot.
                cell.shownOffsetX += (tx - cell.shownOffsetX) * ease;
                cell.shownOffsetY += (ty - cell.shownOffsetY) * ease;
            }
        }
        if (this.overflowCount > 0) {
            int index = count - 1; // the +N slot is always last
            // Unlike cells, the +N slot does not spring; it jumps to its target on every layout.
            this.overflowOffsetX = slotOffsetX(alignment.getHorizontal(), index, count, perRow);
            this.overflowOffsetY = slotOffsetY(alignment.getVertical(), index / perRow, gridHeight);
        }
        // Kept apart from boxWidth/boxHeight because list mode replaces those while the feed still
        // needs the grid size.
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;

        if (showList) {
            // Gets the full cells list, not shownCells, so the list shows every live modifier,
            // including those collapsed into +N.
            layoutList(cells, alignment, listRoomHeight);
        }
    }

    private static float pivotOf(Alignment.Horizontal horizontal, int width) {
        return switch (horizontal) {
            case LEFT -> 0;
            case CENTER -> width / 2f;
            case RIGHT -> width;
        };
    }

    private static float pivotOf(Alignment.Vertical vertical, int height) {
        return switch (vertical) {
            case TOP -> 0;
            case MIDDLE -> height / 2f;
            case BOTTOM -> height;
        };
    }

    /** A cell's target top-left relative to the pivot. Rows anchor themselves at the same
     *  edge as the pivot (right rows end at the pivot, bottom rows sit just above it), so
     *  stacking grows away from the anchor. */
    private static float slotOffsetX(Alignment.Horizontal horizontal, int index, int count, int perRow) {
        // Example: index 6 of 7 with perRow 5 is row 1, column 1. The last row holds 2 cells and
        // is 2 × 19 − 3 = 35 px wide, so CENTER gives −17.5 + 19 = 1.5 and RIGHT gives −35 + 19 =
        // −16.
        int row = index / perRow;
        int column = index % perRow;
        int rowStart = row * perRow;
        int rowWidth = (row == (count - 1) / perRow) // the last row may be partial
                ? (count - rowStart) * CELL_PITCH - ICON_GAP
                : perRow * CELL_PITCH - ICON_GAP;
        return switch (horizontal) {
            case LEFT -> column * CELL_PITCH;
            case CENTER -> -rowWidth / 2f + column * CELL_PITCH;
            case RIGHT -> -rowWidth + column * CELL_PITCH;
        };
    }

    /**
     * BOTTOM puts row 0 at −16, with its bottom edge on the pivot, and row 1 at −35, so later rows
     * stack upward; TOP and MIDDLE stack downward.
     */
    private static float slotOffsetY(Alignment.Vertical vertical, int row, int gridHeight) {
        return switch (vertical) {
            case TOP -> row * CELL_PITCH;
            case MIDDLE -> -gridHeight / 2f + row * CELL_PITCH;
            case BOTTOM -> -ICON_SIZE - row * CELL_PITCH;
        };
    }

    // -- List mode ----------------------------------------------------------------------

    /** Lays the list rows out in columns: rows fill top-down and a new column starts once
     *  one holds the room's row capacity. Each column is as wide as its widest row; with
     *  right alignment the first column sits on the right. */
    private void layoutList(List<VaultModifierHudModel.Cell> cells, Alignment alignment,
                            float heightRoomPixels) {
        Font font = Minecraft.m_91087_().f_91062_;
        this.listRows.clear();
        for (VaultModifierHudModel.Cell cell : cells) {
            // Removing cells are skipped, so list rows have no fade-out.
            if (cell.isRemoving()) {
                continue;
            }
            // Name and time strings are captured here, so they reflect the count and ticksLeft as
            // of the last layout that actually ran.
            String name = cell.nameWithCount(cell.count);
            // time is null when the cell is untimed or the timer label is off, and renderList then
            // draws no time.
            String time = cell.isTimed() && EffectTimerLabel.isEnabled()
                    ? UIHelper.formatShortTimeString(cell.ticksLeft) : null;
            // The width includes the time and its gap, so each column fits its widest
            // name-plus-time pair.
            int textWidth = font.m_92895_(name) + (time == null ? 0
                    : LIST_TIME_GAP + font.m_92895_(time));
            this.listRows.add(new ListRow(cell, name, time, textWidth));
        }
        // With no live rows, boxWidth/boxHeight keep the grid size set in layout, and render draws
        // nothing.
        if (this.listRows.isEmpty()) {
            return;
        }

        // Rows per column come from the room height, never fewer than the minimum.
        int rowsPerColumn = Math.max(LIST_MIN_ROWS_PER_COLUMN,
                Mth.m_14143_((heightRoomPixels - LIST_EDGE_MARGIN) / (float) LIST_ROW_HEIGHT));
        // Example: a 200 px room gives floor((200 − 24) / 18) = 9 rows per column, and 20 rows
        // then need ceil(20 / 9) = 3 columns.
        int columnCount = Mth.m_14167_(this.listRows.size() / (float) rowsPerColumn);
        int[] columnWidths = new int[columnCount];
        for (int index = 0; index < this.listRows.size(); index++) {
            int column = index / rowsPerColumn;
            columnWidths[column] = Math.max(columnWidths[column],
                    ICON_SIZE + LIST_ICON_TEXT_GAP + this.listRows.get(index).textWidth());
        }
        // Gaps sit only between columns, hence columnCount − 1 of them.
        int blockWidth = (columnCount - 1) * LIST_COLUMN_GAP;
        for (int columnWidth : columnWidths) {
            blockWidth += columnWidth;
        }
        int rowsInFullestColumn = Math.min(this.listRows.size(), rowsPerColumn);
        // The first column is always the fullest. Example: 9 rows give 9 × 18 − 2 = 160 px,
        // dropping the spacing below the last icon.
        int blockHeight = rowsInFullestColumn * LIST_ROW_HEIGHT - (LIST_ROW_HEIGHT - ICON_SIZE);

        boolean rightAligned = alignment.getHorizontal() == Alignment.Horizontal.RIGHT;
        // When right-aligned, columns run right to left, and the first column ends at the block's
        // right edge.
        int columnLeft = rightAligned ? blockWidth - columnWidths[0] : 0;
        for (int index = 0; index < this.listRows.size(); index++) {
            int column = index / rowsPerColumn;
            // A new column starts every rowsPerColumn rows. Stepping left uses the new column's
            // width; stepping right uses the previous column's width.
            if (index > 0 && index % rowsPerColumn == 0) {
                columnLeft = rightAligned
                        ? columnLeft - LIST_COLUMN_GAP - columnWidths[column]
                        : columnLeft + columnWidths[column - 1] + LIST_COLUMN_GAP;
            }
            ListRow row = this.listRows.get(index);
            // right is the column's right edge, not the row's, so renderList lines the time texts
            // up within a column.
            row.left = columnLeft;
            row.right = columnLeft + columnWidths[column];
            row.top = (index % rowsPerColumn) * LIST_ROW_HEIGHT;
        }
        // Rows are placed from 0,0 with no pivot offset, unlike grid cells.
        this.boxWidth = blockWidth;
        this.boxHeight = blockHeight;
    }

    // -- Render -------------------------------------------------------------------------

    /** Draws the list in list mode, otherwise the grid and the change feed. */
    public void render(PoseStack poseStack, ModifierHudTimer timerStyle,
                       Iterable<VaultModifierHudModel.FeedLine> feed, double nowMs) {
        // In list mode neither the grid nor the feed is drawn here.
        if (this.showingList) {
            if (!this.listRows.isEmpty()) {
                renderList(poseStack, timerStyle, nowMs);
            }
            return;
        }
        renderGrid(poseStack, timerStyle, nowMs);
        renderFeed(poseStack, feed, nowMs);
    }

    /** Draws only the change feed, placed beside the last grid layout. */
    public void renderFeedOnly(PoseStack poseStack, Iterable<VaultModifierHudModel.FeedLine> feed,
                               double nowMs) {
        // Reads the pivot and grid size from the last layout, which are set even in list mode.
        renderFeed(poseStack, feed, nowMs);
    }

    private void renderGrid(PoseStack poseStack, ModifierHudTimer timerStyle, double nowMs) {
        // The overflow slot draws even when no cell is shown.
        if (this.shownCells.isEmpty() && this.overflowCount == 0) {
            return;
        }
        // Ring mode also needs the timer label enabled. Otherwise cells fall back to the flash
        // frame, and text mode checks the same setting before drawing timer text.
        boolean ring = timerStyle == ModifierHudTimer.RING && EffectTimerLabel.isEnabled();
        Matrix4f pose = poseStack.m_85850_().m_85861_();

        ModernHud.whiteShaderColour();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_69465_();
        // Frames, rings and pings share one colour quad batch.
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, builder -> {
            for (VaultModifierHudModel.Cell cell : this.shownCells) {
                addCellFills(builder, pose, cell, ring, nowMs);
            }
            if (this.overflowCount > 0) {
                addOverflowFills(builder, pose, nowMs);
            }
        });

        // Switches shader and binds the modifier icon atlas to unit 0; the icon quads take their
        // UVs from sprites in that atlas.
        RenderSystem.m_157427_(GameRenderer::m_172814_);
        RenderSystem.m_157456_(0, ModifiersRenderer.iconAtlasLocation());
        ScreenDrawHelper.drawTexturedQuads(builder -> {
            for (VaultModifierHudModel.Cell cell : this.shownCells) {
                addCellIcon(builder, pose, cell, nowMs);
            }
        });

        // Text follows both quad batches, so it lands over frames and icons. Each call only queues
        // into TEXT_BUFFER until the flush below.
        Font font = Minecraft.m_91087_().f_91062_;
        for (VaultModifierHudModel.Cell cell : this.shownCells) {
            addCellText(font, poseStack, cell, ring, nowMs);
        }
        if (this.overflowCount > 0) {
            addOverflowText(font, poseStack, nowMs);
        }
        // Draws all queued text at once; until then it waits in the shared buffer.
        TEXT_BUFFER.m_109911_();
    }

    private int cellX(VaultModifierHudModel.Cell cell) {
        // Rounded to whole pixels so frames, rings and pings stay aligned with the icon.
        return Math.round(this.pivotX + cell.shownOffsetX);
    }

    private int cellY(VaultModifierHudModel.Cell cell) {
        return Math.round(this.pivotY + cell.shownOffsetY);
    }

    /** Fades in over the entry window and out over the removal window. */
    private static float cellAlpha(VaultModifierHudModel.Cell cell, double nowMs) {
        float alpha = 1;
        // A cell whose appearAtMs is negative infinity skips the entry fade and starts at full
        // alpha.
        if (cell.appearAtMs != Double.NEGATIVE_INFINITY) {
            // Example: progress 0.2 gives 2.5 × 0.2 = 0.5 alpha; from 0.4 on it is 1.
            alpha = Mth.m_14036_(ENTRY_FADE_SPEED * progress(nowMs - cell.appearAtMs, ENTRY_POP_MS),
                    0F, 1F);
        }
        if (cell.isRemoving()) {
            // Removal multiplies, so a cell removed mid-entry fades from its partial alpha.
            alpha *= 1F - progress(nowMs - cell.removeAtMs, REMOVE_FADE_MS);
        }
        return alpha;
    }

    /** Scale pop for entries (overshoot) and change-bumps (eased, no overshoot),
     *  plus the exit shrink on removal. */
    private static float cellScale(VaultModifierHudModel.Cell cell, double nowMs) {
        float scale = 1;
        if (cell.appearAtMs != Double.NEGATIVE_INFINITY) {
            scale = ENTRY_SCALE_FROM
                    + (1F - ENTRY_SCALE_FROM)
                    * Easing.EASE_OUT_BACK.calc(progress(nowMs - cell.appearAtMs, ENTRY_POP_MS));
        }
        // A changeAtMs of negative infinity makes the elapsed time positive infinity, which
        // progress() maps to 1, so there is no bump.
        float bump = progress(nowMs - cell.changeAtMs, CHANGE_BUMP_MS);
        if (bump < 1F) {
            scale *= 1F + CHANGE_BUMP_SCALE * (1F - Easing.EASE_OUT_CUBIC.calc(bump));
        }
        if (cell.isRemoving()) {
            // Entry, bump and removal scales multiply together.
            scale *= 1F - REMOVE_SHRINK
                    * Easing.EASE_IN_CUBIC.calc(progress(nowMs - cell.removeAtMs, REMOVE_FADE_MS));
        }
        return scale;
    }

    /** Tween progress that treats an infinite or NaN elapsed time as finished. */
    private static float progress(double elapsedMs, long durationMs) {
        // Checked before the long cast because casting NaN gives 0, which would read as "just
        // started".
        if (elapsedMs == Double.POSITIVE_INFINITY || Double.isNaN(elapsedMs)) {
            return 1F;
        }
        // Elapsed time is truncated to whole ms; negative values go to GuiMotion.progress
        // unchanged.
        return GuiMotion.progress((long) elapsedMs, durationMs);
    }

    /** Expiry cue: an alpha pulse once a timer runs low (unless motion is off). */
    private static float timerBlink(int ticksLeft, double nowMs) {
        // Above 100 ticks there is no pulse. At or below it, alpha is 0.55 ± 0.45, between 0.1 and
        // 1, so the timer never fully vanishes.
        if (ticksLeft > BLINK_BELOW_TICKS || GuiMotion.isOff()) {
            return 1F;
        }
        return 0.55F + 0.45F * Mth.m_14089_((float) (nowMs / BLINK_PERIOD_MS));
    }

    /** A cell's pings plus either its timer ring or its change-flash frame. */
    private void addCellFills(BufferBuilder builder, Matrix4f pose,
                              VaultModifierHudModel.Cell cell, boolean ring, double nowMs) {
        float cellAlpha = cellAlpha(cell, nowMs);
        // A fully faded cell draws no pings, ring or frame.
        if (cellAlpha <= 0F) {
            return;
        }
        int x = cellX(cell);
        int y = cellY(cell);
        // Pings mark the cell's slot regardless of the icon's scale.
        addPings(builder, pose, x, y, cell.nameRgb(), cell.changeAtMs, cellAlpha, nowMs);
        // In ring mode a timed cell shows its ring instead of the change flash, but pings still
        // draw for it.
        if (ring && cell.isTimed()) {
            addTimerRing(builder, pose, x, y, cell.timeLeftShare(),
                    EffectTimerLabel.colourFor(cell.ticksLeft), cellAlpha,
                    timerBlink(cell.ticksLeft, nowMs));
            return;
        }
        // Text mode (or an untimed effect): a white frame flash marks the change.
        float flash = 1F - progress(nowMs - cell.changeAtMs, CHANGE_FLASH_MS);
        // flash runs from 1 to 0 over CHANGE_FLASH_MS and is multiplied by cellAlpha, so a fading
        // cell's flash fades with it.
        if (flash > 0F) {
            addFrame(builder, pose, x, y, ColorUtil.withAlpha(WHITE_RGB, flash * cellAlpha));
        }
    }

    /** Two pings expanding from the cell frame after a change, the second delayed. */
    private static void addPings(BufferBuilder builder, Matrix4f pose, int x, int y, int rgb,
                                 double changeAtMs, float cellAlpha, double nowMs) {
        // Both pings share changeAtMs. The second's elapsed time is shifted by the scaled delay,
        // so it stays negative, and undrawn, until the delay passes.
        addPing(builder, pose, x, y, rgb, nowMs - changeAtMs, cellAlpha);
        addPing(builder, pose, x, y, rgb,
                nowMs - changeAtMs - GuiMotion.scaledMs(SECOND_PING_DELAY_MS), cellAlpha);
    }

    /** One ping: a hollow frame growing outward, decelerating as it fades. */
    private static void addPing(BufferBuilder builder, Matrix4f pose, int x, int y, int rgb,
                                double elapsedMs, float cellAlpha) {
        if (elapsedMs < 0) {
            return; // the delayed ping hasn't started yet
        }
        float share = progress(elapsedMs, PING_MS);
        // Also covers infinite elapsed time, so stale pings add no quads.
        if (share >= 1F) {
            return;
        }
        // Example: share 0 gives grow 1 and an outer size of 18; near the end grow approaches 7
        // and the outer size 30.
        int grow = Math.round(1F + PING_GROW_PIXELS * Easing.EASE_OUT_CUBIC.calc(share));
        int ringColour = ColorUtil.withAlpha(rgb,
                PING_ALPHA * (1F - share) * cellAlpha);
        int outer = ICON_SIZE + 2 * grow;
        // Top and bottom bars span the full width, and the sides are shortened by 2 so no corner
        // pixel is drawn twice and doubled in alpha.
        ScreenDrawHelper.coloredQuad(builder, pose, x - grow, y - grow, 0, outer, 1, ringColour);
        ScreenDrawHelper.coloredQuad(builder, pose, x - grow, y + ICON_SIZE - 1 + grow, 0, outer, 1,
                ringColour);
        ScreenDrawHelper.coloredQuad(builder, pose, x - grow, y + 1 - grow, 0, 1, outer - 2, ringColour);
        ScreenDrawHelper.coloredQuad(builder, pose, x + ICON_SIZE - 1 + grow, y + 1 - grow, 0, 1,
                outer - 2, ringColour);
    }

    /** A 1px frame just outside one cell. */
    private static void addFrame(BufferBuilder builder, Matrix4f pose, int x, int y, int argb) {
        // Sits one pixel outside the icon on each side and leaves the four corner pixels empty.
        ScreenDrawHelper.coloredQuad(builder, pose, x, y - 1, 0, ICON_SIZE, 1, argb);
        ScreenDrawHelper.coloredQuad(builder, pose, x, y + ICON_SIZE, 0, ICON_SIZE, 1, argb);
        ScreenDrawHelper.coloredQuad(builder, pose, x - 1, y, 0, 1, ICON_SIZE, argb);
        ScreenDrawHelper.coloredQuad(builder, pose, x + ICON_SIZE, y, 0, 1, ICON_SIZE, argb);
    }

    /** The clock face: a dim full ring under a clockwise fill over the first
     *  {@code share} of the perimeter. */
    private static void addTimerRing(BufferBuilder builder, Matrix4f pose, int x, int y,
                                     float share, int rgb, float cellAlpha, float blinkFactor) {
        // The backing covers the whole perimeter and does not blink, so the unlit part reads as a
        // dim track under the blinking fill.
        int backing = ColorUtil.withAlpha(0x000000, RING_BACKING_ALPHA * cellAlpha);
        addRingPath(builder, pose, x, y, RING_PERIMETER, backing);

        // Example: share 0.5 gives round(68 × 0.5) = 34 lit px: 8 on the top right, 17 down the
        // right side and 9 along the bottom.
        int litPixels = Math.round(RING_PERIMETER * Mth.m_14036_(share, 0F, 1F));
        addRingPath(builder, pose, x, y, litPixels,
                ColorUtil.withAlpha(rgb, cellAlpha * blinkFactor));
    }

    /** Fills {@code pixels} of the clockwise outline path just outside the cell, starting
     *  at the top centre; empty segments are skipped. */
    private static void addRingPath(BufferBuilder builder, Matrix4f pose, int x, int y,
                                    int pixels, int argb) {
        // Each step takes at most its segment's length from what remains, so the fill can stop
        // mid-segment. Example with 30 px: 8 top right, 17 down the right side, then 5 along the
        // bottom, from x + 11 to x + 15.
        int remaining = pixels;
        int run;
        run = Math.min(remaining, RING_TOP_RIGHT);
        if (run > 0) ScreenDrawHelper.coloredQuad(builder, pose, x + RING_TOP_RIGHT + 1, y - 1, 0, run, 1, argb);
        remaining -= run;
        run = Math.min(remaining, RING_SIDE);
        if (run > 0) ScreenDrawHelper.coloredQuad(builder, pose, x + ICON_SIZE, y, 0, 1, run, argb);
        remaining -= run;
        run = Math.min(remaining, RING_SIDE);
        // Bottom and left runs grow from their clockwise starting corner, hence the ICON_SIZE −
        // run origins.
        if (run > 0) ScreenDrawHelper.coloredQuad(builder, pose, x + ICON_SIZE - run, y + ICON_SIZE, 0, run, 1, argb);
        remaining -= run;
        run = Math.min(remaining, RING_SIDE);
        if (run > 0) ScreenDrawHelper.coloredQuad(builder, pose, x - 1, y + ICON_SIZE - run, 0, 1, run, argb);
        remaining -= run;
        run = Math.min(remaining, RING_TOP_LEFT);
        if (run > 0) ScreenDrawHelper.coloredQuad(builder, pose, x, y - 1, 0, run, 1, argb);
    }

    /** The {@code +N} slot's frame: dim grey at rest, flaring with white pings when a
     *  collapsed modifier changes. */
    private void addOverflowFills(BufferBuilder builder, Matrix4f pose, double nowMs) {
        int x = Math.round(this.pivotX + this.overflowOffsetX);
        int y = Math.round(this.pivotY + this.overflowOffsetY);
        // pop is 1 at the newest collapsed change and 0 after CHANGE_BUMP_MS. With no collapsed
        // change the start is negative infinity and pop stays 0.
        float pop = 1F - progress(nowMs - this.overflowChangeAtMs, CHANGE_BUMP_MS);
        // These pings always use white and full alpha rather than a modifier's colour and fade.
        addPings(builder, pose, x, y, WHITE_RGB, this.overflowChangeAtMs, 1F, nowMs);
        addFrame(builder, pose, x, y,
                ColorUtil.withAlpha(OVERFLOW_FRAME_RGB,
                        OVERFLOW_FRAME_ALPHA + OVERFLOW_FRAME_POP_ALPHA * pop));
    }

    /** The icon, scaled about its cell's centre and faded with the cell. */
    private void addCellIcon(BufferBuilder builder, Matrix4f pose,
                             VaultModifierHudModel.Cell cell, double nowMs) {
        float cellAlpha = cellAlpha(cell, nowMs);
        TextureAtlasSprite sprite = ModifiersRenderer.iconSprite(cell.modifier);
        // A missing sprite leaves the cell's frame, ring and text drawn without an icon.
        if (cellAlpha <= 0F || sprite == null) {
            return;
        }
        // Example: cellScale 0.35 gives 5.6 px, inset (16 − 5.6) / 2 = 5.2 px on each side, so the
        // icon grows from its centre.
        float scale = 16F * cellScale(cell, nowMs);
        float x = cellX(cell) + (16F - scale) / 2F;
        float y = cellY(cell) + (16F - scale) / 2F;
        // The vertex colour is white and carries only the cell's alpha.
        ScreenDrawHelper.texturedQuad(builder, pose, x, y, 0, scale, scale,
                sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(), sprite.m_118412_(),
                ColorUtil.withAlpha(WHITE_RGB, cellAlpha));
    }

    /** Timer text above the icon (text mode) and the stack count in the bottom-right
     *  corner, both shadowed. */
    private void addCellText(Font font, PoseStack poseStack, VaultModifierHudModel.Cell cell,
                             boolean ring, double nowMs) {
        float cellAlpha = cellAlpha(cell, nowMs);
        if (cellAlpha <= 0F) {
            return;
        }
        int x = cellX(cell);
        int y = cellY(cell);
        // Timer text appears only in text mode; ring mode shows the ring instead.
        if (!ring && cell.isTimed() && EffectTimerLabel.isEnabled()) {
            EffectTimerLabel.drawCenteredInBatch(poseStack.m_85850_().m_85861_(), TEXT_BUFFER,
                    x + ICON_SIZE / 2f, y - TIMER_RISE_ABOVE_ICON, 1F, cell.ticksLeft,
                    cellAlpha * timerBlink(cell.ticksLeft, nowMs));
        }
        // A count of 1 shows no label.
        if (cell.count > 1) {
            String text = "x" + cell.count;
            float pop = 1F - progress(nowMs - cell.countChangeAtMs, COUNT_POP_MS);
            float scale = SMALL_TEXT_SCALE * (1F + COUNT_POP_SCALE * pop);
            // Measured at the scaled size, so the text's right edge stays at x + 17, one pixel
            // past the icon.
            float width = font.m_92895_(text) * scale;
            // Bottom-right corner, highlighted while the count pops.
            drawText(font, poseStack, text,
                    x + ICON_SIZE + 1 - width, y + ICON_SIZE + 1 - COUNT_TEXT_RISE * scale,
                    scale, pop > 0F ? POP_RGB : WHITE_RGB, cellAlpha);
        }
    }

    /** The {@code +N} label centred in its slot, shrunk when wide and popping when a
     *  collapsed modifier changes. */
    private void addOverflowText(Font font, PoseStack poseStack, double nowMs) {
        String text = "+" + this.overflowCount;
        float pop = 1F - progress(nowMs - this.overflowChangeAtMs, CHANGE_BUMP_MS);
        // Labels wider than 15 px drop to 0.75 scale. The pop factor 1 + 0.3 × EASE_OUT_CUBIC(pop)
        // then shrinks back to 1 as pop falls to 0.
        float scale = (font.m_92895_(text) > ICON_SIZE - 1 ? SMALL_TEXT_SCALE : 1F)
                * (1F + CHANGE_BUMP_SCALE * Easing.EASE_OUT_CUBIC.calc(pop));
        float x = this.pivotX + this.overflowOffsetX
                + ICON_SIZE / 2F - font.m_92895_(text) * scale / 2F;
        float y = this.pivotY + this.overflowOffsetY
                + ICON_SIZE / 2F - OVERFLOW_TEXT_HALF_HEIGHT * scale;
        // Always full alpha; the +N slot itself never fades.
        drawText(font, poseStack, text, x, y, scale, pop > 0F ? POP_RGB : WHITE_RGB, 1F);
    }

    // -- Change feed --------------------------------------------------------------------

    /** Feed lines hang beside the grid: right of it when the pivot is on its left edge,
     *  left of it otherwise. They stack up from the grid's bottom when the pivot is below
     *  its top edge, down from the top otherwise. New lines fade in and slide 6 px. */
    private void renderFeed(PoseStack poseStack, Iterable<VaultModifierHudModel.FeedLine> lines,
                            double nowMs) {
        Font font = Minecraft.m_91087_().f_91062_;
        // pivotX > 0 means CENTER or RIGHT alignment, so only LEFT alignment puts the feed on the
        // right.
        boolean left = this.pivotX > 0;
        boolean ride = this.pivotY > 0;
        boolean drew = false;
        int row = 0;
        for (VaultModifierHudModel.FeedLine line : lines) {
            // Lines take rows 0, 1, 2… in the iterable's order, moving away from the grid edge.
            double age = nowMs - line.atMs();
            float fadeIn = progress(age, FEED_FADE_IN_MS);
            // Example: age 1800 ms with an unscaled 400 ms fade gives (2000 − 1800) / 400 = 0.5.
            // From 2000 ms alpha is 0 and drawText skips the line, though it still takes a row.
            // max(1, …) keeps the divisor positive.
            float fadeOut = Mth.m_14036_(
                    (float) ((FEED_LINE_END_MS - age) / Math.max(1L, GuiMotion.scaledMs(FEED_FADE_OUT_MS))),
                    0F, 1F);
            if (GuiMotion.isOff()) {
                fadeOut = 1F; // reduced motion: no fade-out
            }
            float alpha = Math.min(fadeIn, fadeOut);
            // slide drops from 6 to 0 as the fade-in completes, so on either side a new line moves
            // outward, away from the grid, into place.
            int slide = Math.round((1F - Easing.EASE_OUT_CUBIC.calc(fadeIn)) * FEED_SLIDE_PIXELS);
            int width = font.m_92895_(line.text());
            float x = left
                    ? -FEED_GAP - width + slide
                    : this.gridWidth + FEED_GAP - slide;
            // Example when growing up: row 0 at gridHeight − 12, row 1 at gridHeight − 23.
            float y = ride
                    ? this.gridHeight - FEED_BOTTOM_LINE_RISE - row * FEED_LINE_HEIGHT
                    : FEED_TOP_LINE_DROP + row * FEED_LINE_HEIGHT;
            drawText(font, poseStack, line.text(), x, y, 1F, line.rgb(), alpha);
            drew = true;
            row++;
        }
        // Flushed only when at least one line was queued.
        if (drew) {
            TEXT_BUFFER.m_109911_();
        }
    }

    // -- Expanded list ------------------------------------------------------------------

    /** Rows: optional timer ring, icon, name in the modifier's colour and the timer flush
     *  right in its urgency colour. A newly shown list reveals row by row. */
    private void renderList(PoseStack poseStack, ModifierHudTimer timerStyle, double nowMs) {
        boolean ring = timerStyle == ModifierHudTimer.RING && EffectTimerLabel.isEnabled();
        float stagger = Easing.EASE_OUT_CUBIC.calc(progress(nowMs - this.listShownAtMs, LIST_REVEAL_MS));
        int rowCount = this.listRows.size();
        for (int slot = 0; slot < rowCount; slot++) {
            // The last row leads; each earlier row trails by the stagger.
            float rowShare = Mth.m_14036_(stagger * rowCount - (rowCount - 1 - slot) * LIST_ROW_STAGGER,
                    0F, 1F);
            // Example: 5 rows at stagger 0.5 give 2.5 − (4 − slot) × 0.6, so the last row is 1 and
            // the first is 0.1. Rows at 0 are skipped in every pass below.
            this.listRows.get(slot).alpha = rowShare;
        }

        Matrix4f pose = poseStack.m_85850_().m_85861_();
        ModernHud.whiteShaderColour();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_69465_();
        // The quad batch runs only in ring mode, since rings are the list's only fills.
        if (ring) {
            RenderSystem.m_157427_(GameRenderer::m_172811_);
            ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, builder -> {
                for (ListRow row : this.listRows) {
                    if (!row.cell().isTimed() || row.alpha <= 0F) {
                        continue;
                    }
                    addTimerRing(builder, pose, row.left, row.top, row.cell().timeLeftShare(),
                            EffectTimerLabel.colourFor(row.cell().ticksLeft), row.alpha,
                            timerBlink(row.cell().ticksLeft, nowMs));
                }
            });
        }

        RenderSystem.m_157427_(GameRenderer::m_172814_);
        RenderSystem.m_157456_(0, ModifiersRenderer.iconAtlasLocation());
        ScreenDrawHelper.drawTexturedQuads(builder -> {
            for (ListRow row : this.listRows) {
                TextureAtlasSprite sprite = ModifiersRenderer.iconSprite(row.cell().modifier);
                if (sprite == null || row.alpha <= 0F) {
                    continue;
                }
                // List icons draw at full size with no entry or change animation; only the reveal
                // alpha applies.
                ScreenDrawHelper.texturedQuad(builder, pose, row.left, row.top, 0,
                        ICON_SIZE, ICON_SIZE,
                        sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(), sprite.m_118412_(),
                        ColorUtil.withAlpha(WHITE_RGB, row.alpha));
            }
        });

        Font font = Minecraft.m_91087_().f_91062_;
        for (ListRow row : this.listRows) {
            if (row.alpha <= 0F) {
                continue;
            }
            int textY = row.top + LIST_TEXT_OFFSET_Y;
            drawText(font, poseStack, row.name(),
                    row.left + ICON_SIZE + LIST_ICON_TEXT_GAP, textY,
                    1F, row.cell().nameRgb(), row.alpha);
            if (row.time() != null) {
                // Right-aligned to the column's right edge so the times in one column line up.
                drawText(font, poseStack, row.time(),
                        row.right - font.m_92895_(row.time()), textY, 1F,
                        EffectTimerLabel.colourFor(row.cell().ticksLeft),
                        row.alpha * timerBlink(row.cell().ticksLeft, nowMs));
            }
        }
        TEXT_BUFFER.m_109911_();
    }

    private static void drawText(Font font, PoseStack poseStack, String text, float x, float y,
                                 float scale, int rgb, float alphaFactor) {
        // A zero or negative factor skips the draw; a positive one is floored at MIN_TEXT_ALPHA.
        if (alphaFactor <= 0F) {
            return;
        }
        // The pose is pushed, moved to (x, y) and scaled, then popped after, so scaling pivots at
        // the text's top-left and does not leak into later draws.
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, 0);
        if (scale != 1F) {
            poseStack.m_85841_(scale, scale, 1F);
        }
        // Queued with a shadow into TEXT_BUFFER; nothing reaches the screen until a caller flushes
        // it.
        font.m_92811_(text, 0, 0, ColorUtil.withAlpha(rgb, Math.max(MIN_TEXT_ALPHA, alphaFactor)),
                true, poseStack.m_85850_().m_85861_(), TEXT_BUFFER, false, 0, FULL_BRIGHT_LIGHT);
        poseStack.m_85849_();
    }

    /** One expanded-list row: its cell, texts, laid-out position and reveal alpha. */
    private static final class ListRow {
        /**
         * The live model cell, read every frame for the ring share, ticksLeft and colours, while
         * the name and time strings come from layout.
         */
        private final VaultModifierHudModel.Cell cell;
        private final String name;
        @Nullable
        private final String time;
        private final int textWidth;
        /**
         * List-local pixels from layoutList; right is the column's right edge.
         */
        private int left;
        private int right;
        private int top;
        /**
         * Reveal alpha, written by renderList each frame before any pass reads it.
         */
        private float alpha;

        private ListRow(VaultModifierHudModel.Cell cell, String name, @Nullable String time,
                        int textWidth) {
            this.cell = cell;
            this.name = name;
            this.time = time;
            this.textWidth = textWidth;
        }

        VaultModifierHudModel.Cell cell() {
            return this.cell;
        }

        String name() {
            return this.name;
        }

        @Nullable
        String time() {
            return this.time;
        }

        int textWidth() {
            return this.textWidth;
        }
    }
}

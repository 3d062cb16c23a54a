/*
 * Draws bingo and collector boards from a Board record in three layouts. The compact and task-row
 * layouts both go through drawBoardAndStrip, which keeps one HudItemGoal per tile index in
 * `boxes`. Each frame it syncs every tile, then steps and draws only the strip's tiles, and the
 * mini board reads the same boxes for its gain flash. trackResetKey empties `boxes` whenever the
 * board's reset key changes, so each instance (BINGO, COLLECTOR, TASK_ROW) animates only its
 * current board. The expanded layout keeps no state: it scales the grid to fit a maximum size and
 * draws the header, cells, an optional closest-line frame and a footer.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.VaultOption;
import selnenor.vault.task.BingoLines;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a bingo or collector board in three forms:
 *
 * - **compact** - the tasks of the selected line, with a mini board in front of them.
 * - **task row** - every task in one strip, without the mini board.
 * - **expanded** - the whole board as a grid, centred horizontally on the origin.
 *
 * It reads the shared options (`BINGO_PROGRESS_BARS`, `BINGO_TASK_NAMES` and the others in {@link #SETTINGS})
 * instead of keeping separate ones.
 */
@OnlyIn(Dist.CLIENT)
public final class BingoBoardHud {
    /** The title the options are listed under in the settings screen. */
    public static final String SETTINGS_TITLE = "Bingo and Collector";

    /** One toggleable option. `onText` and `offText` replace On/Off when both are given. */
    public record Setting(VaultOption<Boolean> option, String name, String description,
                          @Nullable String onText, @Nullable String offText) {
        /**
         * The custom labels are used only when both are non-null, so BINGO_BIG_BOARD reads "Big"
         * or "Normal" while every other setting falls back to On and Off.
         */
        public String valueText() {
            boolean on = this.option.getValue();
            if (this.onText != null && this.offText != null) {
                return on ? this.onText : this.offText;
            }
            return on ? "On" : "Off";
        }

        /**
         * Sizes and drawing read the option again on every call, so the flipped value takes effect
         * on the next frame without any cached state to reset.
         */
        public void toggle() {
            this.option.setValue(!this.option.getValue());
        }
    }

    /** The options shown in the settings screen, in order. */
    public static final List<Setting> SETTINGS = List.of(
        new Setting(ModOptions.BINGO_BIG_BOARD, "Mini Board Size",
            "Size of the little board next to the tasks of your selected line.", "Big", "Normal"),
        new Setting(ModOptions.BINGO_PARTIAL_PROGRESS, "Progress on the Mini Board",
            "Tasks you have started fill up green on the little board, so you can see which lines are close.",
            null, null),
        new Setting(ModOptions.BINGO_PROGRESS_BARS, "Progress Bars",
            "A thin bar under every task, on the HUD and on the board you open with the bingo key.", null, null),
        new Setting(ModOptions.BINGO_TASK_NAMES, "Task Names on the HUD",
            "Writes each task's name under it on the HUD. The board you open with the bingo key always shows them.",
            null, null),
        new Setting(ModOptions.BINGO_CLOSEST_LINE, "Closest Line Hint",
            "On the board you open with the bingo key, a green frame marks the line with the fewest tasks left.",
            null, null)
    );

    /**
     * `done` picks the colours on its own, apart from the target's counts, and a null badge means
     * no badge is drawn.
     */
    public record Tile(HudItemGoal.Target target, Component name, @Nullable String badge, boolean done) {}

    /**
     * Tiles are in row-major order, so index = row * width + column. The list may be shorter than
     * width * height; the missing cells are skipped everywhere. resetKey is compared with equals
     * to decide when animation state is thrown away, and selectedLine is handed to
     * BingoLines.cells.
     */
    public record Board(Object resetKey, String title, int width, int height, List<Tile> tiles,
                        int selectedLine, int completedLines) {}

    /** Each instance keeps its own animation state. */
    public static final BingoBoardHud BINGO = new BingoBoardHud();
    public static final BingoBoardHud COLLECTOR = new BingoBoardHud();
    public static final BingoBoardHud TASK_ROW = new BingoBoardHud();

    /** Pixels between two cells of the mini board. */
    private static final int GAP = 1;

    /** The two cell sizes the mini board is drawn at. */
    private static final int CELL_NORMAL = 5;
    private static final int CELL_BIG = 8;

    /** Top of the mini board, and the gap between it and the strip. */
    private static final int BOARD_TOP = 2;
    /**
     * Horizontal space between the right edge of the mini board and the first strip slot.
     */
    private static final int STRIP_GAP = 8;

    /** Width of one task slot in the strip, and the height of the icon's centre. */
    private static final int PITCH = 30;
    private static final float ITEM_CENTER_Y = 10;

    /**
     * Keyed by tile index, not by target, so an animation stays with its position.
     * drawBoardAndStrip removes any entry whose index is past the end of the tile list.
     */
    private final Map<Integer, HudItemGoal> boxes = new HashMap<>();
    /**
     * Starts as null, so the first call always counts as a reset. resetKey itself must not be
     * null, because equals is called on it.
     */
    private Object seenResetKey;

    private BingoBoardHud() {
    }

    /** Side of one mini board cell. */
    private static int cellSize() {
        // Read on every call, so changing the option resizes the board on the next frame.
        return ModOptions.BINGO_BIG_BOARD.getValue() ? CELL_BIG : CELL_NORMAL;
    }

    /** Side of the mini board: the cells plus a gap before, between and after them. */
    private static int boardSize(int cells) {
        // For 5 cells: 5 * 5 + 6 * 1 = 31 at normal size, and 5 * 8 + 6 = 46 at big size.
        return cells * cellSize() + (cells + 1) * GAP;
    }

    /** The count under each item. */
    private static final float COUNT_CENTER_Y = 22;
    private static final float COUNT_SCALE = 0.75f;

    private static final float QUEUE_Y = 44;

    /** Height of the strip, without and with task names. */
    private static final int COMPACT_HEIGHT = 30;
    private static final int COMPACT_HEIGHT_WITH_NAMES = 46;

    private static final float BADGE_SCALE = 0.5f;
    /**
     * Moves the badge up and to the left of the icon centre that drawBadge is given.
     */
    private static final float BADGE_OFFSET_X = -9;
    private static final float BADGE_OFFSET_Y = -6;

    /** The expanded grid, and the most of the screen it is allowed to take. */
    private static final int CELL = 44;
    private static final int HEADER_HEIGHT = 14;
    private static final int FOOTER_HEIGHT = 12;
    private static final int FRAME_PAD = 3;
    /**
     * The scaled expanded board never grows past these two limits; expandedScale takes the tighter
     * of the two ratios.
     */
    private static final float MAX_EXPANDED_WIDTH = 294;
    private static final float MAX_EXPANDED_HEIGHT = 230;

    /** Positions inside an expanded cell. */
    private static final float CELL_ICON_Y = 11;
    private static final float CELL_COUNT_Y = 24.5f;
    private static final float CELL_BAR_Y = 29;
    private static final int CELL_BAR_INSET = 7;
    private static final float CELL_NAME_Y = 32;
    private static final float CELL_NAME_Y_NO_BAR = 29;
    /** The wrap width of a cell's name, before the name is scaled down. */
    private static final int CELL_NAME_WRAP_WIDTH = 80;
    private static final float CELL_DONE_ICON_ALPHA = 0.6f;
    private static final float CELL_CHECK_SIZE = 10;

    private static final float FOOTER_SCALE = 0.75f;
    private static final float LINES_GAP = 6;

    /** Background of the mini board. */
    private static final int BOARD_BACK_ARGB = 0x8C000000;
    /** A mini board cell that is not done. */
    private static final int CELL_OPEN_ARGB = 0x1AFFFFFF;
    /** A done mini board cell. */
    private static final int CELL_DONE_ARGB = 0xD955FF55;
    /** Progress colours of the mini board. */
    private static final int CELL_PARTIAL_ARGB = 0x7355FF55; /* fill of a started task */
    private static final int CELL_GAIN_ARGB = 0x59FFFFFF;    /* flash over a cell that just gained progress */
    /** Tint over the cells of the selected line. */
    private static final int LINE_FILL_ARGB = 0x59FFD34E;
    /** Background of the expanded board. */
    private static final int EXPANDED_BACK_ARGB = 0x99000000;
    /** An expanded cell. */
    private static final int EXPANDED_CELL_ARGB = 0x12FFFFFF;
    /** Tint over a done expanded cell. */
    private static final int EXPANDED_DONE_ARGB = 0x4055FF55;
    /**
     * SELECTED_LINE_ARGB tints the selected line's cells, and CLOSEST_ARGB colours the outline
     * drawn around the closest line.
     */
    private static final int SELECTED_LINE_ARGB = 0x64FFFF00;
    private static final int CLOSEST_ARGB = 0xD955FF55;

    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int GREY_RGB = 0xAAAAAA;
    private static final int GREEN_RGB = 0x55FF55;
    private static final int NAME_RGB = 0xCCCCCC;
    private static final int NAME_DONE_RGB = 0x3BB143;

    /** How long a mini board cell flashes after it gained progress. */
    private static final double GAIN_FLASH_MS = 280;

    /** Footer of the expanded board. */
    private static final Component SCROLL_HINT = new TextComponent("Scroll to pick a line");

    /** No highlighted line. */
    private static final int[] NO_LINE = new int[0];

    /** Task names under the items in the strip. */
    private static final float NAME_Y_UNDER_BAR = 30;
    private static final float NAME_Y_UNDER_COUNT = 27;
    private static final float NAME_SCALE = 0.5f;
    private static final int NAME_WRAP_WIDTH = 58;

    /**
     * Returns true only when the key changes. The caller passes that result to sync as the
     * first-frame flag, and every box is then rebuilt from scratch.
     */
    private boolean trackResetKey(Object resetKey) {
        if (resetKey.equals(this.seenResetKey)) return false;
        this.boxes.clear();
        this.seenResetKey = resetKey;
        return true;
    }

    // =====================================================================================================
    // Compact - the selected line's tasks next to the mini board.
    // =====================================================================================================

    /** Width of the compact view: mini board, gap and strip. */
    public static int compactWidth(int columns, int rows) {
        // The strip gets max(columns, rows) slots so it can hold either a full row or a full
        // column. On a 5x5 board at normal size: 31 + 8 + 150 = 189.
        return boardSize(columns) + STRIP_GAP + PITCH * Math.max(columns, rows);
    }

    public static int compactHeight(int rows) {
        // The result is the taller of the strip and the mini board. With 5 rows at normal size, 2
        // + 31 = 33 beats the 30-pixel strip; with names on, 46 wins.
        int strip = ModOptions.BINGO_TASK_NAMES.getValue() ? COMPACT_HEIGHT_WITH_NAMES : COMPACT_HEIGHT;
        return Math.max(strip, BOARD_TOP + boardSize(rows));
    }

    public void renderCompact(PoseStack poseStack, Board board) {
        // The same cells serve as both the strip and the highlight, so the strip shows exactly the
        // highlighted line, in the order BingoLines.cells returns.
        int[] line = BingoLines.cells(board.width(), board.height(), board.selectedLine());
        this.drawBoardAndStrip(poseStack, board, line, line, ModOptions.BINGO_TASK_NAMES.getValue(), true);
    }

    // =====================================================================================================
    // Task row - every task in one strip, without the mini board.
    // =====================================================================================================

    /** The task row always shows names. */
    public static int taskRowHeight() {
        return COMPACT_HEIGHT_WITH_NAMES;
    }

    public void renderTaskRow(PoseStack poseStack, Board board) {
        // Every tile index is used, in list order, with no highlight and names always on; the mini
        // board is left out.
        int[] everyTile = IntStream.range(0, board.tiles().size()).toArray();
        this.drawBoardAndStrip(poseStack, board, everyTile, NO_LINE, true, false);
    }

    /**
     * Draws the strip of the given tiles, centred on the origin, with the mini board in front of it when asked.
     * Tiles outside the strip are synced as ended.
     */
    private void drawBoardAndStrip(PoseStack poseStack, Board board, int[] stripTiles, int[] highlightedLine,
                                    boolean names, boolean withMiniBoard) {
        // This one time value is shared by sync, step, draw and the mini board flash, so every
        // part of the frame agrees on the time.
        double nowMs = Util.m_137550_();
        boolean firstFrame = this.trackResetKey(board.resetKey());
        List<Tile> tiles = board.tiles();

        // Boxes for tiles that no longer exist are dropped, so a board that shrank keeps no stale
        // animation.
        this.boxes.keySet().removeIf(boxIndex -> boxIndex >= tiles.size());
        for (int index = 0; index < tiles.size(); index++) {
            // Every tile gets a box and is synced, not only the strip's tiles; tiles outside the
            // strip are passed true as ended. The mini board flash looks up landedAtMs for any
            // index, which is why every tile needs a box.
            this.boxes.computeIfAbsent(index, key -> new HudItemGoal())
                    .sync(tiles.get(index).target(), firstFrame,
                            !BingoLines.contains(stripTiles, index), nowMs);
        }

        // The mini board and its gap count toward the width only when the board is drawn.
        int boardAndGapWidth = withMiniBoard ? boardSize(board.width()) + STRIP_GAP : 0;
        int totalWidth = boardAndGapWidth + PITCH * stripTiles.length;
        // Centres the whole block on the origin. Compact 5x5 with a row selected: 31 + 8 + 5 * 30
        // = 189, so left = -94.5.
        float left = -totalWidth / 2.0f;

        if (withMiniBoard) {
            this.drawMiniBoard(poseStack, BOARD_TOP, Math.round(left), board, highlightedLine, nowMs);
        }

        HudItemGoal.Look look = compactLook();
        float stripLeft = left + boardAndGapWidth;
        for (int slot = 0; slot < stripTiles.length; slot++) {
            int index = stripTiles[slot];
            // BingoLines may return an index past a short tile list. That slot stays empty but
            // still takes its PITCH, because x is computed from the slot number.
            if (index >= tiles.size()) continue;
            Tile tile = tiles.get(index);
            HudItemGoal box = this.boxes.get(index);
            // Slot centre: slot 0 sits at stripLeft + 15 and slot 1 at stripLeft + 45.
            float x = stripLeft + slot * PITCH + PITCH / 2.0f;

            // step runs before draw so that the icon is drawn from this frame's updated state.
            box.step(tile.target(), x, look, nowMs);
            box.draw(poseStack, tile.target(), x, look, nowMs);

            drawBadge(poseStack, tile, x, ITEM_CENTER_Y);
            if (names) {
                // With bars on, the name sits at 30, below the bar; without bars it moves up to
                // 27, just under the count.
                drawName(poseStack, tile, x, look.barWidth() > 0 ? NAME_Y_UNDER_BAR : NAME_Y_UNDER_COUNT, NAME_WRAP_WIDTH);
            }
        }
    }

    // =====================================================================================================
    // Mini board.
    // =====================================================================================================

    private void drawMiniBoard(PoseStack poseStack, int top, int left,
                                Board board, int[] line, double nowMs) {
        // Read once, so every cell in this frame uses the same size as the width and height
        // computed from it.
        int cell = cellSize();
        int width = boardSize(board.width());
        int height = boardSize(board.height());
        boolean partial = ModOptions.BINGO_PARTIAL_PROGRESS.getValue();
        GuiComponent.m_93172_(poseStack, left, top, left + width, top + height, BOARD_BACK_ARGB);

        for (int row = 0; row < board.height(); row++) {
            for (int column = 0; column < board.width(); column++) {
                int index = row * board.width() + column;
                if (index >= board.tiles().size()) continue;
                Tile tile = board.tiles().get(index);
                // At normal size, column 2 starts at left + 1 + 2 * 6 = left + 13.
                int x = left + GAP + column * (cell + GAP);
                int y = top + GAP + row * (cell + GAP);
                if (tile.done()) {
                    GuiComponent.m_93172_(poseStack, x, y, x + cell, y + cell, CELL_DONE_ARGB);
                } else {
                    GuiComponent.m_93172_(poseStack, x, y, x + cell, y + cell, CELL_OPEN_ARGB);

                    HudItemGoal box = this.boxes.get(index);
                    if (box != null && GuiMotion.playingProgress(nowMs - box.landedAtMs(), GAIN_FLASH_MS) >= 0) {
                        GuiComponent.m_93172_(poseStack, x, y, x + cell, y + cell, CELL_GAIN_ARGB);
                    }

                    // The fill rises from the bottom of the cell. With a 5-pixel cell, a share of
                    // 0.3 gives round(1.5) = 2 pixels; a share of 0.05 rounds to 0, and the max
                    // raises it to 1, so any started task shows at least one pixel.
                    float share = shareOf(tile);
                    if (partial && share > 0) {
                        int filled = Math.max(1, Math.round(cell * share));
                        GuiComponent.m_93172_(poseStack, x, y + cell - filled, x + cell, y + cell, CELL_PARTIAL_ARGB);
                    }
                }
                // The line tint is drawn after the done or open fill, so the highlight shows over
                // both kinds of cell.
                if (BingoLines.contains(line, index)) {
                    GuiComponent.m_93172_(poseStack, x, y, x + cell, y + cell, LINE_FILL_ARGB);
                }
            }
        }
    }

    /** Look of the strip; the bars only show when the option is on. */
    private static HudItemGoal.Look compactLook() {
        boolean bars = ModOptions.BINGO_PROGRESS_BARS.getValue();
        // A bar width of 0 when bars are off is also what drawBoardAndStrip checks to decide how
        // high to place the names.
        return new HudItemGoal.Look(PITCH, ITEM_CENTER_Y, GAP, COUNT_CENTER_Y, COUNT_SCALE, QUEUE_Y,
                0, 0, false, 0, true, false, BAR_Y, bars ? BAR_WIDTH : 0, BAR_HEIGHT);
    }

    /**
     * These are compile-time constants, so declaring them after compactLook, which reads them,
     * changes nothing.
     */
    private static final float BAR_Y = 26;
    private static final int BAR_WIDTH = 20;
    private static final int BAR_HEIGHT = 2;

    // =====================================================================================================
    // Expanded - the whole board as a grid.
    // =====================================================================================================

    /** Size of the expanded board after scaling. */
    public static int expandedWidth(int columns, int rows) {
        // For 5x5: raw 226 by 252, scale min(294 / 226, 230 / 252) ≈ 0.913, giving a width of
        // round(206.3) = 206 and a height of 230.
        return Math.round((CELL * columns + FRAME_PAD * 2) * expandedScale(columns, rows));
    }

    public static int expandedHeight(int columns, int rows) {
        int raw = HEADER_HEIGHT + CELL * rows + FOOTER_HEIGHT + FRAME_PAD * 2;
        return Math.round(raw * expandedScale(columns, rows));
    }

    private static float expandedScale(int columns, int rows) {
        float rawWidth = CELL * columns + FRAME_PAD * 2;
        float rawHeight = HEADER_HEIGHT + CELL * rows + FOOTER_HEIGHT + FRAME_PAD * 2;
        // The scale can be above 1, so small boards are enlarged. For 3x3: min(294 / 138, 230 /
        // 164) ≈ 1.40.
        return Math.min(MAX_EXPANDED_WIDTH / rawWidth, MAX_EXPANDED_HEIGHT / rawHeight);
    }

    /** Centred horizontally on the origin, scaled to fit the maximum size. */
    public void renderExpanded(PoseStack poseStack, Board board) {
        int columns = board.width();
        int rows = board.height();
        float scale = expandedScale(columns, rows);
        int gridWidth = CELL * columns;
        int gridHeight = CELL * rows;
        boolean bars = ModOptions.BINGO_PROGRESS_BARS.getValue();

        // The pose pushed here is popped at the end of this method, and everything between is
        // drawn in unscaled board units.
        poseStack.m_85836_();
        // The board is drawn from its left edge, so shift half of it to the left before the scale is applied.
        poseStack.m_85837_(-scale * (gridWidth + FRAME_PAD * 2) / 2.0f, scale * FRAME_PAD, 0.0D);
        poseStack.m_85841_(scale, scale, 1.0f);
        // After the scale, this shift is in board units, so grid x = 0 lies one FRAME_PAD inside
        // the background's left edge.
        poseStack.m_85837_(FRAME_PAD, 0.0D, 0.0D);

        int totalWidth = gridWidth + FRAME_PAD * 2;
        int totalHeight = HEADER_HEIGHT + gridHeight + FOOTER_HEIGHT;
        // The background reaches one FRAME_PAD past the grid on the left, right and top, and ends
        // at the bottom of the footer.
        GuiComponent.m_93172_(poseStack, -FRAME_PAD, -FRAME_PAD, totalWidth - FRAME_PAD,
                totalHeight, EXPANDED_BACK_ARGB);

        this.drawHeader(poseStack, board);

        // Grid rows start right below the header.
        int top = HEADER_HEIGHT;
        List<Tile> tiles = board.tiles();
        int[] selected = BingoLines.cells(columns, rows, board.selectedLine());
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                if (index >= tiles.size()) continue;
                drawCell(poseStack, tiles.get(index), column * CELL, top + row * CELL, bars,
                        BingoLines.contains(selected, index));
            }
        }

        // The frame is drawn after all the cells so that neighbouring cell fills cannot cover it.
        if (ModOptions.BINGO_CLOSEST_LINE.getValue()) {
            int closest = closestLine(board);
            if (closest >= 0) {
                BingoBoardHud.drawLineFrame(poseStack, board, closest, top, CLOSEST_ARGB);
            }
        }

        // The hint is centred under the grid. For 5 rows it sits at 14 + 220 + 6 = 240.
        HudItemGoal.drawCentered(poseStack, SCROLL_HINT, gridWidth / 2.0f, top + gridHeight + LINES_GAP,
                FOOTER_SCALE, GREY_RGB, 1.0f, true);
        poseStack.m_85849_();
    }

    private void drawHeader(PoseStack poseStack, Board board) {
        Component title = new TextComponent(board.title());
        int lines = board.completedLines();
        // Only exactly 1 is singular, so the header reads "0 lines", "1 line", "2 lines".
        Component count = new TextComponent(lines + (lines == 1 ? " line" : " lines"));
        Font font = Minecraft.m_91087_().f_91062_;
        float titleWidth = font.m_92852_(title);

        font.m_92763_(poseStack, title, 0, BOARD_TOP, WHITE_RGB);
        // The count follows the title, LINES_GAP pixels after its measured width, and is grey
        // until at least one line is complete.
        font.m_92763_(poseStack, count, titleWidth + LINES_GAP, BOARD_TOP,
                lines > 0 ? GREEN_RGB : GREY_RGB);
    }

    /** One expanded cell: background, icon, check on a done one, badge, count, bar and name. */
    private void drawCell(PoseStack poseStack, Tile tile, int x, int y, boolean bars, boolean selected) {
        float centre = x + CELL / 2.0f;

        // Each fill is inset by one pixel, so neighbouring cells show a 2-pixel seam of the board
        // background between them.
        GuiComponent.m_93172_(poseStack, x + 1, y + 1, x + CELL - 1, y + CELL - 1, EXPANDED_CELL_ARGB);
        // The tints stack in order: base, then selected, then done, so a done cell in the selected
        // line carries both translucent colours.
        if (selected) {
            GuiComponent.m_93172_(poseStack, x + 1, y + 1, x + CELL - 1, y + CELL - 1, SELECTED_LINE_ARGB);
        }
        if (tile.done()) {
            GuiComponent.m_93172_(poseStack, x + 1, y + 1, x + CELL - 1, y + CELL - 1, EXPANDED_DONE_ARGB);
        }

        HudItemGoal.drawIcon(poseStack, tile.target(), centre, y + CELL_ICON_Y, 1.0f,
                tile.done() ? CELL_DONE_ICON_ALPHA : 1.0f);
        // The origin icon is drawn only when the target has one and the scavenger-origin option is
        // on.
        if (tile.target().originIcon() != null && ModOptions.SHOW_SCAVENGER_ORIGIN.getValue()) {
            HudItemGoal.drawOriginIcon(poseStack, tile.target().originIcon(), centre, y + CELL_ICON_Y);
        }
        if (tile.done()) {
            // With a check size of 10, the check sits 2 pixels right of and 1 pixel above the icon
            // centre.
            HudItemGoal.drawCheck(poseStack, centre + CELL_CHECK_SIZE / 5.0f, y + CELL_ICON_Y - CELL_CHECK_SIZE / 10.0f, CELL_CHECK_SIZE);
        }
        drawBadge(poseStack, tile, centre, y + CELL_ICON_Y);

        HudItemGoal.Target target = tile.target();
        // Clamped so that over-collection shows, for example, 12 of 10 as 10/10, the same cap
        // shareOf applies to the bar.
        int current = Math.min(target.current(), target.total());
        HudItemGoal.drawCentered(poseStack, new TextComponent(current + "/" + target.total()),
                centre, y + CELL_COUNT_Y, FOOTER_SCALE, tile.done() ? GREEN_RGB : WHITE_RGB, 1.0f, false);

        if (bars) {
            // The bar is 44 - 2 * 7 = 30 pixels wide and centred in the cell.
            HudItemGoal.drawBar(poseStack, centre, y + CELL_BAR_Y, CELL - 2 * CELL_BAR_INSET, 2,
                    shareOf(tile), tile.done());
        }
        // The wrap width of 80 is applied before the 0.5 scale, so a name takes at most about 40
        // pixels and fits inside the 44-pixel cell.
        drawName(poseStack, tile, centre, y + (bars ? CELL_NAME_Y : CELL_NAME_Y_NO_BAR),
                CELL_NAME_WRAP_WIDTH);
    }

    // =====================================================================================================
    // Shared parts.
    // =====================================================================================================

    /** The badge sits at a fixed offset from the icon's centre. */
    private static void drawBadge(PoseStack poseStack, Tile tile, float centerX, float iconCenterY) {
        if (tile.badge() == null) return;
        HudItemGoal.drawCentered(poseStack, new TextComponent(tile.badge()),
                centerX + BADGE_OFFSET_X, iconCenterY + BADGE_OFFSET_Y, BADGE_SCALE, WHITE_RGB, 1.0f, true);
    }

    /**
     * The task's name in its own colour (or the done colour once the task is done), scaled down and wrapped to at
     * most two lines.
     */
    private static void drawName(PoseStack poseStack, Tile tile, float centerX, float y, int wrapWidth) {
        TextColor own = tile.name().m_7383_().m_131135_();
        // Colour priority: done always wins, then the name's own colour, and NAME_RGB when it has
        // none.
        int tint = tile.done() ? NAME_DONE_RGB : own == null ? NAME_RGB : own.m_131265_();
        Component name = tile.name().m_6881_().m_130948_(Style.f_131099_.m_178520_(tint));

        poseStack.m_85836_();
        // The translate comes before the scale, so the wrap width and the 10-unit line step are in
        // unscaled units; on screen the lines are 5 pixels apart.
        poseStack.m_85837_(centerX, y, 0.0D);
        poseStack.m_85841_(NAME_SCALE, NAME_SCALE, 1.0f);

        Font font = Minecraft.m_91087_().f_91062_;
        List<FormattedCharSequence> lines = font.m_92923_(name, wrapWidth);
        // Only the first two wrapped lines are drawn, and any further text is dropped.
        for (int line = 0; line < lines.size() && line < 2; line++) {
            FormattedCharSequence text = lines.get(line);
            // Each line is centred on the translated origin by shifting it left by half its own
            // width.
            font.m_92744_(poseStack, text, -font.m_92724_(text) / 2.0f, line * 10.0f, WHITE_RGB);
        }
        poseStack.m_85849_();
    }

    private static float shareOf(Tile tile) {
        HudItemGoal.Target target = tile.target();
        // A total of 0 or less gives 0, so nothing is divided by zero. The ratio is clamped to 1,
        // so 3 of 4 gives 0.75 and 7 of 4 gives 1.
        return target.total() <= 0 ? 0 : Mth.m_14036_((float) target.current() / target.total(), 0.0f, 1.0f);
    }

    /** The line with the fewest tasks left, or -1 when every line is done. */
    private static int closestLine(Board board) {
        // The strict < keeps the first line found among equal counts. Finished lines (0 left) are
        // never chosen, so -1 comes back when all are done or the board has no lines.
        int best = -1;
        int bestLeft = Integer.MAX_VALUE;
        for (int line = 0; line < BingoLines.count(board.width(), board.height()); line++) {
            int left = 0;
            for (int index : BingoLines.cells(board.width(), board.height(), line)) {
                // Indexes past the end of the tile list are not counted as tasks left.
                if (index < board.tiles().size() && !board.tiles().get(index).done()) {
                    left++;
                }
            }
            if (left > 0 && left < bestLeft) {
                bestLeft = left;
                best = line;
            }
        }
        return best;
    }

    private static void drawLineFrame(PoseStack poseStack, Board board, int line, int top, int argb) {
        int[] cells = BingoLines.cells(board.width(), board.height(), line);
        // The line's two ends are taken from the first and last cells BingoLines returns, so the
        // method relies on that array being non-empty.
        int first = cells[0];
        int last = cells[cells.length - 1];
        int firstRow = first / board.width();
        int firstColumn = first % board.width();
        int lastRow = last / board.width();
        int lastColumn = last % board.width();

        // A row or column is framed as one rectangle. Row 2 of a 5-wide board covers cells 10 to
        // 14: x = 0, y = top + 88, 220 by 44.
        if (firstRow == lastRow || firstColumn == lastColumn) {
            int x = Math.min(firstColumn, lastColumn) * CELL;
            int y = top + Math.min(firstRow, lastRow) * CELL;
            outline(poseStack, x, y, (Math.abs(lastColumn - firstColumn) + 1) * CELL,
                    (Math.abs(lastRow - firstRow) + 1) * CELL, argb);
            return;
        }

        // A diagonal is no rectangle - its cells are framed one by one.
        for (int index : cells) {
            // Each diagonal cell is framed separately, one CELL square at its row and column.
            outline(poseStack, index % board.width() * CELL, top + index / board.width() * CELL,
                    CELL, CELL, argb);
        }
    }

    /**
     * The side edges are shortened by one pixel at each end, so the corners are not drawn twice;
     * with a translucent colour such as CLOSEST_ARGB, doubled corners would look darker.
     */
    private static void outline(PoseStack poseStack, int x, int y, int width, int height, int argb) {
        GuiComponent.m_93172_(poseStack, x, y, x + width, y + 1, argb);
        GuiComponent.m_93172_(poseStack, x, y + height - 1, x + width, y + height, argb);
        GuiComponent.m_93172_(poseStack, x, y + 1, x + 1, y + height - 1, argb);
        GuiComponent.m_93172_(poseStack, x + width - 1, y + 1, x + width, y + height - 1, argb);
    }
}

/*
 * Draws a scrollable, reorderable list inside a canvas rect and turns mouse input on it into calls
 * on a caller-supplied Actions. Each draw caches geometry that the input callbacks and find later
 * read: the canvas origin, the list top and height, the content top, the row width and the row
 * count. So a draw has to run before those callbacks give sensible results. A press on a row
 * records the source index through startDrag, drag events move the target through dragOnList, and
 * release reports a move through endDrag. One OptionsScroll is driven by the wheel, the drag edge
 * bands, find and the scrollbar.
 */
package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * A scrollable, drag-reorderable list of rows: a black inset box with a slim scrollbar,
 * zebra-striped rows, a left status strip per row, and a white drop indicator while dragging. The
 * dragged row is drawn faded in place while a clone follows the cursor.
 *
 * <p>The list only draws; the caller owns the data and the meaning of the {@link Actions}. Rows are
 * {@link Row} records; the row whose index equals the linked row gets the hover highlight.
 */
public final class CanvasPlanList {
    /** Height of one row. */
    public static final int ROW_HEIGHT = 17;
    /** Row hit-id prefix; row hits are {@code row:0}, {@code row:1}, … */
    public static final String ROW_PREFIX = "row:";

    /** Width taken from the rows when the scrollbar shows. */
    private static final int SCROLLBAR_SPACE = 8;
    /**
     * The scrollbar is drawn 7px in from the box's right edge, inside the 8px the rows give up
     * when it shows.
     */
    private static final int SCROLLBAR_INSET = 7;
    private static final int ROW_STRIP_WIDTH = 2;
    private static final int ROW_ICON_X = 4;
    /**
     * The title starts 23px in, clear of the 16px icon drawn at x 4.
     */
    private static final int ROW_TEXT_X = 23;
    private static final int ROW_TEXT_Y = 5;
    private static final int ROW_RIGHT_PADDING = 3;
    private static final int ROW_COLUMN_GAP = 6;
    private static final int ROW_TITLE_GAP = 5;
    private static final int MARK_GAP = 3;
    /** Drag edge-scroll band and step. */
    private static final int DRAG_EDGE = 6;
    /**
     * The step is applied once per draw while the cursor is in the band, so edge-scroll speed
     * follows the draw rate.
     */
    private static final float DRAG_SCROLL_STEP = 3f;
    /** Empty-message wrapping. */
    private static final int EMPTY_TEXT_MARGIN = 12;
    /**
     * Line pitch of the wrapped empty message; three lines take 30px and are centred on the box's
     * middle.
     */
    private static final int EMPTY_LINE_STEP = 10;
    private static final int HIGHLIGHT_RGB = 0xFFFFFF;
    private static final int FLOATING_ROW_RGB = 0x101010;
    private static final int LIST_HINT_RGB = 0x8B8B8B;
    private static final float ROW_STRIPE_ALPHA = 0.035f;
    private static final float ROW_HOVER_ALPHA = 0.14f;
    private static final float FIND_FLASH_ALPHA = 0.45f;
    private static final float DRAGGED_OPACITY = 0.3f;
    private static final float UNDERLINE_ALPHA = 0.7f;
    /** Find-row flash length. */
    private static final long FIND_FLASH_MS = 520L;
    /** Enter animation for a newly added row: fade in + a short horizontal settle. */
    private static final long ENTER_MS = 220L;
    private static final float ENTER_SLIDE = 18f;
    /** The count-change pop. */
    private static final long COUNT_POP_MS = 260L;
    private static final float COUNT_POP_FROM = 1.5f;

    /** Everything one row paints. */
    public record Row(
            ItemStack icon,
            int stripRgb,
            String title,
            int titleRgb,
            String mark,
            int markRgb,
            String count,
            int countRgb,
            String size,
            int sizeRgb,
            int underlineRgb,
            /* Time in ms when the row was added, or 0 — fades and settles it in. */
            long addedAtMs,
            /* Count pulse key ("" = never pops). */
            String pulseKey) {
        /**
         * drawRow draws the underline for any underlineRgb except exactly this value.
         */
        public static final int NO_UNDERLINE = -1;
    }

    /** Row callbacks; the caller keeps the meaning. */
    public interface Actions {
        /**
         * Receives the index of the row whose hit was clicked, as registered in drawRow.
         */
        void click(int row);

        void rightClick(int row);

        /** Drop onto another row: the row at {@code from} moves to index {@code to}. */
        void move(int from, int to);

        /** Left-click on the list background. */
        void dropCarried();

        /** Whether something is being held; no drag starts then. */
        boolean holdingSomething();
    }

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final GreedScreenEffects effects;
    private final OptionsWidgets widgets;
    /** State namespace for this list (scrollbar + shake keys). */
    private final String listId;
    private final OptionsScroll scroll = new OptionsScroll();
    /**
     * Source row of a press that may become a drag, or -1. Both endDrag and draw reset it, draw
     * doing so whenever the mouse is up.
     */
    private int dragFrom = -1;
    /**
     * Drop target index while dragging. It starts equal to dragFrom, and dragOnList keeps it
     * within 0..rowCount-1.
     */
    private int dragTo = -1;
    /**
     * Distance from the pressed row's top to the cursor, so the floating clone keeps the point
     * where it was grabbed.
     */
    private float dragGrabOffset;
    /** Metrics cached from the last draw for mouse math in {@link #dragOnList}. */
    private float contentTop;
    private float rowWidth;
    private int rowCount;
    /** Screen y of the canvas origin (for the canvas y of the mouse). */
    private float originY;
    /** Geometry the last {@link #draw} laid out. */
    private float listY;
    private float listHeight;

    public CanvasPlanList(
            OptionsCanvas canvas, OptionsInput input, GreedScreenEffects effects, String listId) {
        this.canvas = canvas;
        this.input = input;
        this.effects = effects;
        this.widgets = new OptionsWidgets(canvas, input);
        this.listId = listId;
    }

    /** The list's hit and shake id. */
    public String listId() {
        return listId;
    }

    /** The hit id of row {@code index}. */
    public static String rowId(int index) {
        return ROW_PREFIX + index;
    }

    /** The row index behind a hit id under {@code prefix}, or {@code -1} when it isn't one. */
    public static int rowOf(@Nullable String hitId, String prefix) {
        // Returns -1 for null, a different prefix or a tail that is not an integer. For example,
        // "row:12" gives 12 and "row:x" gives -1.
        if (hitId == null || !hitId.startsWith(prefix)) return -1;
        try {
            return Integer.parseInt(hitId.substring(prefix.length()));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Whether a row is lifted and following the cursor. */
    public boolean isDragging() {
        // Needs all three conditions: a row was pressed, the button is still down, and the press
        // has moved. A plain click therefore never lifts a row.
        return dragFrom >= 0 && input.isMouseDown() && input.lastPressDragged();
    }

    /** The lifted source row's index while {@link #isDragging}, otherwise {@code -1}. */
    public int draggedRow() {
        return isDragging() ? dragFrom : -1;
    }

    /** Scroll so the row sits mid-viewport and flash it. */
    public void find(int row) {
        // Puts the row's top half of the free space (inner height minus one row) below the
        // viewport top. For example, row 10 in a 102px box targets 170 - 41.5 = 128.5. The floor
        // of 0 covers the first rows.
        scroll.setTarget(Math.max(0f, row * ROW_HEIGHT - (listHeight - 2f - ROW_HEIGHT) / 2f));
        effects.flash(rowId(row), input.now());
    }

    /** The list panel itself shakes. */
    public void shake() {
        effects.shake(listId, input.now());
    }

    private float mouseCanvasY() {
        // Converts the screen mouse y to canvas y using the origin cached by the last draw.
        return (float) input.mouseY() - originY;
    }

    /**
     * Draws the list box and its rows into the given canvas rect, and registers every hit.
     *
     * @param linkedRow the row that gets the link highlight; {@code -1} for none
     */
    public void draw(
            float x,
            float y,
            float width,
            float height,
            List<Row> rows,
            int linkedRow,
            String emptyText,
            Actions actions,
            long now) {
        // Cached so that mouse callbacks between draws can turn the screen mouse y into canvas
        // coordinates.
        this.originY = canvas.toScreen(0f, 0f, 0f, 0f).y();
        this.listY = y;
        this.listHeight = height;
        // Clears any leftover drag source whenever the mouse is up, independently of endDrag, so
        // dragFrom never carries into a later press.
        if (dragFrom >= 0 && !input.isMouseDown()) dragFrom = -1;
        // The whole list box shakes.
        float drawX = x + effects.shakeOffset(listId, now);

        float contentHeight = rows.size() * ROW_HEIGHT;
        // Content can scroll by however much it exceeds the inner height (box minus a 1px border
        // on each side). For example, 10 rows are 170px, so a 102px box gives maxScroll 70.
        float maxScroll = Math.max(0f, contentHeight - (height - 2f));
        boolean dragging = isDragging();
        if (dragging) {
            float my = mouseCanvasY();
            // While dragging, a cursor within 6px of the top or bottom edge nudges the scroll
            // every draw, before update is given the current limit.
            if (my < y + DRAG_EDGE) scroll.scrollBy(-DRAG_SCROLL_STEP);
            else if (my > y + height - DRAG_EDGE) scroll.scrollBy(DRAG_SCROLL_STEP);
        }
        scroll.update(maxScroll, input.deltaSeconds());

        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, drawX, y, width, height);
        // Clicking the list background drops what is carried.
        input.hit(canvas, listId, drawX, y, width, height)
                .scrollsList(direction -> scroll.scrollBy(direction * ROW_HEIGHT))
                .onClick(actions::dropCarried);

        // Rows span to the box's inner edge, leaving room for the scrollbar when it shows.
        rowWidth = width - 2f - (maxScroll > 0f ? SCROLLBAR_SPACE : 0);
        // Rounding the shown scroll keeps rows on whole pixels, and the +1 skips the top border.
        // dragOnList uses this same value, so drop targets match the drawn rows.
        contentTop = y + 1f - Math.round(scroll.shown());
        rowCount = rows.size();

        // Clip the rows to the box interior; off-screen rows are skipped.
        canvas.pushClip(drawX + 1f, y + 1f, width - 2f, height - 2f);
        for (int i = 0; i < rows.size(); i++) {
            float rowY = contentTop + i * ROW_HEIGHT;
            // Rows outside the clip are skipped entirely, so they register no hits either.
            if (!canvas.isVisible(drawX + 1f, rowY, rowWidth, ROW_HEIGHT)) continue;
            boolean lifted = dragging && i == dragFrom;
            // The source row stays in place at 30% opacity. It is drawn with register false, so it
            // has no hit and no hover while lifted.
            if (lifted) canvas.pushOpacity(DRAGGED_OPACITY);
            drawRow(rows.get(i), i, drawX + 1f, rowY, linkedRow, now, !lifted, actions);
            if (lifted) canvas.popOpacity();
        }
        if (dragging && dragTo != dragFrom) {
            // The line marks the edge where the row will land: below the target when moving down,
            // above it when moving up. For example, 2 to 5 draws at boundary 6, and 5 to 2 draws
            // at boundary 2.
            int boundary = dragTo > dragFrom ? dragTo + 1 : dragTo;
            canvas.fill(drawX + 1f, contentTop + boundary * ROW_HEIGHT - 1f, rowWidth, 1f, HIGHLIGHT_RGB);
        }
        if (rows.isEmpty()) {
            // The wrap width leaves 12px in total for side margins.
            List<String> lines = canvas.wrap(emptyText, Math.round(width) - EMPTY_TEXT_MARGIN);
            // Centres the text block vertically; for example, two lines start 10px above the box's
            // middle.
            float lineY = y + height / 2f - lines.size() * EMPTY_LINE_STEP / 2f;
            for (int i = 0; i < lines.size(); i++) {
                canvas.textCentered(
                        lines.get(i), drawX + width / 2f, lineY + i * EMPTY_LINE_STEP, LIST_HINT_RGB, true);
            }
        }
        canvas.popClip();
        // Drawn after popClip so the bar is not clipped, and only when there is something to
        // scroll.
        if (maxScroll > 0f) {
            widgets.slimScrollbar(
                    listId + ":bar",
                    drawX + width - SCROLLBAR_INSET,
                    y + 1f,
                    height - 2f,
                    maxScroll,
                    scroll);
        }

        // The lifted clone follows the cursor, clamped to the box.
        if (dragging && dragFrom < rows.size()) {
            // The clone's top follows the cursor minus the grab offset, held between the inner top
            // and the lowest spot where a full row still fits above the bottom border.
            float cloneY = Mth.m_14036_(
                    mouseCanvasY() - dragGrabOffset, y + 1f, y + height - 1f - ROW_HEIGHT);
            // Opaque backing so the rows underneath do not show through the clone.
            canvas.fill(drawX + 1f, cloneY, rowWidth, ROW_HEIGHT, FLOATING_ROW_RGB);
            // Linked row -1 and register false: the clone never gets the link highlight and
            // registers no hit.
            drawRow(rows.get(dragFrom), dragFrom, drawX + 1f, cloneY, -1, now, false, actions);
            // 1px white lines above and below the clone.
            canvas.fill(drawX + 1f, cloneY - 1f, rowWidth, 1f, HIGHLIGHT_RGB);
            canvas.fill(drawX + 1f, cloneY + ROW_HEIGHT, rowWidth, 1f, HIGHLIGHT_RGB);
        }
    }

    private void drawRow(
            Row row, int index, float x, float y, int linkedRow, long now, boolean register, Actions actions) {
        String id = rowId(index);
        float width = rowWidth;
        // Hover is suppressed during any drag, so only the drop line marks a target.
        boolean hovered = register && !isDragging() && input.isHovered(id);
        // Odd rows get a faint white stripe.
        if (index % 2 == 1) canvas.fill(x, y, width, ROW_HEIGHT, HIGHLIGHT_RGB, ROW_STRIPE_ALPHA);
        if (hovered || index == linkedRow) canvas.fill(x, y, width, ROW_HEIGHT, HIGHLIGHT_RGB, ROW_HOVER_ALPHA);
        // Find-row flash.
        float flash = effects.flashAmount(id, now, FIND_FLASH_MS);
        if (flash > 0f) {
            // Flash alpha scales with the amount flashAmount reports for this row's id.
            canvas.fill(x, y, width, ROW_HEIGHT, HIGHLIGHT_RGB, FIND_FLASH_ALPHA * flash);
        }
        canvas.fill(x, y, ROW_STRIP_WIDTH, ROW_HEIGHT, row.stripRgb());

        // Enter animation for a fresh row: fade in + a horizontal settle over the final position.
        float entered = row.addedAtMs() > 0L ? GuiMotion.progress(now - row.addedAtMs(), ENTER_MS) : 1f;
        // The offset is (1 - eased progress) × 18, rounded to whole pixels, so it shrinks to 0 as
        // the eased value reaches 1.
        float slide = Math.round((1f - Easing.EASE_OUT_CUBIC.calc(entered)) * ENTER_SLIDE);
        // The fade covers the icon and texts; the strip and underline stay at full opacity.
        canvas.pushOpacity(entered);
        canvas.item(row.icon(), x + ROW_ICON_X + slide, y, 16f);
        float rightEdge = x + width - ROW_RIGHT_PADDING;
        canvas.textRight(row.size(), rightEdge, y + ROW_TEXT_Y, row.sizeRgb(), true);
        // Columns are laid out right to left: size, then count, then the optional mark, and the
        // title gets what remains.
        float countRight = rightEdge - canvas.textWidth(row.size()) - ROW_COLUMN_GAP;
        drawCount(row, countRight, y + ROW_TEXT_Y);
        // For example, with x 0 and width 200, rightEdge is 197. A 20px size puts countRight at
        // 171, and a 12px count puts titleRight at 154.
        float titleRight = countRight - canvas.textWidth(row.count()) - ROW_TITLE_GAP;
        if (!row.mark().isEmpty()) {
            canvas.textRight(row.mark(), titleRight, y + ROW_TEXT_Y, row.markRgb(), true);
            titleRight -= canvas.textWidth(row.mark()) + MARK_GAP;
        }
        float textX = x + ROW_TEXT_X + slide;
        canvas.text(
                canvas.fitText(row.title(), Math.max(0, Math.round(titleRight - textX))),
                textX,
                y + ROW_TEXT_Y,
                row.titleRgb(),
                true);
        canvas.popOpacity();
        if (row.underlineRgb() != Row.NO_UNDERLINE) {
            canvas.fill(
                    x + 2f, y + ROW_HEIGHT - 1f, width - 2f, 1f, row.underlineRgb(), UNDERLINE_ALPHA);
        }
        // The lifted source row and the clone stop here, so neither gets a hit.
        if (!register) return;
        // onDown stores the grab offset relative to this row's top. onDrag and onUp then drive the
        // same drag state for every row.
        input.hit(canvas, id, x, y, width, ROW_HEIGHT)
                .onClick(() -> actions.click(index))
                .onRightClick(() -> actions.rightClick(index))
                .onDown(() -> startDrag(index, mouseCanvasY() - y, actions))
                .onDrag(this::dragOnList)
                .onUp(() -> endDrag(actions));
    }

    /** Draws the row's count, popping while its pulse key runs. */
    private void drawCount(Row row, float right, float y) {
        // An empty pulse key forces -1. Any negative progress means no pop, and the count draws at
        // scale 1.
        float popT = row.pulseKey().isEmpty() ? -1f : input.pulseProgress(row.pulseKey(), COUNT_POP_MS);
        // The scale comes from the eased progress, with COUNT_POP_FROM and 1 as its two ends.
        float scale = popT < 0f ? 1f : Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(popT), COUNT_POP_FROM, 1f);
        // At rest, the count takes the plain right-aligned path.
        if (scale == 1f) {
            canvas.textRight(row.count(), right, y, row.countRgb(), true);
            return;
        }
        // Scale about the count's centre.
        float half = canvas.textWidth(row.count()) / 2f;
        canvas.pose().m_85836_();
        // The pivot is the count's centre: its right edge minus half its width, 4px below the text
        // top.
        canvas.pose().m_85837_(right - half, y + TEXT_CENTRE_OFFSET, 0.0);
        canvas.pose().m_85841_(scale, scale, 1f);
        // Drawing at -4 cancels the pivot offset, so at scale 1 the text lands where textRight
        // would put it.
        canvas.textCentered(row.count(), 0f, -TEXT_CENTRE_OFFSET, row.countRgb(), true);
        canvas.pose().m_85849_();
    }

    /** Vertical offset from the text's top to the pivot of the count pop. */
    private static final float TEXT_CENTRE_OFFSET = 4f;

    private void startDrag(int row, float grabOffset, Actions actions) {
        // No drag while something is held or Shift is down.
        if (actions.holdingSomething() || Screen.m_96638_()) return;
        dragFrom = row;
        // Target equals source at first, so no drop line shows until the pointer reaches another
        // slot.
        dragTo = row;
        dragGrabOffset = grabOffset;
    }

    private void dragOnList() {
        // Ignored until the press has really moved, and on an empty list, where the clamp range
        // would be 0..-1.
        if (dragFrom < 0 || !input.lastPressDragged() || rowCount == 0) return;
        // The target is the slot nearest the clone's top. For example, mouse 60, offset 5 and
        // contentTop 1 give round(54 / 17) = 3.
        dragTo = Mth.m_14045_(
                Math.round((mouseCanvasY() - dragGrabOffset - contentTop) / ROW_HEIGHT), 0, rowCount - 1);
    }

    private void endDrag(Actions actions) {
        // Only a real drag to a different index reports a move; a click or a drop back in place
        // does nothing.
        if (dragFrom >= 0 && input.lastPressDragged() && dragTo != dragFrom) {
            actions.move(dragFrom, dragTo);
        }
        // Always cleared, whether or not a move was reported.
        dragFrom = -1;
    }

    /** The list box's top edge from the last draw. */
    public float listY() {
        return listY;
    }
}

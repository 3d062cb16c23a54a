/*
 * Builds and draws the side panel that edits the HUD piece selected in the owning HudEditorScreen.
 * It reads the canvas, input, widgets and selection from that screen on every frame. draw runs
 * each frame: it settles the docking side, springs the panel and tab toward their open or tucked
 * targets, paints the header and tuck button, then hands the inset area to drawList. drawList
 * rebuilds the rows from the entry through rows and addLookRows, measures them for the scroll
 * limit and paints only the visible ones with a staggered fade. open and restart stamp openedAt
 * from the input clock, so the entrance replays from the first row after either call.
 */
package selnenor.vault.client.gui.screen.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.ButtonEntry;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.entry.SliderEntry;
import selnenor.vault.client.gui.screen.options.row.EntryRow;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.row.SectionRow;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudEntry;
import selnenor.vault.client.hud.HudShow;
import selnenor.vault.client.hud.HudShowChoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

/**
 * The slide-out editor panel for the selected HUD piece: a scrolling inset list of the piece's
 * settings, with every entry stacked full width.
 *
 * <p>It docks to the right edge by default and {@linkplain #pickSide flips to the left} when the
 * piece it is configuring sits under it. It can be tucked off the screen, leaving a tab on the edge
 * that brings it back.
 *
 * <p>Rows slide up ({@link #ROW_SLIDE_PIXELS}px) and fade in staggered ({@link GuiMotion#progressAfter})
 * every time the pane is {@linkplain #restart() restarted}; the open/tuck slide is springed.
 */
final class HudEditorPane {

    private static final int MAX_WIDTH = 152;
    private static final int MIN_WIDTH = 128;
    /**
     * Share of the screen width the pane aims for; a 400-wide screen gives 124 before MIN_WIDTH
     * and MAX_WIDTH are applied in draw.
     */
    private static final float SCREEN_SHARE = 0.31F;
    private static final int MARGIN = 4;
    /**
     * Room above the inset list for the title and tuck button; draw starts the list this far below
     * the panel top.
     */
    private static final int INSET_TOP = 18;
    private static final int TUCK_SIZE = 12;
    /**
     * Pixels moved per wheel step over the list; the direction handed to scrollsList is multiplied
     * by it.
     */
    private static final int LIST_SCROLL_STEP = 22;
    /**
     * Fixed slot height of a TextRow, so each wrapped description line takes exactly one row.
     */
    private static final int TEXT_LINE_HEIGHT = 10;
    /**
     * The tab's size sets both where its sprite sits and the size of its click area.
     */
    private static final int TAB_WIDTH = 24;
    private static final int TAB_HEIGHT = 28;
    /** How far rows slide while they fade in. */
    private static final int ROW_SLIDE_PIXELS = 4;

    private static final int DESCRIPTION_RGB = 0xAAAAAA;

    /**
     * One id for the tab's hit area and its hover check, so isHovered reads the same region that
     * takes the click.
     */
    private static final String TAB_ID = "pane:tab";

    /** A sentence line that belongs to a row (descriptions, the add-on notice): not a {@link SectionRow}. */
    private record TextRow(String text, int rgb) implements OptionsRow {
        @Override
        public int height(OptionsMenu menu) {
            return TEXT_LINE_HEIGHT;
        }

        @Override
        public void draw(OptionsMenu menu, float x, float y, float w, int slotW) {
            menu.canvas().text(text, x + 4, y + 1, rgb, true);
        }
    }

    /** Empty vertical space between rows. */
    private record SpacerRow(int size) implements OptionsRow {
        @Override
        public int height(OptionsMenu menu) {
            return size;
        }

        @Override
        public void draw(OptionsMenu menu, float x, float y, float w, int slotW) {
        }
    }

    /**
     * Owning editor screen; the canvas, input, widgets, selection and screen size are read through
     * it every frame, and the pane keeps no copy of them.
     */
    private final HudEditorScreen screen;
    /** The list's scroll; reset on every restart. */
    private final OptionsScroll scroll = new OptionsScroll();

    /** Whether the pane has been opened. */
    private boolean open;
    /** Whether it is tucked off the edge, leaving only the tab. */
    private boolean tucked;
    /** Which edge it docks to. */
    private boolean onRight = true;
    /** When the staggered row entrance started. */
    private long openedAt;
    /**
     * Inner row width, rewritten by every drawList and read through rowWidth(); it holds MIN_WIDTH
     * until the list is first drawn.
     */
    private int rowWidth = MIN_WIDTH;

    HudEditorPane(HudEditorScreen screen) {
        this.screen = screen;
    }

    boolean isOpen() {
        return this.open;
    }

    /**
     * Opens the pane untucked and restarts the entrance.
     */
    void open() {
        this.open = true;
        // Clearing tucked means a pane tucked earlier comes back in full when reopened.
        this.tucked = false;
        restart();
    }

    void close() {
        // Only clears the flag; the springs in draw carry the panel and tab to zero, so the pane
        // slides out over the next frames instead of vanishing.
        this.open = false;
    }

    /**
     * Restarts the staggered entrance and resets the scroll.
     */
    void restart() {
        // openedAt uses the input clock that drawList subtracts from, so row delays count from
        // this call.
        this.openedAt = this.screen.input().now();
        this.scroll.reset();
    }

    int rowWidth() {
        return this.rowWidth;
    }

    void draw() {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();
        HudEntry entry = this.screen.selected();

        int width = Math.round(Mth.m_14036_(this.screen.f_96543_ * SCREEN_SHARE, MIN_WIDTH, MAX_WIDTH));

        // Only settle the side while no drag is going, so the pane does not swap sides mid-drag.
        if (!this.screen.isDraggingPiece() && entry != null)
            this.onRight = pickSide(entry, width);

        // Each spring targets 1 or 0. openness reaches 1 only when the pane is open, has a
        // selection and is not tucked, and tabness only when it is open, has a selection and is
        // tucked, so tucking hands the panel over to the tab.
        float openness = input.spring("pane", this.open && entry != null && !this.tucked ? 1F : 0F, 13F);
        float tabness = input.spring("pane-tab", this.open && entry != null && this.tucked ? 1F : 0F, 13F);

        // The tab is drawn before the early return below, so it still shows while the panel is
        // fully hidden; the 0.02 cutoff stops drawing once a spring has nearly settled at zero.
        if (tabness > 0.02F && entry != null)
            drawTab(tabness, entry);

        // With no selection nothing else is drawn even while the springs still move, because every
        // later step reads the entry.
        if (openness < 0.02F || entry == null)
            return;

        // The top follows curtainBottom through its own spring, so the panel eases when that edge
        // moves, and it is then rounded to whole pixels.
        float topY = input.spring("pane-top", MARGIN + this.screen.curtainBottom(), 13F);
        topY = Math.round(topY);
        // Panel height from topY, with MARGIN left below; a 240-high screen with topY 20 gives
        // 216.
        float bottomY = this.screen.f_96544_ - topY - MARGIN;
        float panelHeight = bottomY;

        // Slides in from the edge it lives on.
        float restX = this.onRight ? this.screen.f_96543_ - width - MARGIN : MARGIN;
        // offX lies 2px past the docking edge, fully off screen on either side; openness, offX and
        // restX together give the pane-x spring its target, and that spring smooths jumps such as
        // a side swap.
        float offX = this.onRight ? this.screen.f_96543_ + 2 : -width - 2;
        float panelX = input.spring("pane-x", Mth.m_14179_(openness, offX, restX), 26F);
        panelX = Math.round(panelX);
        input.hit(canvas, "pane", panelX, topY, width, panelHeight);
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, panelX, topY, width, panelHeight);

        // The header: piece name on the left, tuck button on the right.
        String title = entry.title().getString();
        // Add-on pieces get a blue title to go with the blue notice row the list opens with.
        int titleRgb = entry.fromAddon() ? 0x3B5BA5 : 0x3F3F3F;
        // Fitting to width minus 26 keeps the title clear of the 12px tuck button at width-17 and
        // of the 7px left inset.
        canvas.text(canvas.fitText(title, width - 26), panelX + 7, topY + 6, titleRgb, false);

        // Tucking only sets the flag; the springs in draw then swap the panel for the tab. The
        // arrow points toward the edge the panel leaves by.
        this.screen.widgets()
                .button("pane:tuck", this.onRight ? ">" : "<", panelX + width - 17, topY + 4, 12, 12)
                .onClick(() -> this.tucked = true)
                .tooltip(() -> List.of(new TextComponent("Tuck away")))
                .draw();

        // The list sits 5px inside the panel on the left, right and bottom, and below the
        // INSET_TOP header.
        float listX = panelX + 5;
        float listY = topY + INSET_TOP;
        float listW = width - 10;
        float listH = panelHeight - INSET_TOP - 5;
        drawList(entry, listX, listY, listW, listH);
    }

    /**
     * Which edge the pane docks to: it moves to the other side only when the piece lies under the
     * current side and not under the other one.
     */
    private boolean pickSide(HudEntry entry, int width) {
        // rightFree is where a right-docked pane starts, 8px of slack included. For example, with
        // screen width 400 and pane width 128, rightFree is 264; a piece at x 250 that is 40 wide
        // ends at 290, so it hides the right side and not the left (250 is not under 136), and the
        // pane moves left.
        float rightFree = this.screen.f_96543_ - width - 8;
        boolean hidesRight = entry.x() + entry.width() > rightFree;
        boolean hidesLeft = entry.x() < width + 8;

        if (this.onRight && hidesRight && !hidesLeft)
            return false;
        if (!this.onRight && hidesLeft && !hidesRight)
            return true;
        // A piece under both sides or neither keeps the current side, so the pane does not bounce
        // between edges.
        return this.onRight;
    }

    private void drawList(HudEntry entry, float x, float y, float w, float h) {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();

        canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, x, y, w, h);
        // Leaves 4px of inset padding and 7px on the right for the slim scrollbar.
        this.rowWidth = Math.round(w) - 4 - 7;

        // Rows are rebuilt from the entry every frame, so changed settings or text show without
        // reopening.
        List<OptionsRow> rows = rows(entry, this.rowWidth);
        // Starts at 4 for the 2px padding above and below the rows.
        int total = 4;
        for (OptionsRow row : rows)
            total += row.height(this.screen);

        // For example, rows totalling 300 give a total of 304, and in a 200-high list (198
        // visible) maxScroll is 106; content that fits gives 0.
        float maxScroll = Math.max(0, total - (h - 2));
        this.scroll.update(maxScroll, input.deltaSeconds());
        // The clip sits 1px inside the inset border so sliding rows never cover it; it is popped
        // after the loop.
        canvas.pushClip(x + 1, y + 1, w - 2, h - 2);
        input.hit(canvas, "pane:list", x, y, w, h)
                .scrollsList(direction -> this.scroll.scrollBy(direction * LIST_SCROLL_STEP));

        PoseStack pose = canvas.pose();
        long since = input.now() - this.openedAt;
        // Rows start 2px below the top, shifted by the scroll rounded to whole pixels.
        float rowY = y + 2 - Math.round(this.scroll.shown());
        for (int i = 0; i < rows.size(); i++) {
            OptionsRow row = rows.get(i);
            int rowHeight = row.height(this.screen);
            // Rows wholly outside the list are skipped but still advance rowY, so later rows keep
            // their place.
            if (rowY + rowHeight < y || rowY > y + h) {
                rowY += rowHeight;
                continue;
            }

            // Each row waits i*14 after openedAt and then reveals over 170, both in input.now()
            // units; i counts from the first row, not the first visible one, so scrolled rows
            // start late.
            float reveal = GuiMotion.progressAfter(since, i * 14L, 170);
            float opacity = Easing.EASE_OUT_CUBIC.calc(reveal);
            canvas.pushOpacity(opacity);
            pose.m_85836_();
            // Rows start ROW_SLIDE_PIXELS lower and rise as opacity reaches 1, in whole-pixel
            // steps.
            pose.m_85837_(0, Math.round((1 - opacity) * ROW_SLIDE_PIXELS), 0);
            row.draw(this.screen, x + 2, rowY, this.rowWidth, rowHeight);
            pose.m_85849_();
            canvas.popOpacity();
            rowY += rowHeight;
        }
        canvas.popClip();

        // Sits in the 7px strip that rowWidth keeps clear, and is drawn after popClip so the clip
        // does not cut it.
        this.screen.widgets().slimScrollbar("pane:scroll",
                x + w - 7 - 1, y + 2, h - 4, maxScroll, this.scroll);
    }

    /**
     * Rows come in a fixed order: add-on notice, description and spacer, Show, Stick to, optional
     * Size, Put back, Look, optional More options, and a final spacer. Text wraps at width-8 to
     * allow for TextRow's 4px indent.
     */
    private List<OptionsRow> rows(HudEntry entry, int width) {
        List<OptionsRow> rows = new ArrayList<>();
        OptionsCanvas canvas = this.screen.canvas();

        if (entry.fromAddon()) {
            String who = entry.addedBy();
            // A null addedBy falls back to a generic notice.
            String note = "Added by " + (who == null ? "an addon" : who);
            for (String line : canvas.wrap(note, width - 8))
                rows.add(new TextRow(line, 0x7FB8FF));
        }

        String description = entry.description();
        // An empty or null description adds no rows and no spacer.
        if (description != null && !description.isEmpty()) {
            for (String line : canvas.wrap(description, width - 8))
                rows.add(new TextRow(line, DESCRIPTION_RGB));
            rows.add(new SpacerRow(4));
        }

        String id = entry.id();
        rows.add(EntryRow.stacked(showEntry(entry)));
        rows.add(EntryRow.stacked(stickEntry(entry)));

        if (entry.scalable()) {
            // The slider runs from 0.5 to 2.0 in 0.05 steps and shows a percentage, so 1.25 reads
            // 125%; the value is narrowed to float when set.
            rows.add(EntryRow.stacked(new SliderEntry(
                    "hudpane:size:" + id,
                    OptionsMenuTab.HUD,
                    "",
                    "Size",
                    "Scroll over the piece to change it too.",
                    entry::scale,
                    scale -> entry.setScale((float) scale),
                    0.5,
                    2.0,
                    0.05,
                    scale -> Math.round(scale * 100) + "%",
                    entry.defaultScale()
            )));
        }

        rows.add(EntryRow.stacked(new ButtonEntry(
                "hudpane:putback:" + id,
                OptionsMenuTab.HUD,
                "",
                "Default spot",
                "Right-click the piece does the same.",
                "Put back",
                () -> {
                    // After the reset, the piece's drop pulse plays and the change is committed
                    // under a putback id. The second supplier returns a message only while the
                    // piece is not moved, and null otherwise.
                    entry.putBack();
                    this.screen.input().pulse("drop:" + id);
                    this.screen.commitChange("putback:" + id);
                },
                () -> entry.isMoved() ? null : "Already in its default spot"
        )));

        addLookRows(entry, rows);

        // The More options button appears only when the entry names a tab, and it switches the
        // screen to that tab.
        OptionsMenuTab more = entry.moreOptionsTab();
        if (more != null) {
            rows.add(new SpacerRow(4));
            rows.add(EntryRow.stacked(new ButtonEntry(
                    "hudpane:more:" + id,
                    OptionsMenuTab.HUD,
                    "",
                    "More options",
                    "",
                    "VH Options",
                    () -> this.screen.selectTab(more),
                    () -> null
            )));
        }

        rows.add(new SpacerRow(4));
        return rows;
    }

    private void addLookRows(HudEntry entry, List<OptionsRow> rows) {
        List<OptionEntry> look = entry.lookOptions();
        // The Look heading is added only when options exist, even if every one of them is hidden.
        if (look.isEmpty())
            return;

        // Counts distinct non-empty section names; with 0 or 1 of them no section labels are
        // added.
        long sectionCount = look.stream().map(OptionEntry::section).filter(s -> !s.isEmpty()).distinct().count();
        rows.add(new SectionRow("Look"));
        String lastSection = null;
        for (OptionEntry option : look) {
            if (!option.isShown())
                continue;

            // Section headings only appear when the options span more than one section.
            if (sectionCount > 1 && !Objects.equals(option.section(), lastSection)) {
                // lastSection is updated only for shown options, so a hidden option does not split
                // a run of the same section.
                lastSection = option.section();
                rows.add(new TextRow(option.section(), 0xFFAA00));
            }

            rows.add(EntryRow.stacked(option));
        }
    }

    private CycleEntry<HudShow> showEntry(HudEntry entry) {
        List<CycleEntry.Choice<HudShow>> choices = new ArrayList<>();
        // Values and labels come from the entry's showChoices in their order; the description
        // mentions vaults only for vault-only entries.
        for (HudShowChoice choice : entry.showChoices())
            choices.add(CycleEntry.Choice.of(choice.show(), choice.label()));

        return new CycleEntry<>(
                "hudpane:show:" + entry.id(),
                OptionsMenuTab.HUD,
                "",
                "Show",
                entry.onlyInVault() ? "Only in vaults." : "",
                choices,
                entry::show,
                entry::setShow,
                entry.defaultShow()
        );
    }

    /**
     * "Stick to": the edge the piece keeps its distance to, or {@code null} for the nearest edge.
     */
    private CycleEntry<HudAnchor> stickEntry(HudEntry entry) {
        List<CycleEntry.Choice<HudAnchor>> choices = new ArrayList<>();
        // null is the first choice and also the default passed below, which stands for sticking to
        // the nearest edge.
        choices.add(CycleEntry.Choice.of(null, "Nearest edge"));
        for (HudAnchor anchor : HudAnchor.values())
            choices.add(CycleEntry.Choice.of(anchor, anchor.label()));

        return new CycleEntry<>(
                "hudpane:stick:" + entry.id(),
                OptionsMenuTab.HUD,
                "",
                "Stick to",
                "The edge it keeps its distance to, at every GUI scale.",
                choices,
                entry::stickTo,
                anchor -> stickTo(entry, anchor),
                null
        );
    }

    private void stickTo(HudEntry entry, @Nullable HudAnchor anchor) {
        entry.setStickTo(anchor, this.screen.frame());
    }

    /**
     * The tab on the screen edge that brings a tucked pane back, drawn from the left tab sprite and
     * mirrored for the right edge.
     */
    private void drawTab(float shown, HudEntry entry) {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();

        // At shown 1 a right tab starts 21px from the right edge, leaving 3px of its 24px past the
        // edge, and a left tab sits at x -3; at 0 both lie fully off screen.
        float x = this.onRight
                ? this.screen.f_96543_ - Math.round(TAB_WIDTH * shown) + 3
                : Math.round(TAB_WIDTH * shown) - TAB_WIDTH - 3;
        float y = Math.round(this.screen.f_96544_ / 2F - TAB_HEIGHT / 2F);

        PoseStack pose = canvas.pose();
        pose.m_85836_();
        if (this.onRight) {
            pose.m_85837_(x + TAB_WIDTH, y, 0);
            pose.m_85841_(-1F, 1F, 1F);
            canvas.sprite(ScreenTextures.TAB_BACKGROUND_LEFT, 0, 0);
        } else {
            canvas.sprite(ScreenTextures.TAB_BACKGROUND_LEFT, x, y);
        }
        pose.m_85849_();

        // The arrow points toward the canvas, where the pane is going.
        boolean hot = input.isHovered(TAB_ID);
        // Hovering nudges the arrow 1px toward the screen centre and turns it orange.
        float nudge = hot ? (this.onRight ? -1 : 1) : 0F;
        canvas.text(this.onRight ? "<" : ">", x + (this.onRight ? 9 : 10) + nudge, y + 10, hot ? 0xFFAA00 : 0x3F3F3F, false);

        input.hit(canvas, TAB_ID, x, y, TAB_WIDTH, TAB_HEIGHT)
                .onClick(() -> {
                    OptionsWidgets.playClick();
                    // Only clears tucked; the springs in draw bring the panel back.
                    this.tucked = false;
                })
                .tooltip(() -> List.of(entry.title()));
    }

}

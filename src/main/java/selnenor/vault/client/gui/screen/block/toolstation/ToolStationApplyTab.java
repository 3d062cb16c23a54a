/*
 * Draws and drives the tool station's apply tab each frame: a tool slot that glows while vacant, a
 * preview of the tool after the plan, a capacity readout and bar, and a scrollable list of planned
 * jewel stacks. plan() rebuilds a cached plan and per-slot sizes, colours and titles only when the
 * tool or tray stacks change. draw() then lays the parts out in order, with drawBar rebuilding the
 * segment list and drawList storing row geometry that the later drag callbacks read. Clicks,
 * right-clicks and drags change the station container locally and send the matching serverbound
 * message. Rows and segments use hit ids that carry the tray index, so hovering or dragging one
 * marks its counterpart, and renderTooltip reads the same ids.
 */
package selnenor.vault.client.gui.screen.block.toolstation;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.CanvasCapacityBar;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.tool.JewelApplication;
import selnenor.vault.item.tool.JewelItem;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.item.tool.ToolType;
import selnenor.vault.network.message.ServerboundToolStationActionMessage;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The tool station's apply tab: the tool slot, the preview of the tool once the plan goes on,
 * the capacity line and bar with one segment per planned jewel stack, and the plan list.
 */
final class ToolStationApplyTab {
    /**
     * Top-left of the progress arrow sprite; draw passes the same 72 and 28 as literals.
     */
    private static final int ARROW_X = 72;
    private static final int ARROW_Y = 28;

    /**
     * Canvas position of the big result slot, which is also where every flight in applyTray lands.
     */
    private static final int RESULT_X = 96;
    private static final int RESULT_Y = 18;

    /**
     * The capacity bar's outer box; its inner area starts one pixel in on each side, so segments
     * span at most 166 by 7.
     */
    private static final int BAR_X = 8;
    private static final int BAR_Y = 58;
    private static final int CAPACITY_LINE_Y = 48;
    private static final int BAR_WIDTH = 168;
    private static final int BAR_HEIGHT = 9;
    /**
     * How far above the bar a segment dragged from the bar is drawn.
     */
    private static final int SEGMENT_LIFT = 3;

    private static final int LIST_X = 8;
    private static final int LIST_Y = 70;
    private static final int LIST_WIDTH = 168;
    /**
     * With the one-pixel frame the rows get 66 visible pixels, just under four rows of 17;
     * maxScroll and scrollToRow both use LIST_HEIGHT - 2.
     */
    private static final int LIST_HEIGHT = 68;
    private static final int ROW_HEIGHT = 17;
    /**
     * Width taken from each row when the list can scroll, leaving room for the slim scrollbar
     * drawn SCROLLBAR_INSET from the right edge.
     */
    private static final int SCROLLBAR_SPACE = 8;
    private static final int SCROLLBAR_INSET = 7;
    private static final int ROW_STRIP_WIDTH = 2;
    private static final int ROW_ICON_X = 4;
    private static final int ROW_TEXT_X = 23;
    private static final int ROW_TEXT_Y = 5;
    private static final int ROW_RIGHT_PADDING = 3;
    private static final int ROW_COLUMN_GAP = 6;
    private static final int ROW_TITLE_GAP = 5;

    /**
     * While a row is dragged within this many pixels of the list's top or bottom edge, the list
     * scrolls by DRAG_SCROLL_STEP every frame.
     */
    private static final int DRAG_EDGE = 6;
    private static final float DRAG_SCROLL_STEP = 3.0f;

    /**
     * Caps the animated copies per stack in applyTray, so a stack of 20 still flies only three.
     */
    private static final int MAX_FLIGHTS_PER_STACK = 3;
    private static final String EMPTY_PLAN_TEXT = "Shift-click or drop jewels here";
    private static final int EMPTY_PLAN_TEXT_MARGIN = 4;
    private static final int EMPTY_PLAN_LINE_STEP = 10;

    /**
     * BAR_USED_RGB colours capacity the tool already uses and is the fallback for jewels with no
     * colours; BAR_ADDED_RGB fills the bar's part past the material's own capacity, called dark
     * gold in the bar tooltip.
     */
    private static final int BAR_USED_RGB = 0x8B8B8B;
    private static final int BAR_ADDED_RGB = 0x6A5320;

    private static final int HIGHLIGHT_RGB = 0xFFFFFF;
    private static final int FLOATING_ROW_RGB = 0x101010;

    private static final int PLANNED_RGB = 0x2B6E2B;
    private static final int BLOCKED_RGB = 0xAA0000;
    private static final int LIST_HINT_RGB = 0x8B8B8B;

    private static final int COUNT_RGB = 0xAAAAAA;
    private static final int TOOLTIP_HINT_RGB = 0x555555;

    private static final int EMPTY_SLOT_GLOW_RGB = 0xF2B53A;
    private static final int GEODE_RGB = 0xB0855A;

    /**
     * Alphas for the white fills over a row: the odd-row stripe, the hover or link highlight, and
     * the peak of a find flash.
     */
    private static final float ROW_STRIPE_ALPHA = 0.035f;
    private static final float ROW_HOVER_ALPHA = 0.14f;
    private static final float FIND_FLASH_ALPHA = 0.45f;

    /**
     * Opacity of the original row or segment while its lifted copy follows the mouse.
     */
    private static final float DRAGGED_OPACITY = 0.3f;
    private static final float OVERFLOW_UNDERLINE_ALPHA = 0.7f;

    /**
     * Hit ids; rows and segments append a tray index to their prefix, which trayIndexOf parses
     * back. The used segment's id starts with the segment prefix too, so trayIndexOf checks for it
     * first.
     */
    private static final String RESULT_ID = "preview";

    private static final CanvasBigSlot.EmptyIcon EMPTY_RESULT_ICON =
            CanvasBigSlot.atlasIcon(ScreenTextures.TOOL_NO_ITEM);

    private static final String LIST_ID = "plan";
    private static final String BAR_ID = "capacitybar";
    private static final String ROW_PREFIX = "row:";
    private static final String SEGMENT_PREFIX = "seg:";
    private static final String USED_SEGMENT_ID = SEGMENT_PREFIX + "used";

    private final ToolStationScreen screen;
    private final CanvasClickTwice clickTwice;
    private final OptionsWidgets widgets;
    /**
     * Scroll state of the plan list; drawList updates it each frame and scrollToRow sets its
     * target.
     */
    private final OptionsScroll scroll = new OptionsScroll();
    /**
     * Bar segments from the last drawBar call in list order, cleared at its start; dragOnBar
     * hit-tests the mouse against them between frames.
     */
    private final List<Segment> segments = new ArrayList<>();

    /**
     * Drag state, shared by the plan list and the capacity bar: one tray index names the
     * dragged stack and its target in both.
     */
    private DragSource dragSource = DragSource.ROW;
    /**
     * Tray index where the drag began and the tray index it would move to; -1 in dragFrom means no
     * drag.
     */
    private int dragFrom = -1;
    private int dragTo = -1;
    /**
     * Distance from the grabbed item's leading edge to the mouse at press time, on x for the bar
     * and on y for rows, so the lifted copy keeps its place under the cursor.
     */
    private float dragGrabOffset;
    /**
     * Row geometry saved by drawList for dragOnList, which runs from input callbacks outside
     * drawing.
     */
    private float listContentTop;
    private int entryCount;
    private float rowWidth;
    /**
     * Screen position of canvas point 0,0 this frame, subtracted from the mouse position to get
     * canvas coordinates.
     */
    private float canvasOriginX;
    private float canvasOriginY;

    ToolStationApplyTab(ToolStationScreen screen) {
        this.screen = screen;
        // The id string scopes the two-click confirmation used for applying from the result slot.
        this.clickTwice = new CanvasClickTwice(screen.input(), "toolstation:apply");
        this.widgets = new OptionsWidgets(screen.canvas(), screen.input());
    }

    /** Where a drag started: a plan row or a bar segment. */
    private enum DragSource {
        ROW, BAR
    }

    // The plan, sizes, colours and titles depend only on the tool and the tray, so they are
    // recomputed on change and not once a frame.
    private ItemStack plannedTool = ItemStack.f_41583_;
    /**
     * The tray as it was when the plan was last built; list rows, row positions and tooltips read
     * this and not the live tray, so they always agree with the plan.
     */
    private List<ItemStack> plannedTray = List.of();
    private JewelApplication.Plan plan = JewelApplication.plan(ItemStack.f_41583_, List.of());
    /**
     * Parallel to plannedTray; slots skipped in plan() keep 0, null and null.
     */
    private int[] traySizes = new int[0];
    private int[][] trayColors = new int[0][];
    private RowTitle[] trayTitles = new RowTitle[0];
    /**
     * Tool type and material of the last previewed tool, null when none showed; drawResult
     * compares it to spot a change of shape.
     */
    @Nullable
    private String shownShape;

    /**
     * Returns the cached plan, rebuilding it and the per-slot arrays only when the live tool or
     * any live tray stack no longer matches under ItemStack.m_41728_. A tray that changes length
     * always counts as changed, because sameStacks compares sizes first.
     */
    private JewelApplication.Plan plan() {
        var station = screen.station();
        ItemStack tool = station.getTool();
        List<ItemStack> tray = station.getTray();
        if (!ItemStack.m_41728_(tool, this.plannedTool) || !sameStacks(tray, this.plannedTray)) {
            // The tool and each tray stack are passed through m_41777_ before being stored, and
            // the plan is computed from those stored stacks, not from the live container.
            this.plannedTool = tool.m_41777_();
            this.plannedTray = tray.stream().map(ItemStack::m_41777_).toList();
            this.plan = JewelApplication.plan(this.plannedTool, this.plannedTray);
            this.traySizes = new int[tray.size()];
            this.trayColors = new int[tray.size()][];
            this.trayTitles = new RowTitle[tray.size()];
            for (int i = 0; i < tray.size(); i++) {
                ItemStack jewel = this.plannedTray.get(i);
                // Skipped slots get no size, colour or title, and entries() leaves them out of the
                // list as well.
                if (jewel.m_41619_()) {
                    continue;
                }

                ReadOnlyVaultGearData data = GearDataCache.readVaultGear(jewel);
                // A jewel without a JEWEL_SIZE value counts as size 0, so it costs nothing and
                // draws no bar segment.
                this.traySizes[i] = data.getFirstValue(ModGearAttributes.JEWEL_SIZE).orElse(0);
                this.trayColors[i] = ToolStationCraftJewelsTab.jewelColors(jewel);
                this.trayTitles[i] = rowTitle(jewel, data);
            }
        }

        return this.plan;
    }

    /**
     * Pairwise comparison in order: the same stacks in a different order count as different, so a
     * reorder rebuilds the plan.
     */
    private static boolean sameStacks(List<ItemStack> current, List<ItemStack> planned) {
        if (current.size() != planned.size()) {
            return false;
        } else {
            for (int i = 0; i < current.size(); i++) {
                if (!ItemStack.m_41728_(current.get(i), planned.get(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * A plan row's title: the first affix in its own colour with a count of the rest. Unique
     * jewels and jewels without affixes show their name in its colour instead.
     */
    private static RowTitle rowTitle(ItemStack jewel, ReadOnlyVaultGearData data) {
        // Unique and affix-less jewels get moreAffixes 0 and no legendary mark, so drawRowTitle
        // shows just the name.
        if (data.getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY).isPresent()) {
            Component name = jewel.m_41786_();
            return new RowTitle(name.getString(), colorOf(name), 0, false);
        }

        List<VaultGearModifier<?>> affixes = new ArrayList<>();
        // Affixes are gathered into a list so the first can be taken and the rest counted; with
        // three affixes the title shows the first and +2.
        data.getAllModifierAffixes().forEach(affixes::add);
        if (affixes.isEmpty()) {
            Component name = jewel.m_41786_();
            return new RowTitle(name.getString(), colorOf(name), 0, false);
        }

        VaultGearModifier<?> first = affixes.get(0);
        MutableComponent line = ToolStationCraftJewelsTab.affixLine(first);
        return new RowTitle(line.getString(), colorOf(line), affixes.size() - 1, first.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY));
    }

    /**
     * A null TextColor from the component falls back to white 0xFFFFFF.
     */
    private static int colorOf(Component component) {
        TextColor color = component.m_7383_().m_131135_();
        return color == null ? 0xFFFFFF : color.m_131265_();
    }

    private boolean hasTool() {
        return !this.screen.station().getTool().m_41619_();
    }

    /**
     * The preview falls back to the live tool when the plan's toolAfter satisfies m_41619_.
     */
    private ItemStack shownTool(JewelApplication.Plan plan) {
        return plan.toolAfter().m_41619_() ? this.screen.station().getTool() : plan.toolAfter();
    }

    /**
     * Builds one Entry per kept slot of plannedTray, in tray order, so list order equals row
     * position; fitting comes from the plan's appliedPerSlot at the same index.
     */
    private List<Entry> entries(JewelApplication.Plan plan) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < this.plannedTray.size(); i++) {
            ItemStack stack = this.plannedTray.get(i);
            if (stack.m_41619_()) {
                continue;
            }

            entries.add(new Entry(i, stack, plan.appliedPerSlot()[i], this.traySizes[i], this.trayColors[i]));
        }

        return entries;
    }

    /**
     * Per-frame draw. The canvas origin and the drag reset come first, because every later step
     * converts the mouse with the origin and reads the drag state.
     */
    void draw(long now) {
        this.clickTwice.disarmWhenLeft();
        OptionsCanvas.Rect origin = this.screen.canvas().toScreen(0.0f, 0.0f, 0.0f, 0.0f);
        this.canvasOriginX = origin.x();
        this.canvasOriginY = origin.y();
        // Clears dragFrom once the mouse is up, even if endDrag did not run, so no stale drag
        // carries into the next press.
        if (this.dragFrom >= 0 && !this.screen.input().isMouseDown()) {
            this.dragFrom = -1;
        }

        JewelApplication.Plan plan = this.plan();
        boolean hasTool = this.hasTool();
        List<Entry> entries = this.entries(plan);
        // The hovered row or segment's tray index, highlighted in both list and bar; turned off
        // while dragging so only the drag is shown.
        int linked = this.isDragging() ? -1 : trayIndexOf(this.screen.input().hoverId());
        this.drawToolSlot(hasTool, now);
        this.screen.canvas().sprite(ScreenTextures.PROGRESS_ARROW_BACKGROUND, 72.0f, 28.0f);
        this.drawResult(plan, hasTool);
        this.drawCapacityLine(plan, hasTool);
        // The bar is drawn before the list: drawBar refills segments, and both parts use the same
        // linked index.
        this.drawBar(plan, hasTool, entries, linked, now);
        this.drawList(hasTool, entries, linked, now);
    }

    /**
     * A press only counts as a drag once the input reports it moved; a plain click leaves dragFrom
     * set but is not dragging, so nothing dims or floats.
     */
    private boolean isDragging() {
        OptionsInput input = this.screen.input();
        return this.dragFrom >= 0 && input.isMouseDown() && input.lastPressDragged();
    }

    private boolean isDraggingFrom(DragSource source) {
        return this.isDragging() && this.dragSource == source;
    }

    private float mouseCanvasX() {
        return (float) this.screen.input().mouseX() - this.canvasOriginX;
    }

    private float mouseCanvasY() {
        return (float) this.screen.input().mouseY() - this.canvasOriginY;
    }

    /**
     * The plan index an id points at: list rows carry it, the bar's segments carry it behind
     * a prefix, and the plain used segment belongs to no index.
     */
    private static int trayIndexOf(@Nullable String hitId) {
        if (hitId == null || USED_SEGMENT_ID.equals(hitId)) {
            return -1;
        }

        // Example: row:3 and seg:3 both give 3; seg:used was handled above, and ids such as plan,
        // or row:x which fails to parse, give -1.
        String number = hitId.startsWith(ROW_PREFIX)
                ? hitId.substring(ROW_PREFIX.length())
                : hitId.startsWith(SEGMENT_PREFIX) ? hitId.substring(SEGMENT_PREFIX.length()) : null;
        if (number == null) {
            return -1;
        }

        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void drawToolSlot(boolean hasTool, long now) {
        OptionsCanvas canvas = this.screen.canvas();
        // Slot position of the tool; the inset background sits one pixel up and left of it.
        int slotX = 52;
        int slotY = 28;
        canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, slotX - 1, slotY - 1);
        if (hasTool) {
            return;
        }

        // Breathes with a 2.2 second period: breathe runs from 0 to 1, so the inner ring's alpha
        // swings between 0.25 and 0.70 and the outer ring's between 0.08 and 0.25, only while no
        // tool is in.
        float breathe = (float) (0.5 + 0.5 * Math.sin(now / 2_200.0 * Math.PI * 2.0));
        drawRing(canvas, slotX, slotY, 1, 0.25f + 0.45f * breathe);
        drawRing(canvas, slotX, slotY, 2, 0.08f + 0.17f * breathe);
    }

    /**
     * Each inset step grows the 18-pixel square by one pixel per side; inset 1 around slot 52,28
     * outlines 20 by 20 from 50,26.
     */
    private static void drawRing(OptionsCanvas canvas, int slotX, int slotY, int inset, float alpha) {
        int x = slotX - 1 - inset;
        int y = slotY - 1 - inset;
        int size = 18 + inset * 2;
        canvas.outline(x, y, size, size, EMPTY_SLOT_GLOW_RGB, alpha);
    }

    private void drawResult(JewelApplication.Plan plan, boolean hasTool) {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();
        ItemStack shown = this.shownTool(plan);
        // The shape key joins tool type id and material, so only a change of those pops the slot,
        // not a change of affixes.
        String shape = shown.m_41619_() ? null : ToolType.of(shown).getId() + ":" + ToolItem.getMaterial(shown);
        if (shape != null && this.shownShape != null && !shape.equals(this.shownShape)) {
            CanvasBigSlot.pop(input, RESULT_ID);
        }

        this.shownShape = shape;
        // Clears a pending confirmation once there is nothing to confirm, so removing the tool or
        // emptying the plan cannot leave a later single click applying at once.
        if (!hasTool || plan.appliedCount() == 0) {
            this.clickTwice.disarm();
        }

        // The click handler captures this frame's plan.
        CanvasBigSlot.draw(canvas, input, RESULT_ID, RESULT_X, RESULT_Y, 0.0f, shown, hasTool, EMPTY_RESULT_ICON).onClick(() -> this.clickResult(plan));

        if (this.clickTwice.isArmed(RESULT_ID)) {
            this.clickTwice.drawCorners(canvas, RESULT_ID, RESULT_X, RESULT_Y, 36.0f, 36.0F);
        }
    }

    /**
     * Applying jewels asks for a second click; taking the tool with nothing to apply does not.
     * Only works with an empty cursor.
     */
    private void clickResult(JewelApplication.Plan plan) {
        // Ignored with no tool, or while the station's m_142621_ stack fails m_41619_.
        if (!this.hasTool() || !this.screen.station().m_142621_().m_41619_()) {
            return;
        }

        boolean nothingToApply = plan.appliedCount() == 0;
        // armOrConfirm returns false for the arming click, which stops here; only the confirming
        // click goes on to apply.
        if (!nothingToApply && !this.clickTwice.armOrConfirm(RESULT_ID)) {
            return;
        }

        // When Screen.m_96638_ holds, popWhereItLands runs with the preview stack before the
        // message is sent, and applyAndTake carries the same flag.
        boolean intoInventory = Screen.m_96638_();
        if (intoInventory) {
            this.screen.popWhereItLands(this.shownTool(plan));
        }

        this.applyTray(plan, ServerboundToolStationActionMessage.applyAndTake(intoInventory));
    }

    private void drawCapacityLine(JewelApplication.Plan plan, boolean hasTool) {
        if (!hasTool) {
            return;
        }

        OptionsCanvas canvas = this.screen.canvas();
        ItemStack after = plan.toolAfter();
        int total = ToolItem.getCapacityTotal(after);
        int usedAfter = total - ToolItem.getCapacityLeft(after);
        // usedBefore is measured on the tool the plan was built from, usedAfter on the planned
        // result.
        int usedBefore = ToolItem.getCapacityTotal(this.plannedTool) - ToolItem.getCapacityLeft(this.plannedTool);
        // Red when any jewel is blocked, green when usage changes or any jewel applies, else the
        // plain label grey; for example 40 / 100 with one blocked jewel is red even if others fit.
        int numberRgb = plan.blockedCount() > 0
                ? BLOCKED_RGB
                : usedAfter != usedBefore || plan.appliedCount() > 0
                  ? PLANNED_RGB
                  : 0x3F3F3F;
        canvas.text("Capacity", BAR_X, CAPACITY_LINE_Y, 0x3F3F3F, false);
        canvas.textRight(usedAfter + " / " + total, BAR_X + BAR_WIDTH, CAPACITY_LINE_Y, numberRgb, false);
    }

    private void drawBar(JewelApplication.Plan plan, boolean hasTool, List<Entry> entries, int linked, long now) {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();
        // The empty track is drawn and segments cleared first, so without a tool the bar stays
        // empty and dragOnBar finds no segments.
        CanvasCapacityBar.track(canvas, BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT);
        this.segments.clear();
        if (!hasTool) {
            return;
        }

        ItemStack after = plan.toolAfter();
        // At least 1 so barEdge never divides by zero on a tool with no capacity.
        int total = Math.max(1, ToolItem.getCapacityTotal(after));
        // The total minus the capacity added to the tool; the difference is what the tooltip
        // reports as room a Geode added.
        int materialCapacity = total - ToolItem.getCapacityAdded(after);
        int usedAfter = total - ToolItem.getCapacityLeft(after);
        int usedBefore = ToolItem.getCapacityTotal(this.plannedTool) - ToolItem.getCapacityLeft(this.plannedTool);
        float innerX = BAR_X + 1.0f;
        float innerY = BAR_Y + 1.0f;
        float innerWidth = BAR_WIDTH - 2.0f;
        float innerHeight = BAR_HEIGHT - 2.0f;
        input.hit(canvas, BAR_ID, BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT).tooltip(() -> this.barTooltip(plan, usedAfter, total, total - materialCapacity));
        // Example: total 120 with 20 added fills dark gold from point 100 to 120, the right sixth
        // of the bar.
        if (total > materialCapacity) {
            float from = barEdge(materialCapacity, total, innerX, innerWidth);
            canvas.fill(from, innerY, barEdge(total, total, innerX, innerWidth) - from, innerHeight, BAR_ADDED_RGB);
        }

        // The used segment ends at usedBefore clipped to total; its hit region gives a tooltip but
        // no tray index, so it cannot be dragged or linked.
        if (usedBefore > 0) {
            float to = barEdge(Math.min(total, usedBefore), total, innerX, innerWidth);
            CanvasCapacityBar.segment(canvas, BAR_USED_RGB, innerX, to, innerY, innerHeight, false, false, 8.0f);
            input.hit(canvas, USED_SEGMENT_ID, innerX, BAR_Y, to - innerX, BAR_HEIGHT).tooltip(() -> List.of(ToolStationScreen.colored(
                    "Already on the tool: " + usedBefore + " capacity",
                    COUNT_RGB
            )));
        }

        // Planned stacks follow on from what the tool already uses, in list order; cursor keeps
        // advancing even for segments clipped away, so later ones keep their place.
        int cursor = usedBefore;
        boolean dragging = this.isDragging();

        for (Entry entry : entries) {
            // Stacks with nothing fitting or a size of zero or below add no cost and draw no
            // segment.
            if (entry.cost() <= 0) {
                continue;
            }

            float from = barEdge(Math.min(total, cursor), total, innerX, innerWidth);
            float to = barEdge(Math.min(total, cursor + entry.cost()), total, innerX, innerWidth);
            cursor += entry.cost();
            // Past total both edges clip to the bar's end, and a tiny cost can round to zero
            // width; either way no segment or hit region is made.
            if (to <= from) {
                continue;
            }

            int rgb = glidingColor(entry.colors(), now, entry.trayIndex());
            Segment segment = new Segment(entry.trayIndex(), from, to, rgb);
            this.segments.add(segment);
            boolean lit = entry.trayIndex() == linked;
            // The dragged stack's segment is dimmed in place while its lifted copy is drawn
            // further down.
            canvas.pushOpacity(dragging && entry.trayIndex() == this.dragFrom ? DRAGGED_OPACITY : 1.0f);
            CanvasCapacityBar.segment(canvas, rgb, from, to, innerY, innerHeight, lit, true, 8.0f);
            canvas.popOpacity();
            // A linked segment also gets white lines just above and below the bar.
            if (lit) {
                canvas.fill(from, BAR_Y - 1.0f, to - from, 1.0f, HIGHLIGHT_RGB);
                canvas.fill(from, BAR_Y + BAR_HEIGHT, to - from, 1.0f, HIGHLIGHT_RGB);
            }

            int trayIndex = entry.trayIndex();
            input.hit(canvas, SEGMENT_PREFIX + trayIndex, from, BAR_Y, to - from, BAR_HEIGHT)
                    .onClick(() -> {
                        if (Screen.m_96638_()) {
                            this.takeOut(trayIndex, true);
                        } else {
                            this.findInList(trayIndex, this.screen.input().now());
                        }
                    })
                    .onRightClick(() -> this.takeOut(trayIndex, Screen.m_96638_()))
                    .onDown(() -> this.startDrag(DragSource.BAR, trayIndex, this.mouseCanvasX() - from))
                    .onDrag(this::dragOnBar)
                    .onUp(this::endDrag);
        }

        // Drop marker: a one-pixel white line after the target segment when moving right, before
        // it when moving left.
        if (dragging && this.dragTo != this.dragFrom) {
            for (Segment segment : this.segments) {
                if (segment.trayIndex() == this.dragTo) {
                    canvas.fill(this.dragTo > this.dragFrom ? segment.toX() : segment.fromX() - 1.0f, BAR_Y - 2.0f, 1.0f, BAR_HEIGHT + 4.0f, HIGHLIGHT_RGB);
                }
            }
        }

        // The lifted copy follows the mouse minus the grab offset, limited so its full width stays
        // on the inner bar, and sits SEGMENT_LIFT higher inside a white frame.
        if (this.isDraggingFrom(DragSource.BAR)) {
            for (Segment segment : this.segments) {
                if (segment.trayIndex() == this.dragFrom) {
                    float width = segment.toX() - segment.fromX();
                    float liftedX = Mth.m_14036_(this.mouseCanvasX() - this.dragGrabOffset, innerX, innerX + innerWidth - width);
                    float liftedY = innerY - SEGMENT_LIFT;
                    canvas.fill(liftedX - 1.0f, liftedY - 1.0f, width + 2.0f, innerHeight + 2.0f, HIGHLIGHT_RGB);
                    CanvasCapacityBar.segment(
                            canvas,
                            segment.rgb(),
                            liftedX,
                            liftedX + width,
                            liftedY,
                            innerHeight,
                            false,
                            false,
                            8.0f
                    );
                }
            }
        }

        // A red tick at the bar's right end pulses while any jewel is blocked, with a period of
        // about 1.26 seconds and alpha from 0.5 to 1.
        if (plan.blockedCount() > 0) {
            float pulse = (float) (0.5 + 0.5 * Math.sin(now / 200.0));
            canvas.fill(BAR_X + BAR_WIDTH - 2.0f, innerY, 1.0f, innerHeight, 0xFF5555, 0.5f + 0.5f * pulse);
        }
    }

    /**
     * Maps capacity points to an x on the inner bar, rounded to whole pixels. Example: 50 of 200
     * on the 166-wide inner bar is 41.5, rounded to 42, so x = 9 + 42 = 51.
     */
    private static float barEdge(int points, int total, float innerX, float innerWidth) {
        return innerX + Math.round(points * innerWidth / total);
    }

    private List<Component> barTooltip(JewelApplication.Plan plan, int usedAfter, int total, int geodeRoom) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Capacity: ")
                .m_7220_(ToolStationScreen.colored(usedAfter + " / " + total, 0xFFB359)));
        // Free room never shows below 0, even when usedAfter exceeds total.
        lines.add(ToolStationScreen.colored(Math.max(0, total - usedAfter) + " free once these go on", COUNT_RGB));
        if (geodeRoom > 0) {
            lines.add(ToolStationScreen.colored("Dark gold: " + geodeRoom + " room a Geode added", GEODE_RGB));
        }
        if (plan.blockedCount() > 0) {
            lines.add(
                    ToolStationScreen.colored(
                            plan.blockedCount() + " jewel" + (plan.blockedCount() == 1 ? "" : "s") + " won't fit", 0xFF5555
                    )
            );
        }

        return lines;
    }

    private void drawList(boolean hasTool, List<Entry> entries, int linked, long now) {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();
        // The list's x carries the refusal shake offset, so background, rows, hits and scrollbar
        // all shake together.
        float x = LIST_X + this.screen.effects().shakeOffset(LIST_ID, now);
        float contentHeight = entries.size() * ROW_HEIGHT;
        // Example: six rows need 102 pixels against 66 visible, so maxScroll is 36; three rows or
        // fewer give 0 and no scrollbar.
        float maxScroll = Math.max(0.0F, contentHeight - (LIST_HEIGHT - 2));
        if (this.isDraggingFrom(DragSource.ROW)) {
            float mouseY = this.mouseCanvasY();
            if (mouseY < LIST_Y + DRAG_EDGE) {
                this.scroll.scrollBy(-DRAG_SCROLL_STEP);
            } else if (mouseY > LIST_Y + LIST_HEIGHT - DRAG_EDGE) {
                this.scroll.scrollBy(DRAG_SCROLL_STEP);
            }
        }

        this.scroll.update(maxScroll, input.deltaSeconds());
        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, LIST_Y, LIST_WIDTH, LIST_HEIGHT);
        // A click on the list outside any row drops the carried stack into the plan; each wheel
        // step scrolls by one row height.
        input.hit(canvas, LIST_ID, x, LIST_Y, LIST_WIDTH, LIST_HEIGHT).scrollsList(direction -> this.scroll.scrollBy(direction * ROW_HEIGHT)).onClick(this::dropCarried);
        this.rowWidth = LIST_WIDTH - 2 - (maxScroll > 0.0F ? SCROLLBAR_SPACE : 0);
        // Rounded so rows land on whole pixels.
        this.listContentTop = LIST_Y + 1 - Math.round(this.scroll.shown());
        this.entryCount = entries.size();
        boolean dragging = this.isDragging();
        canvas.pushClip(x + 1.0f, LIST_Y + 1.0f, LIST_WIDTH - 2.0f, LIST_HEIGHT - 2.0f);

        for (int order = 0; order < entries.size(); order++) {
            Entry entry = entries.get(order);
            float rowY = this.listContentTop + order * ROW_HEIGHT;
            // Rows outside the clip are neither drawn nor given a hit region, so only visible rows
            // take input.
            if (!canvas.isVisible(x + 1.0f, rowY, this.rowWidth, ROW_HEIGHT)) {
                continue;
            }

            if (dragging && entry.trayIndex() == this.dragFrom) {
                canvas.pushOpacity(DRAGGED_OPACITY);
                this.drawRow(entry, order, x + 1.0f, rowY, hasTool, linked, now, false);
                canvas.popOpacity();
            } else {
                this.drawRow(entry, order, x + 1.0f, rowY, hasTool, linked, now, true);
            }
        }

        // The boundary is a row edge: below the target row when moving down, above it when moving
        // up. Example: dragging row 1 onto row 3 draws the line under row 3.
        if (dragging && this.dragTo != this.dragFrom) {
            int targetRow = this.rowOf(this.dragTo);
            int boundary = this.dragTo > this.dragFrom ? targetRow + 1 : targetRow;
            canvas.fill(x + 1.0f, this.listContentTop + boundary * ROW_HEIGHT - 1.0f, this.rowWidth, 1.0f, HIGHLIGHT_RGB);
        }

        if (entries.isEmpty()) {
            List<String> lines = canvas.wrap(EMPTY_PLAN_TEXT, LIST_WIDTH - EMPTY_PLAN_TEXT_MARGIN);
            // Centres the wrapped hint vertically: two lines start at 70 + 34 - 10 = 94.
            float firstLineY = LIST_Y + LIST_HEIGHT / 2.0f - lines.size() * EMPTY_PLAN_LINE_STEP / 2.0f;

            for (int line = 0; line < lines.size(); line++) {
                canvas.textCentered(lines.get(line), x + LIST_WIDTH / 2.0f, firstLineY + line * EMPTY_PLAN_LINE_STEP, LIST_HINT_RGB, true);
            }
        }

        canvas.popClip();
        if (maxScroll > 0.0F) {
            this.widgets.slimScrollbar(
                    LIST_ID + ":bar", x + LIST_WIDTH - SCROLLBAR_INSET, LIST_Y + 1.0f, LIST_HEIGHT - 2.0f, maxScroll, this.scroll
            );
        }

        // The floating row is drawn after popClip, with no hit region and no link highlight,
        // limited to the list's inner area between y 71 and 120.
        if (this.isDraggingFrom(DragSource.ROW)) {
            for (int order = 0; order < entries.size(); order++) {
                Entry entry = entries.get(order);
                if (entry.trayIndex() == this.dragFrom) {
                    float floatY = Mth.m_14036_(this.mouseCanvasY() - this.dragGrabOffset, LIST_Y + 1.0f, LIST_Y + LIST_HEIGHT - 1.0f - ROW_HEIGHT);
                    canvas.fill(x + 1.0f, floatY, this.rowWidth, ROW_HEIGHT, FLOATING_ROW_RGB);
                    this.drawRow(entry, order, x + 1.0f, floatY, hasTool, -1, now, false);
                    canvas.fill(x + 1.0f, floatY - 1.0f, this.rowWidth, 1.0f, HIGHLIGHT_RGB);
                    canvas.fill(x + 1.0f, floatY + ROW_HEIGHT, this.rowWidth, 1.0f, HIGHLIGHT_RGB);
                }
            }
        }
    }

    /**
     * Draws one row; with interactive false it is only painted, which the dimmed original and the
     * floating copy use so neither registers a hit region.
     */
    private void drawRow(Entry entry, int order, float x, float y, boolean hasTool, int linked, long now, boolean interactive) {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();
        String id = ROW_PREFIX + entry.trayIndex();
        float width = this.rowWidth;
        boolean hovered = interactive && !this.isDragging() && input.isHovered(id);
        // Every second row gets a faint stripe.
        if (order % 2 == 1) {
            canvas.fill(x, y, width, ROW_HEIGHT, HIGHLIGHT_RGB, ROW_STRIPE_ALPHA);
        }

        if (hovered || entry.trayIndex() == linked) {
            canvas.fill(x, y, width, ROW_HEIGHT, HIGHLIGHT_RGB, ROW_HOVER_ALPHA);
        }

        // flashAmount with a 900 ms span scales the find-flash overlay; at 0 nothing is drawn.
        float flash = this.screen.effects().flashAmount(id, now, 900L);
        if (flash > 0.0f) {
            canvas.fill(x, y, width, ROW_HEIGHT, HIGHLIGHT_RGB, FIND_FLASH_ALPHA * flash);
        }

        // The left strip shows the stack's gliding colour, the same one its bar segment uses.
        canvas.fill(x, y, ROW_STRIP_WIDTH, ROW_HEIGHT, glidingColor(entry.colors(), now, entry.trayIndex()));
        canvas.item(entry.stack(), x + ROW_ICON_X, y, 16.0f);
        // Without a tool nothing is marked blocked.
        boolean blocked = hasTool && entry.blocked();
        String cost = costText(entry, hasTool);
        // Green for a negative size, which adds capacity, red when blocked, else orange.
        int costRgb = entry.size() < 0 ? 0x55FF55 : blocked ? 0xFF5555 : 0xFFB359;
        // Blocked rows show fitting over the stack count, for example 2/5x; others show just the
        // count, 5x.
        String count = (blocked ? entry.fitting() + "/" + entry.stack().m_41613_() : String.valueOf(entry.stack().m_41613_())) + "x";
        // Layout runs right to left: cost at the right edge, count ROW_COLUMN_GAP to its left, and
        // the title gets the space left before the count.
        float right = x + width - ROW_RIGHT_PADDING;
        canvas.textRight(cost, right, y + ROW_TEXT_Y, costRgb, true);
        float countRight = right - canvas.textWidth(cost) - ROW_COLUMN_GAP;
        canvas.textRight(count, countRight, y + ROW_TEXT_Y, blocked ? 0xFF5555 : COUNT_RGB, true);
        this.drawRowTitle(entry, x + ROW_TEXT_X, y + ROW_TEXT_Y, countRight - canvas.textWidth(count) - ROW_TITLE_GAP);
        // A red underline marks a stack that only partly fits.
        if (blocked) {
            canvas.fill(x + ROW_STRIP_WIDTH, y + ROW_HEIGHT - 1.0f, width - ROW_STRIP_WIDTH, 1.0f, 0xFF5555, OVERFLOW_UNDERLINE_ALPHA);
        }

        if (!interactive) {
            return;
        }

        int trayIndex = entry.trayIndex();
        input.hit(canvas, id, x, y, width, ROW_HEIGHT)
                .onClick(() -> this.clickRow(trayIndex))
                .onRightClick(() -> this.takeOut(trayIndex, Screen.m_96638_()))
                .onDown(() -> this.startDrag(DragSource.ROW, trayIndex, this.mouseCanvasY() - y))
                .onDrag(this::dragOnList)
                .onUp(this::endDrag);
    }

    private void drawRowTitle(Entry entry, float x, float y, float right) {
        OptionsCanvas canvas = this.screen.canvas();
        RowTitle title = this.trayTitles[entry.trayIndex()];
        if (title == null) {
            return;
        }

        String star = title.legendary() ? "\u2726 " : "";
        String more = title.moreAffixes() > 0 ? " +" + title.moreAffixes() : "";
        // Room for the title is what remains after the star and the count suffix, and fitText
        // shortens the text to that width.
        int room = Math.round(right - x) - canvas.textWidth(more) - canvas.textWidth(star);
        String text = canvas.fitText(title.text(), room);
        float cursor = x;
        if (!star.isEmpty()) {
            canvas.text(star, cursor, y, 0xFFFF55, true);
            cursor += canvas.textWidth(star);
        }

        canvas.text(text, cursor, y, title.rgb(), true);
        cursor += canvas.textWidth(text);
        if (!more.isEmpty()) {
            canvas.text(more, cursor, y, COUNT_RGB, true);
        }
    }

    /**
     * With a tool the cost uses the number that fits, without one the whole stack count. Negative
     * totals show with a plus: a size -5 stack with 2 fitting gives -10, shown as +10.
     */
    private static String costText(Entry entry, boolean hasTool) {
        int shown = (hasTool ? entry.fitting() : entry.stack().m_41613_()) * entry.size();
        return shown < 0 ? "+" + -shown : String.valueOf(shown);
    }

    /**
     * With a stack in m_142621_ a row click drops it into the plan like a click on the list;
     * otherwise Screen.m_96638_ takes the whole stack out, and a plain click picks it up.
     */
    private void clickRow(int trayIndex) {
        if (!this.screen.station().m_142621_().m_41619_()) {
            this.dropCarried();
        } else if (Screen.m_96638_()) {
            this.takeOut(trayIndex, true);
        } else {
            // Each action is applied to the local container first and then sent, so the screen
            // shows the result without waiting for the server.
            this.screen.station().pickUpFromTray(trayIndex);
            ModNetwork.sendToServer(ServerboundToolStationActionMessage.pickUpFromTray(trayIndex));
        }
    }

    /**
     * Does nothing while the m_142621_ stack fails m_41619_; wholeStack chooses the whole stack
     * over a single item.
     */
    private void takeOut(int trayIndex, boolean wholeStack) {
        if (!this.screen.station().m_142621_().m_41619_()) {
            return;
        }

        this.screen.station().takeOutOfTray(trayIndex, wholeStack);
        ModNetwork.sendToServer(ServerboundToolStationActionMessage.takeOutOfTray(trayIndex, wholeStack));
    }

    private void dropCarried() {
        ToolStationContainer station = this.screen.station();
        ItemStack carried = station.m_142621_();
        if (carried.m_41619_()) {
            return;
        }

        // A partial fit still drops; acceptIntoPlan has already shown how many won't fit.
        if (!this.acceptIntoPlan(carried)) {
            return;
        }

        station.dropCarriedIntoTray();
        ModNetwork.sendToServer(ServerboundToolStationActionMessage.dropCarriedIntoTray());
    }

    /**
     * Whether a quick move of these jewels into the plan is refused; a refusal, or jewels
     * that only partly fit, are also shown on the plan list.
     */
    boolean refusesQuickMove(ItemStack jewels) {
        return !this.acceptIntoPlan(jewels);
    }

    /**
     * True when at least one of the jewels has room in the tray. Refusals shake the list and pop a
     * message; a partial fit also pops the count left over but is accepted.
     */
    private boolean acceptIntoPlan(ItemStack jewels) {
        if (!(jewels.m_41720_() instanceof JewelItem)) {
            this.refuse("Only jewels go here");
            return false;
        }

        JewelApplication.Room room = this.screen.station().roomInTray(jewels);
        if (room.count() == 0) {
            this.refuse(refusalText(room.refusal()));
            return false;
        }

        // Example: 5 jewels with room for 3 pop 2 won't fit and still return true.
        if (room.count() < jewels.m_41613_()) {
            this.refuse(jewels.m_41613_() - room.count() + " won't fit");
        }

        return true;
    }

    /**
     * A null refusal is shown as a capacity shortage.
     */
    private static String refusalText(@Nullable JewelApplication.Refusal refusal) {
        if (refusal == null) {
            return "Not enough capacity";
        }

        return switch (refusal) {
            case NO_TOOL -> "Insert a tool first";
            case SEALED -> "This tool is sealed";
            case ALREADY_ON_TOOL -> "Already on this tool";
            case ALREADY_IN_PLAN -> "Already in the plan";
            case NO_CAPACITY -> "Not enough capacity";
            case PLAN_FULL -> "The plan holds 100 jewels at most";
        };
    }

    private void refuse(String reason) {
        GreedScreenEffects effects = this.screen.effects();
        long now = this.screen.input().now();
        effects.shake(LIST_ID, now);
        // The message pops in red at x 92, the list's centre, eight pixels below the list's top.
        effects.pop(reason, LIST_X + LIST_WIDTH / 2.0f, 78.0f, 0xFF5555, 1.3f, 1.0f, 10.0f, 1_100L, now);
    }

    /**
     * Used by a plain click on a bar segment: brings the row into view and flashes it.
     */
    private void findInList(int trayIndex, long now) {
        this.scrollToRow(trayIndex);
        this.screen.effects().flash(ROW_PREFIX + trayIndex, now);
    }

    /** Scrolls the plan list so the row sits in the middle of the view. */
    private void scrollToRow(int trayIndex) {
        // For example, row position 4 targets 68 - (66 - 17) / 2 = 43.5. The value is floored at 0
        // for the first rows.
        this.scroll.setTarget(Math.max(0.0F, this.rowOf(trayIndex) * ROW_HEIGHT - (LIST_HEIGHT - 2 - ROW_HEIGHT) / 2.0f));
    }

    /** The row position of a tray index: the number of filled tray slots before it. */
    private int rowOf(int trayIndex) {
        // trayIndex may exceed plannedTray's size; the loop stops at its end.
        int row = 0;
        for (int i = 0; i < trayIndex && i < this.plannedTray.size(); i++) {
            if (!this.plannedTray.get(i).m_41619_()) {
                row++;
            }
        }

        return row;
    }

    /** The tray index of the filled slot at a row position, or -1 when there is none. */
    private int trayIndexAtRow(int row) {
        int seen = 0;
        for (int i = 0; i < this.plannedTray.size(); i++) {
            if (!this.plannedTray.get(i).m_41619_()) {
                if (seen == row) {
                    return i;
                }

                seen++;
            }
        }

        return -1;
    }

    /**
     * A drag cannot start while m_142621_ holds a stack. dragTo starts at the origin so a release
     * without movement moves nothing.
     */
    private void startDrag(DragSource source, int trayIndex, float grabOffset) {
        if (!this.screen.station().m_142621_().m_41619_()) {
            return;
        }

        this.dragSource = source;
        this.dragFrom = trayIndex;
        this.dragTo = trayIndex;
        this.dragGrabOffset = grabOffset;
    }

    private void dragOnList() {
        // Only a press that has moved counts.
        if (this.dragFrom < 0 || !this.screen.input().lastPressDragged()) {
            return;
        }

        if (this.entryCount == 0) {
            return;
        }

        // The rounded row position under the floating row's top, clamped to the existing rows,
        // then turned into that row's tray index.
        int row = Mth.m_14045_(Math.round((this.mouseCanvasY() - this.dragGrabOffset - this.listContentTop) / ROW_HEIGHT), 0, this.entryCount - 1);
        // Example: with the floating top 40 pixels below listContentTop, 40 / 17 = 2.35 rounds to
        // row 2, whose tray index becomes dragTo.
        this.dragTo = this.trayIndexAtRow(row);
    }

    /**
     * Picks the segment under the mouse on x; left of the first segment it targets the first,
     * anywhere else off a segment the last. Scrolling the list to the target keeps its row and
     * drop line in view.
     */
    private void dragOnBar() {
        if (this.dragFrom < 0 || !this.screen.input().lastPressDragged()) {
            return;
        }

        if (this.segments.isEmpty()) {
            return;
        }

        float mouseX = this.mouseCanvasX();
        Segment target = this.segments.get(mouseX < this.segments.get(0).fromX() ? 0 : this.segments.size() - 1);

        for (Segment segment : this.segments) {
            if (mouseX >= segment.fromX() && mouseX < segment.toX()) {
                target = segment;
            }
        }

        this.dragTo = target.trayIndex();
        this.scrollToRow(this.dragTo);
    }

    private void endDrag() {
        // Only a moved press with a different target reorders; a plain click just clears dragFrom.
        if (this.dragFrom >= 0 && this.screen.input().lastPressDragged() && this.dragTo != this.dragFrom) {
            // The station counts filled stacks, not tray slots, so both ends go as row positions.
            this.screen.station().moveTrayStack(this.rowOf(this.dragFrom), this.rowOf(this.dragTo));
            // plannedTray is only reassigned in plan(), so both rowOf calls read the same list and
            // give the same positions as the local move.
            ModNetwork.sendToServer(ServerboundToolStationActionMessage.moveTrayStack(this.rowOf(this.dragFrom), this.rowOf(this.dragTo)));
        }

        this.dragFrom = -1;
    }

    /**
     * Applies without taking the tool, with the same flights.
     */
    private void applyTray(JewelApplication.Plan plan) {
        this.applyTray(plan, ServerboundToolStationActionMessage.applyTray());
    }

    /**
     * Sends the message, then flies up to three copies of each applied jewel stack from the
     * plan list into the result slot; a geode's first landing also shows the capacity it adds.
     */
    private void applyTray(JewelApplication.Plan plan, ServerboundToolStationActionMessage message) {
        // The message goes out before the animation, which only plays on this screen.
        ModNetwork.sendToServer(message);
        GreedScreenEffects effects = this.screen.effects();
        OptionsInput input = this.screen.input();
        long now = input.now();
        float toX = CanvasBigSlot.itemX(RESULT_X);
        float toY = CanvasBigSlot.itemY(RESULT_Y);
        int flightOrder = 0;
        // Entries come from plannedTray and the plan passed in, so the flights match what was
        // shown when the click happened.
        List<Entry> entries = this.entries(plan);

        for (int order = 0; order < entries.size(); order++) {
            Entry entry = entries.get(order);
            // Stacks where nothing fits do not fly.
            if (entry.fitting() == 0) {
                continue;
            }

            ItemStack jewel = entry.stack().m_41777_();
            jewel.m_41764_(1);
            // Each flight starts at its row's position, limited to the list area so rows scrolled
            // out of view start from its top or bottom edge.
            float fromY = Mth.m_14036_(
                    this.listContentTop + order * ROW_HEIGHT,
                    LIST_Y,
                    LIST_Y + LIST_HEIGHT - 16.0F
            );
            int[] colors = ToolStationCraftJewelsTab.withWhite(entry.colors());
            int size = entry.size();
            // Example: stacks fitting 5 and 1 make four flights, delayed 0, 70, 140 and 210 ms,
            // since flightOrder counts across all stacks.
            int flights = Math.min(entry.fitting(), MAX_FLIGHTS_PER_STACK);

            for (int copy = 0; copy < flights; copy++) {
                boolean first = copy == 0;
                effects.fly(
                        jewel,
                        LIST_X + 1.0F + ROW_ICON_X,
                        fromY,
                        toX,
                        toY,
                        now,
                        GreedScreenEffects.Flight.lasting(340L)
                                .delay(flightOrder * 70L)
                                .arc(-16.0f)
                                .onLand(
                                        () -> {
                                            CanvasBigSlot.pop(input, RESULT_ID);
                                            effects.burst(
                                                    toX + 8.0F,
                                                    toY + 8.0F,
                                                    8,
                                                    colors,
                                                    45.0f,
                                                    450L,
                                                    90.0f,
                                                    false
                                            );
                                            // Only the first copy of a negative-size stack pops
                                            // its capacity gain, so +5 shows once however many
                                            // copies fly.
                                            if (first && size < 0) {
                                                effects.pop(
                                                        "+" + -size + " capacity",
                                                        toX + 8.0F,
                                                        toY - 6.0f,
                                                        GEODE_RGB,
                                                        1.8f,
                                                        1.0f,
                                                        14.0f,
                                                        1_000L,
                                                        input.now()
                                                );
                                            }
                                        }
                                )
                );
                flightOrder++;
            }
        }
    }

    /** Eases through the jewel's colours over time; the seed offsets each stack's phase. */
    private static int glidingColor(int[] colors, long now, int seed) {
        // Without colours the segment and strip use the used-bar grey.
        if (colors == null || colors.length == 0) {
            return BAR_USED_RGB;
        }

        if (colors.length == 1) {
            return colors[0];
        }

        // Each colour holds for 2.4 seconds of phase and eases to the next along a cosine; the
        // seed shifts each stack by 97 ms per tray index. Example: three colours, now 6000, seed 0
        // give phase 2.5, index 2 and blend 0.5, halfway from the third colour to the first.
        double phase = (now + seed * 97L) / 2_400.0;
        int index = Math.floorMod((int) Math.floor(phase), colors.length);
        double into = phase - Math.floor(phase);
        float blend = (float) (0.5 - 0.5 * Math.cos(into * Math.PI));
        return ColorUtil.mixRgb(colors[index], colors[(index + 1) % colors.length], blend);
    }

    /**
     * Tooltips for the preview (the affixes the plan adds, then the warnings and click hints)
     * and for plan rows and bar segments. Returns whether a tooltip was handled here.
     */
    boolean renderTooltip(PoseStack poseStack, int mouseX, int mouseY) {
        // While dragging, true is returned with nothing drawn, which keeps tooltips hidden.
        if (this.isDragging()) {
            return true;
        }

        String hoverId = this.screen.input().hoverId();
        if (RESULT_ID.equals(hoverId) && this.hasTool()) {
            JewelApplication.Plan plan = this.plan();
            ItemStack shown = this.shownTool(plan);
            // Lines compare the tool the plan was built from with the preview, starting with what
            // the plan adds, then f_131282_ before the status and hints.
            List<Component> lines = new ArrayList<>(this.planAddsLines(this.plannedTool, shown));
            lines.add(TextComponent.f_131282_);
            if (plan.appliedCount() > 0) {
                if (plan.blockedCount() > 0) {
                    lines.add(
                            ToolStationScreen.colored(
                                    plan.blockedCount() + " don't fit and stay in the station", 0xFF5555
                            )
                    );
                }

                lines.add(ToolStationScreen.colored("Jewels can't come off again", COUNT_RGB));
                // The hint text and colour change once the first click has armed the confirmation.
                boolean armed = this.clickTwice.isArmed(RESULT_ID);
                lines.add(ToolStationScreen.colored(
                        CanvasClickTwice.hint(armed, "apply and take the tool"),
                        armed ? 0xFFE58A : TOOLTIP_HINT_RGB
                ));
            } else {
                lines.add(ToolStationScreen.colored("Click to take the tool", TOOLTIP_HINT_RGB));
            }

            lines.add(ToolStationScreen.colored("Shift: straight into your inventory", TOOLTIP_HINT_RGB));
            this.screen.renderItemTooltip(poseStack, shown, lines, mouseX, mouseY);
            return true;
        }

        int trayIndex = trayIndexOf(hoverId);
        // Covers both rows and segments; the index must name a kept slot of plannedTray.
        if (trayIndex >= 0 && trayIndex < this.plannedTray.size() && !this.plannedTray.get(trayIndex).m_41619_()) {
            ItemStack stack = this.plannedTray.get(trayIndex);
            List<Component> extra = new ArrayList<>();
            extra.add(TextComponent.f_131282_);
            // Jewels of this stack the plan cannot apply; shown only with a tool in.
            int left = stack.m_41613_() - this.plan().appliedPerSlot()[trayIndex];
            if (this.hasTool() && left > 0) {
                extra.add(ToolStationScreen.colored(left + " won't fit, they stay here", 0xFF5555));
            }

            // Segments add that a click finds the row; rows only mention dragging.
            boolean segment = hoverId.startsWith(SEGMENT_PREFIX);
            extra.add(ToolStationScreen.colored(
                    segment ? "Click: find it, drag: change the order" : "Drag to change the order",
                    TOOLTIP_HINT_RGB
            ));
            extra.add(ToolStationScreen.colored("Right-click: take one out", TOOLTIP_HINT_RGB));
            extra.add(ToolStationScreen.colored("Shift-right-click: take all out", TOOLTIP_HINT_RGB));
            this.screen.renderItemTooltip(poseStack, stack, extra, mouseX, mouseY);
            return true;
        }

        return false;
    }

    /**
     * The explicit affixes the plan adds to the tool, under a heading; empty when the tool
     * does not change or nothing is added.
     */
    private List<Component> planAddsLines(ItemStack before, ItemStack after) {
        // An unchanged tool gives no lines.
        if (ItemStack.m_41728_(before, after)) {
            return List.of();
        }

        VaultGearData beforeData = VaultGearData.read(before);
        VaultGearData afterData = VaultGearData.read(after);
        List<Component> lines = new ArrayList<>();
        // Only explicit affix types of the result are compared, each modifier on its own against
        // all of the old tool's data.
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            for (VaultGearModifier<?> modifier : afterData.getModifiers(type)) {
                Component line = addedLine(modifier, beforeData);
                if (line != null) {
                    lines.add(line);
                }
            }
        }

        // The heading starts with f_131282_ to set it apart from the item's own lines.
        if (lines.isEmpty()) {
            return List.of();
        }

        List<Component> withHeading = new ArrayList<>();
        withHeading.add(TextComponent.f_131282_);
        withHeading.add(ToolStationScreen.colored("Once the plan goes on:", COUNT_RGB));
        withHeading.addAll(lines);
        return withHeading;
    }

    /**
     * One modifier the plan adds: a flag marked new when the tool lacks it, a number as the
     * amount it gains over the tool's explicit modifiers of that attribute, otherwise nothing.
     */
    @Nullable
    private static <T> Component addedLine(VaultGearModifier<T> modifier, VaultGearData beforeData) {
        T value = modifier.getValue();
        // A flag counts as new only when the old tool had no such attribute at all.
        if (value instanceof Boolean) {
            return beforeData.hasAttribute(modifier.getAttribute())
                    ? null
                    : ToolStationCraftJewelsTab.affixLine(modifier)
                            .m_7220_(ToolStationScreen.colored(" (new)", 0x55FF55));
        }

        if (!(value instanceof Number afterNumber)) {
            return null;
        }

        // Sums every explicit numeric modifier of the same attribute on the old tool. Example: old
        // values 3 and 2 with a new value of 8 show an added 3; differences under 1.0E-6 count as
        // unchanged and give null.
        double beforeValue = 0.0;
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            for (VaultGearModifier<?> existing : beforeData.getModifiers(type)) {
                if (existing.getAttribute() == modifier.getAttribute()
                        && existing.getValue() instanceof Number beforeNumber) {
                    beforeValue += beforeNumber.doubleValue();
                }
            }
        }

        double added = afterNumber.doubleValue() - beforeValue;
        if (Math.abs(added) < 1.0E-6) {
            return null;
        }

        // The difference is rebuilt as a modifier of the same attribute so affixLine formats it
        // like any affix, here in green.
        VaultGearModifier<T> addedModifier = VaultGearModifier.cast(modifier.getAttribute(), added);
        return ToolStationScreen.colored(ToolStationCraftJewelsTab.affixLine(addedModifier).getString(), 0x55FF55);
    }

    /** A plan row: the jewel and what it costs here. */
    private record Entry(int trayIndex, ItemStack stack, int fitting, int size, int[] colors) {
        /**
         * Cost in capacity points; negative for negative sizes, which drawBar skips.
         */
        int cost() {
            return this.fitting * this.size;
        }

        /**
         * True when fewer than the whole stack fit.
         */
        boolean blocked() {
            return this.fitting < this.stack.m_41613_();
        }
    }

    /**
     * One drawn bar segment: its tray index, its x edges and the colour it was drawn with this
     * frame.
     */
    private record Segment(int trayIndex, float fromX, float toX, int rgb) {
    }

    /**
     * A plan row's title text and colour, how many affixes follow the first, and whether the
     * first is legendary.
     */
    private record RowTitle(String text, int rgb, int moreAffixes, boolean legendary) {
    }
}

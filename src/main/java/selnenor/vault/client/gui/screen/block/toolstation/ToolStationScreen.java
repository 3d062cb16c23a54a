package selnenor.vault.client.gui.screen.block.toolstation;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.canvas.CanvasMigrationPop;
import selnenor.vault.client.gui.screen.canvas.CanvasStationFrame;
import selnenor.vault.client.gui.screen.canvas.StationCostLines;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.container.ToolStationTab;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.tool.JewelItem;
import selnenor.vault.network.message.ServerboundToolStationActionMessage;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tool station on the canvas, with three tabs (craft jewels · apply jewels · make a tool).
 * The recipe tabs show a materials dock beside the window; the apply tab does not.
 */
public class ToolStationScreen extends CanvasContainerScreen<ToolStationContainer> {

    /**
     * The list area spans x 8 to 176 (8 + 168) of the 184-wide window, leaving an 8 px margin on
     * each side.
     */
    static final int WINDOW_WIDTH = 184;
    static final int WINDOW_HEIGHT = 236;
    static final int LIST_X = 8;
    static final int LIST_Y = 18;
    static final int LIST_WIDTH = 168;
    static final int LIST_HEIGHT = 120;

    static final int TITLE_RGB = 0x3F3F3F;
    static final int WHITE_RGB = 0xFFFFFF;
    static final int GRAY_RGB = 0xAAAAAA;
    static final int RED_RGB = 0xFF5555;
    static final int GREEN_RGB = 0x55FF55;
    static final int YELLOW_RGB = 0xFFFF55;
    static final int SIZE_RGB = 0xB0C0FA;
    static final int CAPACITY_RGB = 0xFFB359;
    static final int ARMED_HINT_RGB = 0xFFE58A;
    /**
     * Package-private, like the colours above, so the tab classes in this package can read them.
     */
    static final String CLICK_AGAIN_TO_CRAFT = "Click again to craft";

    private static final int INVENTORY_LABEL_Y = 142;
    private static final int TITLE_Y = 7;
    /**
     * Tab hit ids are this prefix plus the enum name, e.g. "tab:APPLY_JEWELS". The same id is used
     * for the tab's shake.
     */
    private static final String TAB_PREFIX = "tab:";
    /** Multiplier on the shared open-progress, clamped to 0..1. */
    private static final float OPEN_FADE_SPEED = 1.4f;
    private static final int MIGRATE_POP_Y = 104;

    private final ToolStationCraftJewelsTab craftJewelsTab;
    private final ToolStationApplyTab applyTab;
    private final ToolStationMakeToolTab makeToolTab;
    /**
     * Built once. The other two tab icons come from their tab objects on every frame.
     */
    private final ItemStack applyTabIcon =
            new ItemStack(ModBlocks.VAULT_JEWEL_APPLICATION_STATION);
    private ToolStationTab tab;
    /** The materials dock beside the window — built from the active recipe tab's inputs.
     *  Hidden on the apply tab. */
    private List<CanvasMaterialsDock.Entry> dockEntries = List.of();
    /** The stock map the dock entries were built against — rebuilt only when it changes. */
    @Nullable
    private java.util.Map<String, Integer> dockBuiltFromStock;
    /** The tab the dock entries were built for — rebuilt on tab change too. */
    @Nullable
    private ToolStationTab dockBuiltForTab;
    /** When the migration pop should bubble (the container flags a migration). */
    private long migratedAtMs = Long.MIN_VALUE;

    public ToolStationScreen(ToolStationContainer menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WINDOW_WIDTH, WINDOW_HEIGHT);
        this.craftJewelsTab = new ToolStationCraftJewelsTab(this);
        this.applyTab = new ToolStationApplyTab(this);
        this.makeToolTab = new ToolStationMakeToolTab(this);
        this.tab = menu.getStartTab();
        // The enter animation starts from the open time, so it lines up with the window opening.
        this.craftJewelsTab.restartEnter(openedAtMs);
        // Without a migration, migratedAtMs stays at Long.MIN_VALUE, which is what the pop
        // receives each frame.
        if (menu.wasMigrated()) {
            this.migratedAtMs = openedAtMs;
        }
    }

    @Override
    protected int fitWidth() {
        return CanvasStationFrame.fitWidth(WINDOW_WIDTH, 0);
    }

    @Override
    protected int fitHeight() {
        return CanvasStationFrame.fitHeight(WINDOW_HEIGHT);
    }

    @Override
    protected void m_7856_() {
        // The position is set after the super call, so these two values are the ones that stand.
        super.m_7856_();
        this.f_97735_ = CanvasStationFrame.windowLeft(this.f_96543_, fitWidth());
        this.f_97736_ = CanvasStationFrame.windowTop(this.f_96544_, WINDOW_HEIGHT);
        // sync the apply-tab visibility with the container and the server
        showTab(tab);
    }

    @Override
    protected float openedShare(long now) {
        // The clamp keeps the share within 0..1 whatever the easing returns. At an eased progress
        // of 0.5 the share is 0.7, and from about 0.714 on it is already 1.
        return Mth.m_14036_(openProgress(now, 190L, Easing.EASE_OUT_BACK) * OPEN_FADE_SPEED, 0f, 1f);
    }

    // ── window data for the tab classes ─────────────────────────────────────

    OptionsCanvas canvas() {
        return canvas;
    }

    OptionsInput input() {
        return input;
    }

    GreedScreenEffects effects() {
        return effects;
    }

    ToolStationContainer station() {
        return f_97732_;
    }

    GreedHoverTooltips hoverTooltips() {
        return hoverTooltips;
    }

    // ── drawing ─────────────────────────────────────────────────────────────

    @Override
    protected void drawWindow(long now) {
        // materials dock for the recipe tabs
        drawDock();

        // This list is rebuilt on every frame. Its index order matches the enum ordinals passed as
        // the selected index.
        List<CanvasStationFrame.Tab> tabs = tabs();
        // Order matters: unselected tabs go behind the window background, and the selected tab is
        // drawn after it so it sits over the window edge.
        CanvasStationFrame.drawTabsBehindWindow(canvas, input, effects, tabs, tab.ordinal(),
                WINDOW_HEIGHT, now);
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        CanvasStationFrame.drawSelectedTab(canvas, input, effects, tabs, tab.ordinal(),
                WINDOW_HEIGHT, now);

        canvas.text("Tool Station", LIST_X, TITLE_Y, TITLE_RGB, false);
        // The tab title is right-aligned to x 176, the right edge of the list area.
        canvas.textRight(tab.title(), LIST_X + LIST_WIDTH, TITLE_Y, TITLE_RGB, false);
        // The inventory is drawn before the tab content, so the tab draws over it.
        drawInventory();
        switch (tab) {
            case CRAFT_JEWELS -> craftJewelsTab.draw(now);
            case APPLY_JEWELS -> applyTab.draw(now);
            case MAKE_A_TOOL -> makeToolTab.draw(now);
        }
    }

    @Override
    protected void drawOverSlots(long now) {
        // Centred on the list area: 8 + 168 / 2 = 92.
        CanvasMigrationPop.draw(canvas, this.migratedAtMs, now, LIST_X + LIST_WIDTH / 2f, MIGRATE_POP_Y);
    }

    private static String slotFlashId(int menuIndex) {
        // Shake id for a slot, e.g. menu index 12 gives "slot:12".
        return "slot:" + menuIndex;
    }

    /**
     * Rebuilds the materials dock (when stock or tab changed) and draws it with the hovered
     * recipe's needs.
     */
    private void drawDock() {
        // The apply tab has no dock. Returning here leaves dockBuiltForTab as it was, so switching
        // craft, apply, craft keeps the old entries if the stock is unchanged.
        if (this.tab == ToolStationTab.APPLY_JEWELS) return;
        java.util.Map<String, Integer> stock = station().getStock();
        // The stock map is compared by identity. A new map instance forces a rebuild; an in-place
        // change to the same map does not.
        if (stock != this.dockBuiltFromStock || this.tab != this.dockBuiltForTab) {
            this.dockBuiltFromStock = stock;
            this.dockBuiltForTab = this.tab;
            // Any tab other than craft jewels uses the make-tool inputs here. The apply tab never
            // reaches this point.
            List<ItemStack> inputs = this.tab == ToolStationTab.CRAFT_JEWELS
                    ? this.craftJewelsTab.everyRecipeInput()
                    : this.makeToolTab.everyRecipeInput();
            this.dockEntries = CanvasMaterialsDock.recipeEntries(station().getPlayer(),
                    inputs, station()::countForCost);
        }
        // hovered needs only show while nothing is held on the cursor
        CanvasMaterialsDock.Needs needs = CanvasMaterialsDock.Needs.NONE;
        if (station().m_142621_().m_41619_()) {
            needs = this.tab == ToolStationTab.CRAFT_JEWELS
                    ? this.craftJewelsTab.hoveredNeeds()
                    : this.makeToolTab.hoveredNeeds();
        }
        CanvasMaterialsDock.draw(canvas, input, 0, 0, this.dockEntries, needs);
    }

    private List<CanvasStationFrame.Tab> tabs() {
        List<CanvasStationFrame.Tab> tabs = new ArrayList<>();
        // Iterates in enum order, so each entry's list index equals its tab's ordinal.
        for (ToolStationTab shown : ToolStationTab.values()) {
            String hitId = TAB_PREFIX + shown.name();
            ItemStack icon = switch (shown) {
                case CRAFT_JEWELS -> craftJewelsTab.tabIcon();
                case APPLY_JEWELS -> applyTabIcon;
                case MAKE_A_TOOL -> makeToolTab.tabIcon();
            };
            // Each lambda captures this iteration's tab and hit id.
            tabs.add(new CanvasStationFrame.Tab(hitId, icon, () -> clickTab(shown, hitId),
                    () -> List.of(new TextComponent(shown.title()))));
        }
        return tabs;
    }

    private void clickTab(ToolStationTab clicked, String hitId) {
        // Clicking the current tab does nothing: no sound and no packet.
        if (clicked == tab) return;
        // no tab switch while the cursor holds an item — shake the tab instead
        if (!station().m_142621_().m_41619_()) {
            effects.shake(hitId, input.now());
            return;
        }
        OptionsWidgets.playClick();
        tab = clicked;
        // The tab field is set first, so showTab and the next frame both see the new tab.
        showTab(clicked);
        // replay the enter animation on a tab switch
        long now = input.now();
        // The craft-jewels enter animation restarts on every switch, whichever tab is chosen.
        craftJewelsTab.restartEnter(now);
    }

    private void showTab(ToolStationTab shown) {
        boolean apply = shown == ToolStationTab.APPLY_JEWELS;
        // The local container is updated at once and the server is told the same flag. The flag is
        // also sent when it is false.
        station().showApplyTab(apply);
        ModNetwork.sendToServer(ServerboundToolStationActionMessage.showApplyTab(apply));
    }

    private void drawInventory() {
        canvas.text("Inventory", LIST_X + 3, INVENTORY_LABEL_Y, TITLE_RGB, false);
        // Three rows of nine at y 152, 170 and 188, with x running from 10 to 154 in steps of 18.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                        LIST_X + 2 + col * 18, 152 + row * 18);
            }
        }
        // The bottom row sits at y 210, a 4 px gap below the last grid row (188 + 18 = 206).
        for (int col = 0; col < 9; col++) {
            canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                    LIST_X + 2 + col * 18, 210);
        }
    }

    /** Per-cost count lines for a list of input items. */
    List<Component> costLines(List<ItemStack> costs) {
        // Each cost is checked on its own, and counts as affordable when it can be paid at least
        // once.
        return StationCostLines.forInputs(costs,
                cost -> station().affordableTimes(List.of(cost)) >= 1);
    }

    /** Whether the bag can fit one crafted result right now. */
    boolean hasRoomFor(ItemStack result) {
        // True only if at least one full result fits.
        return InventoryUtil.roomFor(station().getPlayer().m_150109_(), result) >= 1;
    }

    // ── helpers for the tab classes ─────────────────────────────────────────

    /** Plain-text component in the given color. */
    static MutableComponent colored(String text, int rgb) {
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }

    @Override
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        // on the apply tab with an empty cursor, the tab's own tooltip takes precedence
        if (tab == ToolStationTab.APPLY_JEWELS && station().m_142621_().m_41619_()
                && applyTab.renderTooltip(poseStack, mouseX, mouseY)) {
            return;
        }
        // Reached on other tabs, when an item is held, or when the apply tab drew no tooltip.
        super.renderTooltips(poseStack, mouseX, mouseY);
    }

    /**
     * On the apply tab, a quick-move of a jewel from the player inventory that the tab refuses
     * shakes the slot and swallows the click.
     */
    @Override
    protected void m_6597_(@Nullable Slot slot, int slotId, int button, @NotNull ClickType type) {
        // All four conditions must hold. The null check comes before any read of the slot, and
        // only slot indices below 36 count.
        boolean jewelIntoPlan = this.tab == ToolStationTab.APPLY_JEWELS
                && type == ClickType.QUICK_MOVE
                && slot != null && slot.f_40219_ < 36
                && slot.m_7993_().m_41720_() instanceof JewelItem;
        if (jewelIntoPlan && this.applyTab.refusesQuickMove(slot.m_7993_())) {
            // The refused click is swallowed here, so it never reaches the normal click handling.
            this.effects.shake(slotFlashId(slot.f_40219_), this.input.now());
            return;
        }
        super.m_6597_(slot, slotId, button, type);
    }

    /** Clicks the tool result slot — a pickup, or a quick-move when shifted. */
    void clickToolResult(boolean shift) {
        Slot slot = station().getToolResultSlot();
        // Uses button 0. A shift click becomes a quick-move, anything else a pickup; both go
        // through the click check above.
        m_6597_(slot, slot.f_40219_, 0, shift ? ClickType.QUICK_MOVE : ClickType.PICKUP);
    }

    /** Vanilla item tooltip with extra lines on the tail. */
    void renderItemTooltip(PoseStack poseStack, ItemStack stack, List<Component> extraLines,
                           int mouseX, int mouseY) {
        // Copied so the extra lines can be appended without touching the returned list.
        List<Component> lines = new ArrayList<>(m_96555_(stack));
        lines.addAll(extraLines);
        renderTooltip(poseStack, lines, stack.m_150921_(), mouseX, mouseY, stack);
    }
}

/*
 * Draws and drives the Crystal Workbench container screen: a 176x240 main panel with a 160-wide
 * side panel, a row of tabs, the player inventory grid and whichever of five tab views is active.
 * The constructor builds the views once, passing this screen in, and they reach shared state back
 * through the package-private accessors such as canvas, input, effects and bench. The current tab
 * lives in one field, and every switch goes through showTab, which updates the client container,
 * tells the server and restarts four views' enter animations. Drawing and tooltips dispatch to the
 * active view, and the Modify view can also veto slot clicks.
 */
package selnenor.vault.client.gui.screen.block.crystal;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.canvas.CanvasMigrationPop;
import selnenor.vault.client.gui.screen.canvas.CanvasStationFrame;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchAugments;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundCrystalWorkbenchActionMessage;
import selnenor.vault.util.CoinDefinition;

import java.util.ArrayList;
import java.util.EnumMap;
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

/** The Crystal Workbench: a tabbed station for vault crystals, built on {@link CanvasContainerScreen}. */
public class CrystalWorkbenchScreen extends CanvasContainerScreen<CrystalWorkbenchContainer> {

    /**
     * Packed 0xRRGGBB colours with no alpha byte, left package-private so the tab views in this
     * package can use them.
     */
    static final int TITLE_RGB = 0x3F3F3F;
    static final int WHITE_RGB = 0xFFFFFF;
    static final int GRAY_RGB = 0xAAAAAA;
    static final int DARK_GRAY_RGB = 0x555555;
    static final int RED_RGB = 0xFF5555;
    static final int GREEN_RGB = 0x55FF55;
    static final int YELLOW_RGB = 0xFFFF55;
    static final int GOLD_RGB = 0xFFAA00;
    static final int LEVEL_RGB = 0xB0C0FA;
    static final int CURSE_RGB = 0x9C6E3B;
    static final int CURSE_TEXT_RGB = 0xC08A4E;
    static final int SKULL_INK_RGB = 0x7A4A1E;

    /**
     * tabs() appends the constant's name, giving for example "tab:AUGMENTS", which clickTab passes
     * to effects.shake.
     */
    private static final String TAB_PREFIX = "tab:";
    private static final String RESEARCH_REFUSAL = "Requires Research";
    /**
     * Scales the eased open progress in openedShare, so the share reaches its upper bound of 1
     * once progress passes 1 / 1.4, about 0.71.
     */
    private static final float OPEN_FADE_SPEED = 1.4F;

    private final CrystalModifyTab modifyTab;
    private final CrystalObjectivesTab objectivesTab;
    private final CrystalCraftTab catalystsTab;
    private final CrystalCraftTab inscriptionsTab;
    private final CrystalAugmentsTab augmentsTab;
    /**
     * Filled once in the constructor; tabs() reads it by constant on every call.
     */
    private final Map<CrystalWorkbenchTab, ItemStack> tabIcons = new EnumMap<>(CrystalWorkbenchTab.class);

    private final long migratedAtMs;
    /**
     * After construction, only clickTab changes this, and always together with a showTab call.
     */
    private CrystalWorkbenchTab tab;

    public CrystalWorkbenchScreen(CrystalWorkbenchContainer container, Inventory inventory, Component title) {
        super(container, inventory, title, 176, 240);
        this.modifyTab = new CrystalModifyTab(this);
        this.objectivesTab = new CrystalObjectivesTab(this);
        this.catalystsTab = new CrystalCraftTab(this, CrystalWorkbenchTab.CATALYSTS);
        this.inscriptionsTab = new CrystalCraftTab(this, CrystalWorkbenchTab.INSCRIPTIONS);
        this.augmentsTab = new CrystalAugmentsTab(this);
        this.tabIcons.put(CrystalWorkbenchTab.MODIFY_CRYSTAL, new ItemStack(ModItems.VAULT_CRYSTAL));
        this.tabIcons.put(CrystalWorkbenchTab.OBJECTIVES, objectivesTab.tabIcon());
        this.tabIcons.put(CrystalWorkbenchTab.CATALYSTS, catalystsTab.tabIcon());
        this.tabIcons.put(CrystalWorkbenchTab.INSCRIPTIONS, inscriptionsTab.tabIcon());
        this.tabIcons.put(CrystalWorkbenchTab.AUGMENTS, new ItemStack(ModItems.AUGMENT));
        CrystalWorkbenchTab start = container.getStartTab();
        // A start tab that isLocked refuses (only AUGMENTS without the research) falls back to
        // MODIFY_CRYSTAL, so the screen does not open on a refused tab.
        this.tab = isLocked(start) ? CrystalWorkbenchTab.MODIFY_CRYSTAL : start;
        // When the container reports a migration, holds openedAtMs so drawOverSlots times the
        // migration pop from the screen's opening; otherwise holds Long.MIN_VALUE.
        this.migratedAtMs = container.wasMigrated() ? openedAtMs : Long.MIN_VALUE;
    }

    @Override
    protected int fitWidth() {
        // The side panel starts at x 180 and is 160 wide, so it adds 180 + 160 - 176 = 164 to the
        // 176-wide main panel, 340 in all.
        return CanvasStationFrame.fitWidth(176, 164);
    }

    @Override
    protected int fitHeight() {
        return CanvasStationFrame.fitHeight(240);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Set after super so the offsets use this screen's fitted width and fixed 240 height;
        // showTab then re-sends the current tab to the server on every run of this method.
        f_97735_ = CanvasStationFrame.windowLeft(f_96543_, fitWidth());
        f_97736_ = CanvasStationFrame.windowTop(f_96544_, 240);
        showTab(tab);
    }

    @Override
    protected float openedShare(long now) {
        // openProgress over 260 is scaled by OPEN_FADE_SPEED and bounded by Mth.m_14036_ to 0..1;
        // a progress of 0.5 gives 0.7.
        return Mth.m_14036_(openProgress(now, 260L, Easing.EASE_OUT_BACK) * OPEN_FADE_SPEED, 0F, 1F);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Only modifyTab is given close(), and only after super.m_7861_() has run.
        modifyTab.close();
    }

    OptionsCanvas canvas() {
        return this.canvas;
    }

    OptionsInput input() {
        return this.input;
    }

    GreedScreenEffects effects() {
        return this.effects;
    }

    GreedHoverTooltips hoverTooltips() {
        return this.hoverTooltips;
    }

    CrystalWorkbenchContainer bench() {
        return this.f_97732_;
    }

    boolean isLocked(CrystalWorkbenchTab shown) {
        // Only AUGMENTS can be locked, and only while hasResearch is false for the container's
        // player.
        return shown == CrystalWorkbenchTab.AUGMENTS && !CrystalWorkbenchAugments.hasResearch(this.f_97732_.getPlayer());
    }

    @Override
    protected void drawWindow(long now) {
        // The dock and unselected tabs are drawn before the window backgrounds, and the selected
        // tab after them, so that tab lies over the window edge.
        drawDock();
        List<CanvasStationFrame.Tab> tabs = tabs();
        CanvasStationFrame.drawTabsBehindWindow(canvas, input, effects, tabs, tab.ordinal(), 240F, now);
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0F, 0F, 176F, 240F);
        // Side panel, 4 pixels right of the 176-wide main panel.
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 180F, 0F, 160F, 240F);
        CanvasStationFrame.drawSelectedTab(canvas, input, effects, tabs, tab.ordinal(), 240F, now);

        canvas.text("Crystal Workbench", 8F, 7F, TITLE_RGB, false);
        // Right-aligned at 168, 8 pixels in from the main panel's right edge, matching the title's
        // 8-pixel left inset.
        canvas.textRight(tab.shortTitle(), 168F, 7F, TITLE_RGB, false);

        drawInventory();

        switch (tab) {
            case MODIFY_CRYSTAL -> modifyTab.draw(now);
            case OBJECTIVES -> objectivesTab.draw(now);
            case CATALYSTS -> catalystsTab.draw(now);
            case INSCRIPTIONS -> inscriptionsTab.draw(now);
            case AUGMENTS -> augmentsTab.draw(now);
        }
    }

    @Override
    protected void drawOverSlots(long now) {
        if (tab == CrystalWorkbenchTab.MODIFY_CRYSTAL) modifyTab.drawOverSlots(now);
        // Drawn at x 260, y 206 (86 + 120), inside the side panel.
        if (CanvasMigrationPop.isPlaying(migratedAtMs, now)) {
            CanvasMigrationPop.draw(canvas, migratedAtMs, now, 260F, 86F + 120F);
        }
    }

    /**
     * Cache of dock entries, keyed by the stock map and tab they were built from.
     */
    private List<CanvasMaterialsDock.Entry> dockEntries = List.of();
    @Nullable
    private Map<String, Integer> dockBuiltFromStock;
    @Nullable
    private CrystalWorkbenchTab dockBuiltForTab;

    private void drawDock() {
        if (!tab.crafts()) return;
        Map<String, Integer> stock = f_97732_.getStock();
        // The stock test compares references, so the entries are rebuilt only when getStock
        // returns a different map object or the tab changes.
        if (stock != dockBuiltFromStock || tab != dockBuiltForTab) {
            dockBuiltFromStock = stock;
            dockBuiltForTab = tab;
            dockEntries = CanvasMaterialsDock.recipeEntries(f_97732_.getPlayer(),
                    craftTab().dockInputs(), f_97732_::countForCost);
        }
        // Recipe needs are shown only while m_142621_().m_41619_() is true; otherwise NONE is
        // passed.
        CanvasMaterialsDock.Needs needs = f_97732_.m_142621_().m_41619_() ? craftTab().hoveredNeeds() : CanvasMaterialsDock.Needs.NONE;
        CanvasMaterialsDock.draw(canvas, input, 0F, 0F, dockEntries, needs);
    }

    private CrystalWorkbenchCraftView craftTab() {
        // drawDock calls this only after tab.crafts() is true; any tab not listed, MODIFY_CRYSTAL
        // included, maps to augmentsTab.
        return switch (tab) {
            case OBJECTIVES -> objectivesTab;
            case CATALYSTS -> catalystsTab;
            case INSCRIPTIONS -> inscriptionsTab;
            default -> augmentsTab;
        };
    }

    private List<CanvasStationFrame.Tab> tabs() {
        List<CanvasStationFrame.Tab> tabs = new ArrayList<>();
        // Built fresh each call, one entry per constant in declaration order, so the list index
        // equals tab.ordinal(), which drawWindow passes as the selected index.
        for (CrystalWorkbenchTab shown : CrystalWorkbenchTab.values()) {
            String hitId = TAB_PREFIX + shown.name();
            tabs.add(new CanvasStationFrame.Tab(hitId, tabIcons.get(shown), () -> clickTab(shown, hitId), () -> tabTooltip(shown)));
        }
        return tabs;
    }

    private List<Component> tabTooltip(CrystalWorkbenchTab shown) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(shown.title()));
        if (isLocked(shown)) lines.add(colored("Requires Research: Augment Crafting", RED_RGB));
        return lines;
    }

    private void clickTab(CrystalWorkbenchTab clicked, String hitId) {
        // Clicking the tab already shown does nothing, not even the click sound.
        if (clicked == tab) return;
        long now = input.now();
        if (isLocked(clicked)) {
            effects.shake(hitId, now);
            // The mouse position is made window-local by subtracting f_97735_ and f_97736_, then
            // lifted 8 pixels for the refusal pop.
            refusePop(RESEARCH_REFUSAL, (float) input.mouseX() - f_97735_, (float) input.mouseY() - f_97736_ - 8F);
            return;
        }
        // While m_142621_().m_41619_() is false, only MODIFY_CRYSTAL may open, and the server is
        // first asked to put the carried stack into the bench; any other tab only shakes.
        if (!f_97732_.m_142621_().m_41619_()) {
            if (clicked != CrystalWorkbenchTab.MODIFY_CRYSTAL) {
                effects.shake(hitId, now);
                return;
            }
            ModNetwork.sendToServer(ServerboundCrystalWorkbenchActionMessage.putCarriedIntoBench());
        }

        OptionsWidgets.playClick();
        tab = clicked;
        showTab(clicked);
    }

    private void showTab(CrystalWorkbenchTab shown) {
        f_97732_.showTab(shown);
        ModNetwork.sendToServer(ServerboundCrystalWorkbenchActionMessage.showTab(shown));
        // modifyTab has no restart here; only the four craft-style views replay their entry.
        objectivesTab.restartEnter();
        catalystsTab.restartEnter();
        inscriptionsTab.restartEnter();
        augmentsTab.restartEnter();
    }

    private void drawInventory() {
        canvas.text("Inventory", 8F, 147F, TITLE_RGB, false);
        // Three rows of nine at an 18-pixel pitch from (7, 157); the last row spans y 193 to 211.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, 7 + column * 18, 157 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar row at y 215, 4 pixels below the grid.
            canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, 7 + column * 18, 215F);
        }
    }

    void refusePop(String reason, float x, float y) {
        effects.pop(reason, x, y, RED_RGB, 1.4F, 1.0F, 10F, 700L, input.now());
    }

    static MutableComponent colored(String text, int rgb) {
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }

    @Override
    protected void m_6597_(@Nullable Slot slot, int slotId, int button, @NotNull ClickType type) {
        // A null slot always goes to super; otherwise, on the Modify tab, refusesClick may swallow
        // the click.
        if (slot != null && tab == CrystalWorkbenchTab.MODIFY_CRYSTAL && modifyTab.refusesClick(slot, type)) return;
        super.m_6597_(slot, slotId, button, type);
    }

    void clickSlotLikeVanilla(Slot slot, boolean shift) {
        // Routed through m_6597_ so the Modify tab's refusal still applies; button 0, QUICK_MOVE
        // with shift, PICKUP without.
        m_6597_(slot, slot.f_40219_, 0, shift ? ClickType.QUICK_MOVE : ClickType.PICKUP);
    }

    @Override
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        // Tab tooltips are tried only while m_142621_().m_41619_() is true; a view returning true
        // suppresses the base tooltip.
        if (f_97732_.m_142621_().m_41619_()) {
            boolean shown = switch (tab) {
                case MODIFY_CRYSTAL -> modifyTab.renderTooltip(poseStack, mouseX, mouseY);
                case OBJECTIVES -> objectivesTab.renderTooltip(poseStack, mouseX, mouseY);
                case CATALYSTS -> catalystsTab.renderTooltip(poseStack, mouseX, mouseY);
                case INSCRIPTIONS -> inscriptionsTab.renderTooltip(poseStack, mouseX, mouseY);
                case AUGMENTS -> augmentsTab.renderTooltip(poseStack, mouseX, mouseY);
            };
            if (shown) return;
        }
        super.renderTooltips(poseStack, mouseX, mouseY);
    }

    void renderItemTooltip(PoseStack poseStack, ItemStack stack, List<Component> extraLines, int mouseX, int mouseY) {
        // Copied into a new ArrayList so extraLines are appended without touching the list
        // m_96555_ returned.
        List<Component> lines = new ArrayList<>(m_96555_(stack));
        lines.addAll(extraLines);
        renderTooltip(poseStack, lines, stack.m_150921_(), mouseX, mouseY, stack);
    }

    @Nullable
    Slot hovered() {
        return f_97734_;
    }

    void renderComponentTooltipLines(PoseStack poseStack, List<Component> lines, int mouseX, int mouseY) {
        m_96597_(poseStack, lines, mouseX, mouseY);
    }

    static boolean isCoin(ItemStack stack) {
        // True when CoinDefinition has a definition for the stack's m_41720_() item.
        return CoinDefinition.getCoinDefinition(stack.m_41720_()).isPresent();
    }
}

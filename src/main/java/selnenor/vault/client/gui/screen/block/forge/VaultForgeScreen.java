/*
 * Draws a forge station screen with three tabs, a materials dock, a large result slot and a
 * right-hand info panel, and sends craft requests to the server. Each frame, drawWindow refreshes
 * ForgeStock and, on the gear tab only, advances smithing. It then compares the result slot with
 * shownResult to play a landing animation, and draws the dock, the tabs, the active tab's buttons,
 * the panel and the result slot. Buttons register their recipe in buttonRecipes as they draw; the
 * dock reads that map for hover highlights, and the panel follows panelFocus or panelTrinket. A
 * click runs craft, which checks refusal locally before sending VaultForgeRequestCraftMessage and
 * stamps forgeRequestedAtMs, so followResult can tell a requested craft from any other change to
 * the slot.
 */
package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.CanvasButtonCount;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasIconStrip;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.canvas.CanvasMigrationPop;
import selnenor.vault.client.gui.screen.canvas.CanvasNewBadge;
import selnenor.vault.client.gui.screen.canvas.CanvasStationFrame;
import selnenor.vault.client.gui.screen.canvas.CanvasTopTabs;
import selnenor.vault.client.gui.screen.canvas.StationCostLines;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.config.gear.VaultGearCraftingConfig;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultForgeRequestCraftMessage;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Vault Forge.
 *
 * <p>A canvas window with three tabs (gear, foci, trinkets), a materials dock, a result slot and an
 * info panel on the right. Tooltips anchor below the dock ({@link #tooltipMinScreenY}).
 *
 * <p>Crafts are requested from the server; a craft that cannot be made shakes its button and pops
 * the reason ({@link #craft} / {@link #refuse}). When a requested craft lands in the result slot it
 * is animated ({@link #followResult}).
 */
public class VaultForgeScreen extends CanvasContainerScreen<VaultForgeContainer> {

    /**
     * Hit id shared by the result slot's drawing, its shake and flash effects, and the landing
     * animation in followResult.
     */
    private static final String SLOT_ID = "forge:result";
    private static final String GEAR_PREFIX = "forge:gear:";
    private static final String FOCUS_PREFIX = "forge:focus:";
    private static final String TAB_PREFIX = "forge:tab:";
    /**
     * Compared against a gear spot key in drawGearTab and against a recipe id path in gearTooltip,
     * so the unique recipe is recognised only if both use this word.
     */
    private static final String UNIQUE_KEY = "unique";

    private static final int TITLE_RGB = 0x3F3F3F;
    private static final int RED_RGB = 0xFF5555;
    private static final String INVENTORY_FULL = "Inventory full";
    private static final int WHITE_RGB = 0xFFFFFF;

    private static final int LEVEL_RGB = 0xB0C0FA;

    /**
     * openedShare multiplies the eased open progress by this factor, so the fade reaches its full
     * value once progress passes 1/1.4, about 0.71.
     */
    private static final float OPEN_FADE_SPEED = 1.4F;
    private static final int RESULT_COUNT_INSET = 3;

    private static final CanvasBigSlot.EmptyIcon EMPTY_GEAR_ICONS =
            new CanvasIconStrip(VaultMod.id("textures/gui/station/gear_empty_icons.png"), 2000L);
    private static final CanvasBigSlot.EmptyIcon EMPTY_FOCUS_ICON =
            new CanvasIconStrip(VaultMod.id("textures/gui/station/focus_outline.png"), 2000L);
    private static final CanvasBigSlot.EmptyIcon EMPTY_TRINKET_ICON =
            new CanvasIconStrip(VaultMod.id("textures/gui/slot/curios/trinket_slot.png"), 2000L);

    /**
     * How many canvas units the new-item badge sits above the top edge of the trinkets tab.
     */
    private static final int TAB_NEW_BADGE_RAISE = 5;

    private final OptionsWidgets widgets = new OptionsWidgets(canvas, input);
    private final ForgeStock stock;
    private final ForgeLevelTrack track;
    private final ForgeCraftPanel craftPanel;
    private final ForgeBlacksmithing smithing;
    private final ForgeGearIcons gearIcons = new ForgeGearIcons();
    private final ForgeTrinketGrid trinketGrid;
    private final ItemStack unidentifiedTrinket = new ItemStack(ModItems.TRINKET);
    private final ForgeBlacksmithing.Host smithHost = new SmithHost();
    private final ForgeTrinketGrid.Host trinketHost = new TrinketHost();

    /**
     * Maps the hit id of each craft button drawn this frame to its recipe; drawWindow clears it
     * before the tab is drawn, and drawCountedButton and TrinketHost.tooltip fill it again.
     */
    private final java.util.Map<String, VaultForgeRecipe> buttonRecipes = new java.util.HashMap<>();
    /**
     * Tooltip body per recipe id, built once by itemLines and kept for the life of the screen.
     */
    private final Map<ResourceLocation, List<Component>> itemLines = new HashMap<>();
    /**
     * Display stack per recipe id, built once at ForgeSteps.maxLevel() and reused for icons, names
     * and output matching.
     */
    private final Map<ResourceLocation, ItemStack> displays = new HashMap<>();

    private VaultForgeContainer.Tab tab;
    /**
     * The result slot as last seen; followResult compares the live slot against it to detect
     * changes.
     */
    private ItemStack shownResult = ItemStack.f_41583_;
    /** Set when a non-shift craft is requested; cleared once its result lands. */
    private long forgeRequestedAtMs = Long.MIN_VALUE;
    /** When the migration notice started showing. */
    private long migratedAtMs = Long.MIN_VALUE;
    /**
     * Last hovered focus and last hovered trinket; neither is reset when the hover ends, so the
     * panel keeps describing the last one hovered.
     */
    private @Nullable VaultForgeRecipe panelFocus;
    private @Nullable VaultForgeRecipe panelTrinket;

    public VaultForgeScreen(VaultForgeContainer container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title, 176, 240);
        this.stock = new ForgeStock(container);
        this.track = new ForgeLevelTrack(canvas, input);
        this.craftPanel = new ForgeCraftPanel(canvas, input, effects);
        this.smithing = new ForgeBlacksmithing(canvas, input, widgets, effects);
        this.trinketGrid = new ForgeTrinketGrid(canvas, input, widgets);
        this.tab = container.getStartTab();
        // A RecipeOutputSlot is set inactive; this screen draws and clicks the result itself,
        // through drawResultSlot and clickResult.
        if (container.getResultSlot() instanceof RecipeOutputSlot output) {
            output.setActive(false);
        }
        // Opening onto an item already there is not a craft, so no flight into it.
        this.shownResult = container.getResultSlot().m_7993_().m_41777_();
        // Starting the notice clock at the open time lets drawOverSlots time the migration pop
        // from the moment the screen appeared.
        if (container.wasMigrated()) {
            this.migratedAtMs = openedAtMs;
        }
    }

    @Override
    protected int fitWidth() {
        // 176 for the window plus 164 for the side panel; drawPanel places that panel at x 180
        // with width 160, so it ends at 340 = 176 + 164.
        return CanvasStationFrame.fitWidth(176, 164);
    }

    @Override
    protected int fitHeight() {
        return CanvasStationFrame.fitHeight(240);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Replaces the position set by the superclass init with one that CanvasStationFrame
        // computes from the screen size, the wider fit width and the height of 240.
        this.f_97735_ = CanvasStationFrame.windowLeft(this.f_96543_, this.fitWidth());
        this.f_97736_ = CanvasStationFrame.windowTop(this.f_96544_, 240);
    }

    @Override
    protected float openedShare(long now) {
        // Worked example: a progress of 0.5 gives 0.7, while 0.8 gives 1.12, which the bounds 0
        // and 1 passed here cut back to 1.
        return Mth.m_14036_(openProgress(now, 190L, Easing.EASE_OUT_BACK) * OPEN_FADE_SPEED, 0.0F, 1.0F);
    }

    @Override
    public void m_7861_() {
        // Stops any running smithing at the current time before the superclass handling, the same
        // way selectTab does before it switches tabs.
        this.smithing.stop(this.input.now());
        super.m_7861_();
    }

    @Override
    protected void drawWindow(long now) {
        // Refreshed first, with the scrap that smithing holds back, so every count read later in
        // the frame (buttons, dock, panel) sees the same stock.
        this.stock.refresh(now, this.smithing.scrapHeldBack());
        if (this.tab == VaultForgeContainer.Tab.GEAR) {
            this.smithing.update(this.smithHost, now);
        }
        // Runs before drawResultSlot, so the landing animation starts in the same frame the new
        // item appears.
        this.followResult(now);
        // The dock is drawn before buttonRecipes is cleared further down, so its hover lookup uses
        // the map filled during the previous frame.
        this.drawDock();

        List<CanvasStationFrame.Tab> tabs = this.tabs();
        // Unselected tabs are drawn before the window background and the selected tab after it, so
        // only the selected tab is drawn over the window.
        CanvasStationFrame.drawTabsBehindWindow(this.canvas, this.input, this.effects, tabs, this.tab.ordinal(),
                240.0F, now);
        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0.0F, 0.0F,
                176.0F, 240.0F);
        CanvasStationFrame.drawSelectedTab(this.canvas, this.input, this.effects, tabs, this.tab.ordinal(),
                240.0F, now);
        this.drawTrinketsTabBadge(now);

        this.canvas.text("Vault Forge", 8.0F, 7.0F, TITLE_RGB, false);
        this.canvas.textRight(tabTitle(this.tab), 168.0F, 7.0F, TITLE_RGB, false);
        this.canvas.text("Inventory", 8.0F, 147.0F, TITLE_RGB, false);

        // Each slot that passes its check gets an inset background, drawn one unit up and to the
        // left of the slot position.
        for (Slot slot : this.f_97732_.f_38839_) {
            if (slot.m_6659_()) {
                this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, slot.f_40220_ - 1, slot.f_40221_ - 1);
            }
        }

        // Cleared every frame, so a button from a tab that is no longer shown can never match a
        // hover id.
        this.buttonRecipes.clear();
        switch (this.tab) {
            case GEAR -> this.drawGearTab(now);
            case FOCI -> this.drawFociTab(now);
            case TRINKETS -> this.trinketGrid.draw(this.trinketHost, this.stock,
                    this.stock.recipes(VaultForgeContainer.Tab.TRINKETS));
        }
        // Drawn after the tab, so the panel reads the panelFocus or panelTrinket set by this
        // frame's hover checks.
        this.drawPanel(now);
        this.drawResultSlot(now);
    }

    @Override
    protected void drawOverSlots(long now) {
        // Drawn over the slots at canvas position 260, 206, which lies inside the side panel area
        // (x 180 to 340).
        CanvasMigrationPop.draw(this.canvas, this.migratedAtMs, now,
                260.0F, 206.0F);
    }

    private static String tabTitle(VaultForgeContainer.Tab tab) {
        return switch (tab) {
            case GEAR -> "Craft Gear";
            case FOCI -> "Forge Foci";
            case TRINKETS -> "Trinkets";
        };
    }

    /** The lowest screen y a tooltip may anchor to, so it never lands on the dock. */
    private float tooltipMinScreenY() {
        // Takes the dock's bottom edge, which depends on how many materials the current tab lists,
        // adds a 4-unit gap, and converts the result from canvas to screen space.
        return this.canvas.toScreen(0.0F, CanvasMaterialsDock.bottom(0.0F, this.stock.dock(this.tab).size()) + 4.0F, 0.0F, 0.0F).y();
    }

    private int level() {
        return ForgeLevelTrack.level();
    }

    // Highlights in the dock what the hovered button's recipe needs, while nothing is carried.
    private void drawDock() {
        CanvasMaterialsDock.Needs needs = CanvasMaterialsDock.Needs.NONE;
        String hoverId = this.input.hoverId();
        // The hover lookup is skipped while an item is carried, which leaves needs at NONE.
        VaultForgeRecipe hovered = hoverId != null && this.f_97732_.m_142621_().m_41619_()
                                   ? this.buttonRecipes.get(hoverId)
                                   : null;
        if (hovered != null) {
            // The label is the recipe's display name, but the needs are its inputs at the current
            // level, matching the cost lines in tooltips and the panel.
            needs = CanvasMaterialsDock.Needs.of(this.display(hovered).m_41786_().getString(), hovered.getInputs(this.level()));
        }
        CanvasMaterialsDock.draw(this.canvas, this.input, 0.0F, 0.0F, this.stock.dock(this.tab), needs);
    }

    private List<CanvasStationFrame.Tab> tabs() {
        List<CanvasStationFrame.Tab> tabs = new ArrayList<>();
        for (VaultForgeContainer.Tab shown : VaultForgeContainer.Tab.values()) {
            // For example "forge:tab:FOCI"; selectTab receives the same id so that it can shake
            // this tab.
            String hitId = TAB_PREFIX + shown.name();
            tabs.add(new CanvasStationFrame.Tab(
                    hitId,
                    this.tabIcon(shown),
                    () -> this.selectTab(shown, hitId),
                    () -> List.of(new TextComponent(tabTitle(shown)))
            ));
        }
        return tabs;
    }

    private void drawTrinketsTabBadge(long now) {
        // The badge is drawn only when the trinket grid reports something new among the trinket
        // recipes.
        if (!this.trinketGrid.anyNew(this.stock, this.stock.recipes(VaultForgeContainer.Tab.TRINKETS))) {
            return;
        }
        float tabX = CanvasTopTabs.columnX(VaultForgeContainer.Tab.TRINKETS.ordinal());
        float tabY = CanvasTopTabs.edgeY(CanvasTopTabs.Edge.TOP, 240.0F);
        // Offset 2.5 units right of the tab column and TAB_NEW_BADGE_RAISE above its top edge.
        CanvasNewBadge.draw(this.canvas, tabX + 2.5F, tabY - TAB_NEW_BADGE_RAISE, now);
    }

    /**
     * Trinkets always show the unidentified trinket stack. Foci use the recipe whose output
     * matches the first focus spot, falling back to a legendary focus. Gear prefers the "sword"
     * recipe, then the first gear recipe, and finally an empty stack.
     */
    private ItemStack tabIcon(VaultForgeContainer.Tab shown) {
        if (shown == VaultForgeContainer.Tab.TRINKETS) {
            return this.unidentifiedTrinket;
        }
        List<VaultForgeRecipe> recipes = this.stock.recipes(shown);
        if (shown == VaultForgeContainer.Tab.FOCI) {
            return this.recipeByOutput(VaultForgeContainer.Tab.FOCI, ForgeStationLayout.FOCUS_SPOTS.get(0).key())
                    .map(this::display)
                    .orElse(new ItemStack(ModItems.LEGENDARY_FOCUS));
        }
        if (shown == VaultForgeContainer.Tab.GEAR) {
            Optional<VaultForgeRecipe> sword = this.stock.recipe(VaultForgeContainer.Tab.GEAR, "sword");
            if (sword.isPresent()) {
                return this.display(sword.get());
            }
        }
        return recipes.isEmpty() ? ItemStack.f_41583_ : this.display(recipes.get(0));
    }

    private void selectTab(VaultForgeContainer.Tab selected, String hitId) {
        // Re-selecting the current tab does nothing: no click sound and no smithing stop.
        if (selected == this.tab) {
            return;
        }
        // No switching while an item is carried.
        if (!this.f_97732_.m_142621_().m_41619_()) {
            this.effects.shake(hitId, this.input.now());
            return;
        }
        // Order matters: the click plays, smithing is stopped at the current time while the old
        // tab is still set, and only then does the tab change.
        OptionsWidgets.playClick();
        // Stop any running smithing before leaving the tab.
        this.smithing.stop(this.input.now());
        this.tab = selected;
    }

    private ItemStack display(VaultForgeRecipe recipe) {
        // The first request for a recipe id builds the stack; later requests return that same
        // cached stack.
        return this.displays.computeIfAbsent(recipe.getId(), id -> recipe.getDisplayOutput(ForgeSteps.maxLevel()));
    }

    /**
     * Matches the path of the display output's registry name, skipping a null name, and returns
     * the first match in stock order; focus spot keys are such paths.
     */
    private Optional<VaultForgeRecipe> recipeByOutput(VaultForgeContainer.Tab tab, String itemPath) {
        for (VaultForgeRecipe recipe : this.stock.recipes(tab)) {
            ResourceLocation item = this.display(recipe).m_41720_().getRegistryName();
            if (item != null && item.m_135815_().equals(itemPath)) {
                return Optional.of(recipe);
            }
        }
        return Optional.empty();
    }

    private void drawGearTab(long now) {
        int level = this.level();
        int proficiency = this.smithing.shownProficiency(now);
        // One step is chosen per frame from the shown proficiency and the level; it selects the
        // icon pool here, and gearTooltip recomputes it the same way.
        VaultGearCraftingConfig.ProficiencyStep step = ForgeSteps.at(proficiency, level);
        Player player = Minecraft.m_91087_().f_91074_;

        for (ForgeStationLayout.Spot spot : ForgeStationLayout.GEAR_SPOTS) {
            Optional<VaultForgeRecipe> found = this.stock.recipe(VaultForgeContainer.Tab.GEAR, spot.key());
            if (found.isEmpty()) {
                continue;
            }
            VaultForgeRecipe recipe = found.get();
            // With no player, nothing is allowed and craftable stays 0, so every gear button is
            // disabled and clicks on it go to refuse.
            boolean allowed = player != null && recipe.canCraft(player, level);
            long craftable = allowed ? this.stock.craftable(recipe) : 0L;
            // Unique drops are random; the icon does not pick one.
            ItemStack icon = spot.key().equals(UNIQUE_KEY)
                             ? this.display(recipe)
                             : this.gearIcons.icon(this.display(recipe), step.getPool());
            String id = GEAR_PREFIX + spot.key();
            // The tooltip supplier captures this frame's level, proficiency, allowed and craftable
            // values.
            this.drawCountedButton(id, recipe, spot.x(), ForgeStationLayout.buttonY(spot.row()), icon, craftable, craftable > 0L,
                    () -> this.gearTooltip(recipe, level, proficiency, allowed, craftable), now);
        }
        // The level track is drawn after the buttons, using the same shown proficiency they used.
        this.track.draw(proficiency);
    }

    private void drawFociTab(long now) {
        for (ForgeStationLayout.Spot spot : ForgeStationLayout.FOCUS_SPOTS) {
            // Unlike gear spots, focus spots are matched by output item path, not by recipe key.
            Optional<VaultForgeRecipe> found = this.recipeByOutput(VaultForgeContainer.Tab.FOCI, spot.key());
            if (found.isEmpty()) {
                continue;
            }
            VaultForgeRecipe recipe = found.get();
            long craftable = this.stock.craftable(recipe);
            String id = FOCUS_PREFIX + spot.key();
            // Hovering only sets panelFocus and never clears it, so drawPanel keeps showing this
            // focus after the cursor leaves.
            if (this.input.isHovered(id)) {
                this.panelFocus = recipe;
            }
            this.drawCountedButton(id, recipe, spot.x(), ForgeStationLayout.buttonY(spot.row()), this.display(recipe),
                    craftable, craftable > 0L, () -> this.focusTooltip(recipe, craftable), now);
        }
    }

    private void drawCountedButton(String id, VaultForgeRecipe recipe, float baseX, float y, ItemStack icon,
                                   long count, boolean usable, Supplier<List<Component>> tooltip, long now) {
        this.buttonRecipes.put(id, recipe);
        // Only the drawn x shakes; craft and refuse get positions built from baseX. A refusal
        // through craft pops at fromX + 8, fromY - 6 = baseX + 10, y - 4, the same point
        // onDisabledClick uses.
        float x = baseX + this.effects.shakeOffset(id, now);
        OptionsInput.Hit hit = this.widgets.button(id, "", x, y, 20.0F, 20.0F)
                .disabled(!usable)
                .icon(icon, IconLook.availableIf(usable))
                .onClick(() -> this.craft(recipe, id, baseX + 2.0F, y + 2.0F))
                .onDisabledClick(() -> this.refuse(recipe, id, baseX + 10.0F, y - 4.0F))
                .draw();
        hit.tooltipLeftOfCursor(this.tooltipMinScreenY()).tooltip(tooltip);
        // The count is drawn at the button's horizontal centre (baseX + 10), one unit below its
        // 20-unit height; craft pulses it through countPulseKey.
        CanvasButtonCount.draw(this.canvas, this.input, countPulseKey(id), count, baseX + 10.0F, y + 20.0F + 1.0F);
    }

    /** The pulse key of a button's craft count, derived from its hit id. */
    private static String countPulseKey(String hitId) {
        // For example "forge:gear:sword" becomes "forge:gear:sword:count".
        return hitId + ":count";
    }

    private void craft(VaultForgeRecipe recipe, String hitId, float fromX, float fromY) {
        long now = this.input.now();
        // No crafting while an item is carried.
        if (!this.f_97732_.m_142621_().m_41619_()) {
            this.effects.shake(hitId, now);
            return;
        }
        // The shift state decides which room check refusal applies: the inventory for a
        // shift-craft, the slot otherwise.
        Optional<String> refusal = this.refusal(recipe, m_96638_());
        if (refusal.isPresent()) {
            this.refuseWith(refusal.get(), hitId, fromX + 8.0F, fromY - 6.0F, now);
            return;
        }
        boolean shift = m_96638_();
        // Read the result before sending, so a stack pushed out of the slot can be popped.
        ItemStack result = this.f_97732_.getResultSlot().m_7993_();
        // Example: the slot holds a sword and a focus is crafted without shift, so movesResultOut
        // is true and the sword is popped; with an empty slot, or with shift held, it is false.
        boolean movesResultOut = !shift && !result.m_41619_() && !this.stacksOnto(this.display(recipe), result);
        ModNetwork.sendToServer(new VaultForgeRequestCraftMessage(recipe.getId(), this.level(), shift));
        // The count pulses as soon as the request is sent, without waiting for the server's
        // answer.
        this.input.pulse(countPulseKey(hitId));
        if (movesResultOut) {
            popWhereItLands(result);
        }
        // A shift-craft goes straight to the inventory, so there is no landing in the slot to watch for.
        if (!shift) {
            this.forgeRequestedAtMs = now;
        }
    }

    private void refuse(VaultForgeRecipe recipe, String hitId, float x, float y) {
        // A disabled click is always checked as a non-shift craft; if no specific reason applies,
        // "Not available" is shown.
        this.refuseWith(this.refusal(recipe, false).orElse("Not available"), hitId, x, y, this.input.now());
    }

    private void refuseWith(String reason, String hitId, float x, float y, long now) {
        this.effects.shake(hitId, now);
        this.effects.pop(reason, x, y, RED_RGB, 1.0F, 1.0F, 12.0F, 1100L, now);
    }

    /** Why a craft is refused, in the words for it; empty when it can be made. */
    private Optional<String> refusal(VaultForgeRecipe recipe, boolean shift) {
        // Checks run in this order: player, permission, materials, room. The first failure gives
        // the reason.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return Optional.of("Not available");
        }
        if (!recipe.canCraft(player, this.level())) {
            // On the trinkets tab a recipe that cannot be crafted counts as undiscovered; on the
            // other tabs it reports the Grandmaster requirement.
            return Optional.of(this.tab == VaultForgeContainer.Tab.TRINKETS ? "Undiscovered" : "Needs Grandmaster here");
        }
        List<ItemStack> missing = this.stock.missing(recipe);
        if (!missing.isEmpty()) {
            // Only the first missing input is named.
            return Optional.of("Not enough " + missing.get(0).m_41786_().getString());
        }
        ItemStack made = this.display(recipe);
        ItemStack result = this.f_97732_.getResultSlot().m_7993_();
        boolean slotTakesIt = result.m_41619_() || this.stacksOnto(made, result);
        Inventory inventory = player.m_150109_();
        // A shift-craft is refused for room only when the slot cannot take the item and the
        // inventory has no room for it.
        if (shift && !slotTakesIt && !InventoryUtil.fits(inventory, made)) {
            return Optional.of(INVENTORY_FULL);
        }
        // Without shift, a slot that cannot take the item pushes its current stack out, so that
        // stack needs room. Example: slot holds a sword, a focus is crafted, and a full inventory
        // means refusal.
        if (!shift && !slotTakesIt && !InventoryUtil.fits(inventory, result)) {
            return Optional.of(INVENTORY_FULL);
        }
        return Optional.empty();
    }

    private boolean stacksOnto(ItemStack made, ItemStack result) {
        // All three checks are on the second argument and its pairing with the first. clickResult
        // passes the carried stack second, so there the carried stack is the one tested.
        return result.m_41753_() && ItemStack.m_150942_(made, result) && result.m_41613_() < result.m_41741_();
    }

    /**
     * Animates a requested craft landing in the result slot, then remembers what the slot shows.
     * Any other change of the slot is only remembered.
     */
    private void followResult(long now) {
        ItemStack live = this.f_97732_.getResultSlot().m_7993_();
        // An unchanged slot returns at once, so each change is handled only once.
        if (ItemStack.m_41728_(live, this.shownResult)) {
            return;
        }
        // The sentinel check comes first because now - Long.MIN_VALUE would overflow to a negative
        // value and pass the 2000 ms test. Example: requested at 10000 and seen at 11500, the
        // change is animated; seen at 12100, it is only remembered.
        boolean requested = this.forgeRequestedAtMs != Long.MIN_VALUE && now - this.forgeRequestedAtMs < 2000L;
        // A slot that became empty is never animated and leaves the request pending until the 2000
        // ms window passes.
        if (requested && !live.m_41619_()) {
            // A new or different item grows into the slot; the burst waits for it.
            boolean grows = this.shownResult.m_41619_() || !ItemStack.m_150942_(live, this.shownResult);
            CanvasBigSlot.forge(this.input, SLOT_ID, grows);
            int[] sparks = sparksFor(live);
            // Centre of the item: the slot's item position at 70, 21 plus 8, half of a 16-unit
            // item.
            float centerX = CanvasBigSlot.itemX(70.0F) + 8.0F;
            float centerY = CanvasBigSlot.itemY(21.0F) + 8.0F;
            // A growing item delays the burst of 12 sparks by 260 ms; a stack that only changes
            // size bursts at once.
            this.effects.after(grows ? 260L : 0L,
                    () -> this.effects.burst(centerX, centerY, 12, sparks, 50.0F, 450L, 90.0F, false), now);
            // Cleared, so a later change within the same window is not animated a second time.
            this.forgeRequestedAtMs = Long.MIN_VALUE;
        }
        // Remembered whether or not it was animated, including changes no craft caused.
        this.shownResult = live.m_41777_();
    }

    private static final int[] HEAT_SPARKS = {0xFFD27A, 0xFF8A1E, 0xFFFFFF};

    private static int[] sparksFor(ItemStack made) {
        // Gear with a rarity adds its colour to the heat sparks.
        VaultGearRarity rarity = GearDataCache.of(made).getRarity();
        // Without a rarity, the shared HEAT_SPARKS array is returned; with one, its colour
        // replaces the white third entry.
        return rarity == null ? HEAT_SPARKS : new int[]{HEAT_SPARKS[0], HEAT_SPARKS[1], rarity.getColor().m_131265_()};
    }

    private void drawResultSlot(long now) {
        Slot slot = this.f_97732_.getResultSlot();
        ItemStack shown = slot.m_7993_();
        float shake = this.effects.shakeOffset(SLOT_ID, now);
        // The slot's origin is 70, 21 and it moves by the same shake offset as the count text
        // below.
        OptionsInput.Hit hit = CanvasBigSlot.draw(this.canvas, this.input, SLOT_ID,
                70.0F, 21.0F, shake, shown, true, this.emptyIcon());
        if (shown.m_41613_() > 1) {
            // The count is right-aligned at x 103 and y 46, and is drawn only when it is above 1.
            this.canvas.textRight(String.valueOf(shown.m_41613_()),
                    103.0F + shake,
                    46.0F, WHITE_RGB, true);
        }
        // The flash fades over 420 ms as a 32 by 32 white fill at 72, 23, at up to 45 % opacity.
        float flash = this.effects.flashAmount(SLOT_ID, now, 420L);
        if (flash > 0.0F) {
            this.canvas.fill(72.0F, 23.0F,
                    32.0F, 32.0F, WHITE_RGB, flash * 0.45F);
        }
        // The click handler is attached before the carried check, so clicking keeps working while
        // the tooltip is suppressed.
        hit.onClick(this::clickResult).tooltipLeftOfCursor(this.tooltipMinScreenY());
        // Tooltips only show while nothing is carried.
        if (!this.f_97732_.m_142621_().m_41619_()) {
            return;
        }
        if (shown.m_41619_()) {
            hit.tooltip(() -> List.of(
                    new TextComponent("Result"),
                    new TextComponent("What you craft lands here").m_130940_(ChatFormatting.GRAY),
                    new TextComponent("Shift-click a craft to send it to your inventory").m_130940_(ChatFormatting.GRAY)
            ));
        } else {
            this.hoverTooltips.showItem(hit.id(), shown);
        }
    }

    private CanvasBigSlot.EmptyIcon emptyIcon() {
        return switch (this.tab) {
            case GEAR -> EMPTY_GEAR_ICONS;
            case FOCI -> EMPTY_FOCUS_ICON;
            case TRINKETS -> EMPTY_TRINKET_ICON;
        };
    }

    /**
     * Clicks the result slot as vanilla would, but shakes instead when the carried stack cannot
     * take the result.
     */
    private void clickResult() {
        Slot slot = this.f_97732_.getResultSlot();
        ItemStack carried = this.f_97732_.m_142621_();
        ItemStack result = slot.m_7993_();
        // Example: carrying an ingot while the slot holds a sword shakes the slot, as does
        // carrying anything over an empty slot; with nothing carried, the click always goes
        // through.
        if (!carried.m_41619_() && (result.m_41619_() || !this.stacksOnto(result, carried))) {
            this.effects.shake(SLOT_ID, this.input.now());
            return;
        }
        // Shift turns the click into QUICK_MOVE, otherwise PICKUP; it uses mouse button 0 and the
        // slot's own index.
        this.m_6597_(slot, slot.f_40219_, 0, this.m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
    }

    private void drawPanel(long now) {
        // The panel spans x 180 to 340, right of the 176-wide window.
        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 180.0F, 0.0F,
                160.0F, 240.0F);
        float tooltipMinScreenY = this.tooltipMinScreenY();
        switch (this.tab) {
            case GEAR -> {
                // The gear panel receives the same shown proficiency as the buttons and the level
                // track.
                this.craftPanel.draw(this.smithing.shownProficiency(now), this.level(), tooltipMinScreenY, now);
                this.smithing.draw(this.smithHost, tooltipMinScreenY, now);
            }
            case FOCI -> ForgeInfoBox.draw(this.canvas, 188.0F, 8.0F, this.focusLines());
            case TRINKETS -> ForgeInfoBox.draw(this.canvas, 188.0F, 8.0F, this.trinketLines());
        }
    }

    private List<ForgeInfoBox.Line> focusLines() {
        VaultForgeRecipe recipe = this.panelFocus;
        List<ForgeInfoBox.Line> lines = new ArrayList<>();
        // Until a focus is hovered, the panel shows introductory text.
        if (recipe == null) {
            lines.add(ForgeInfoBox.text("Foci and marks from Vault Scrap", 0xFFFFFF));
            lines.add(ForgeInfoBox.gap());
            lines.add(ForgeInfoBox.text("Hover one to read it. Vault Scrap also pays for Proficiency.", 0xAAAAAA));
            return lines;
        }
        ItemStack made = this.display(recipe);
        lines.add(ForgeInfoBox.text(made.m_41786_().getString(), 0xFFFFFF));
        lines.add(ForgeInfoBox.gap());
        for (Component line : this.itemLines(recipe, made)) {
            lines.add(ForgeInfoBox.text(line));
        }
        lines.add(ForgeInfoBox.gap());
        lines.addAll(this.inputLines(recipe));
        // The owned count comes from the same stock the buttons use.
        long owned = this.stock.count(made);
        lines.add(ForgeInfoBox.rich(new TextComponent("You have ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(TextUtil.fullNumber(owned)).m_130940_(ChatFormatting.WHITE))));
        return lines;
    }

    private List<ForgeInfoBox.Line> trinketLines() {
        VaultForgeRecipe recipe = this.panelTrinket;
        List<ForgeInfoBox.Line> lines = new ArrayList<>();
        if (recipe == null) {
            lines.add(ForgeInfoBox.text("Trinkets you have found", 0xFFFFFF));
            lines.add(ForgeInfoBox.gap());
            lines.add(ForgeInfoBox.text("Hover one to read it. Find a trinket in a vault to craft it here.", 0xAAAAAA));
            return lines;
        }
        // A locked trinket shows only the recipe's disabled text and a hint, never its name or
        // costs.
        if (!this.stock.isUnlocked(recipe)) {
            for (Component line : recipe.getDisabledText()) {
                lines.add(ForgeInfoBox.rich(line));
            }
            lines.add(ForgeInfoBox.gap());
            lines.add(ForgeInfoBox.text("Find it in a vault to craft it here.", 0xAAAAAA));
            return lines;
        }
        ItemStack made = this.display(recipe);
        lines.add(ForgeInfoBox.rich(made.m_41786_()));
        lines.add(ForgeInfoBox.gap());
        for (Component line : this.itemLines(recipe, made)) {
            lines.add(ForgeInfoBox.text(line));
        }
        lines.add(ForgeInfoBox.gap());
        lines.addAll(this.inputLines(recipe));
        return lines;
    }

    /** The item's own lines minus its name, which the panel prints itself. */
    private List<Component> itemLines(VaultForgeRecipe recipe, ItemStack made) {
        return this.itemLines.computeIfAbsent(recipe.getId(), id -> {
            Player player = Minecraft.m_91087_().f_91074_;
            List<Component> all = made.m_41651_(player, TooltipFlag.Default.NORMAL);
            List<Component> body = new ArrayList<>();
            for (int index = 1; index < all.size(); index++) {
                if (!all.get(index).getString().isBlank()) {
                    body.add(all.get(index));
                }
            }
            return List.copyOf(body);
        });
    }

    private List<ForgeInfoBox.Line> inputLines(VaultForgeRecipe recipe) {
        List<ForgeInfoBox.Line> lines = new ArrayList<>();
        // Inputs are taken at the current level, matching the dock and the tooltips.
        for (ItemStack input : recipe.getInputs(this.level())) {
            lines.add(ForgeInfoBox.rich(this.costLine(input)));
        }
        return lines;
    }

    private MutableComponent costLine(ItemStack input) {
        // An input counts as met when stock holds at least the required amount. Example: holding
        // 12 with 8 needed is met; holding 5 is not.
        return StationCostLines.line(this.stock.count(input) >= input.m_41613_(), input.m_41613_(), input.m_41786_());
    }

    private List<Component> gearTooltip(VaultForgeRecipe recipe, int level, int proficiency, boolean allowed, long craftable) {
        // Unique is recognised by the recipe id path; drawGearTab matches the spot key instead.
        boolean unique = recipe.getId().m_135815_().equals(UNIQUE_KEY);
        VaultGearCraftingConfig.ProficiencyStep step = ForgeSteps.at(proficiency, level);
        List<Component> lines = new ArrayList<>();
        lines.add(unique
                  ? new TextComponent("Unique").m_130940_(ChatFormatting.WHITE)
                  : this.display(recipe).m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE));

        // Level, Proficiency and, for non-unique gear, the roll pool on one line.
        MutableComponent levelLine = new TextComponent("Level " + level)
                .m_130938_(s -> s.m_178520_(LEVEL_RGB))
                .m_7220_(new TextComponent("  " + step.getProficiencyName())
                        .m_130938_(s -> s.m_178520_(step.getColor())));
        if (!unique) {
            // The pool colour is masked to its low 24 bits, with white used when the pool is not
            // configured.
            int poolRgb = ModConfigs.VAULT_GEAR_TYPE_CONFIG.getRollPool(step.getPool())
                    .map(pool -> pool.color & 0xFFFFFF)
                    .orElse(0xFFFFFF);
            levelLine.m_7220_(new TextComponent("  " + step.getPool())
                    .m_130938_(s -> s.m_178520_(poolRgb)));
        }
        lines.add(levelLine);
        if (unique) {
            lines.add(new TextComponent("A random unique from the crafted pool").m_130940_(ChatFormatting.GRAY));
        }
        lines.add(new TooltipSeparator());

        for (ItemStack input : recipe.getInputs(this.level())) {
            lines.add(this.costLine(input));
        }
        if (unique && !allowed) {
            // Uniques need the last Proficiency step; show the highest level at which it is reached.
            List<VaultGearCraftingConfig.ProficiencyStep> steps = ForgeSteps.all();
            // A negative reach means no level qualifies, and the second line is then left out.
            int reach = ForgeSteps.highestLevelWith(proficiency, steps.size() - 1, level);
            lines.add(new TextComponent("Needs " + steps.get(steps.size() - 1).getProficiencyName() + " at this level")
                    .m_130940_(ChatFormatting.RED));
            if (reach >= 0) {
                lines.add(new TextComponent("You have it at level " + reach + " or lower").m_130940_(ChatFormatting.GRAY));
            }
        } else if (craftable > 0L) {
            lines.add(new TextComponent("Shift-click: straight into your inventory").m_130940_(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    private List<Component> focusTooltip(VaultForgeRecipe recipe, long craftable) {
        List<Component> lines = new ArrayList<>();
        lines.add(this.display(recipe).m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE));
        lines.add(new TooltipSeparator());
        for (ItemStack input : recipe.getInputs(this.level())) {
            lines.add(this.costLine(input));
        }
        if (craftable > 0L) {
            lines.add(new TextComponent("Shift-click: straight into your inventory").m_130940_(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    private List<Component> trinketTooltip(VaultForgeRecipe recipe, boolean unlocked, long craftable) {
        if (!unlocked) {
            // A locked trinket's tooltip is its disabled text alone, with no costs or shift hint.
            return recipe.getDisabledText();
        }
        List<Component> lines = new ArrayList<>();
        lines.add(this.display(recipe).m_41786_());
        lines.add(new TooltipSeparator());
        for (ItemStack input : recipe.getInputs(this.level())) {
            lines.add(this.costLine(input));
        }
        if (craftable > 0L) {
            lines.add(new TextComponent("Shift-click: straight into your inventory").m_130940_(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /**
     * Lets ForgeBlacksmithing read scrap from the stock and flash the level track each time a step
     * is reached.
     */
    private final class SmithHost implements ForgeBlacksmithing.Host {
        @Override
        public long scrapAvailable() {
            return VaultForgeScreen.this.stock.scrap();
        }

        @Override
        public void stepReached() {
            VaultForgeScreen.this.track.flashSmithStep();
        }
    }

    /**
     * Routes trinket grid clicks through the same craft and refuse as the other tabs, so the
     * carried check, refusal reasons and landing animation apply there too.
     */
    private final class TrinketHost implements ForgeTrinketGrid.Host {
        @Override
        public void craft(VaultForgeRecipe recipe, String hitId, float fromX, float fromY) {
            VaultForgeScreen.this.craft(recipe, hitId, fromX, fromY);
        }

        @Override
        public void refuse(VaultForgeRecipe recipe, String hitId, float x, float y) {
            VaultForgeScreen.this.refuse(recipe, hitId, x, y);
        }

        @Override
        public OptionsInput.Hit tooltip(OptionsInput.Hit hit, VaultForgeRecipe recipe, boolean unlocked, long craftable) {
            // Registering the recipe here lets the dock highlight a hovered trinket's needs, just
            // as drawCountedButton does for the other tabs.
            VaultForgeScreen.this.buttonRecipes.put(hit.id(), recipe);
            return hit.tooltipLeftOfCursor(VaultForgeScreen.this.tooltipMinScreenY()).tooltip(() -> VaultForgeScreen.this.trinketTooltip(recipe, unlocked, craftable));
        }

        @Override
        public void hovered(VaultForgeRecipe recipe) {
            // Like panelFocus, this stays set after the hover ends.
            VaultForgeScreen.this.panelTrinket = recipe;
        }
    }
}

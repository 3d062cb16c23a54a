/*
 * Shows the unique-gear "collection" pool as a scrollable three-column grid above the player
 * inventory, with item-type filter tabs on the left and missing-only and skin tabs on the right.
 * The constructor sizes the panel from the scaled window height, then builds the tabs, grid and
 * inventory. Filter state is held in static fields, and any tab click goes through rebuildGrid,
 * which recreates the grid, tabs and counter from that state. Grid entries are rebuilt from config
 * pools and ClientUniqueWardrobeData each time the model is asked for them. Display toggles and
 * skin names go to the server as network messages, and the screen only reads displayed state back
 * from ClientUniqueWardrobeData.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientUniqueWardrobeData;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.FakeItemSlotElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.LargeUniqueGridElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.element.ScrollableItemStackSelectorElement;
import selnenor.vault.client.gui.framework.element.SelectableFakeItemSlotElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderFunction;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextBorder;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.render.UniqueGearPreview;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.config.UniqueGearConfig;
import selnenor.vault.container.UniqueWardrobeContainer;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.gear.tooltip.UniqueRollLines;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.UniqueWardrobeDisplayMessage;
import selnenor.vault.network.message.UniqueWardrobeSkinMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.LogicalSide;

public class UniqueWardrobeScreen extends AbstractElementContainerScreen<UniqueWardrobeContainer> {

    /**
     * The grid width is 3 * 48 = 144 pixels, placed at x = 8, which fits inside the fixed
     * 177-pixel panel width.
     */
    private static final int GRID_COLUMNS = 3;
    private static final int CELL_SIZE = 48;
    private static final int HEADER_HEIGHT = 18;
    private static final int INVENTORY_SECTION_HEIGHT = 116;
    private static final int PADDING = 40;

    /**
     * Static, so the chosen filter outlives the screen and is shared by every instance; the static
     * getFilteredEntries reads it directly.
     */
    private static ItemTypeFilter activeFilter = ItemTypeFilter.ALL;
    private static boolean showMissingOnly = false;

    private final int gridHeight;
    private final int guiWidth;
    private final int guiHeight;

    private LargeUniqueGridElement<?, ?> uniqueGrid;
    private LabelElement<?> counterLabel;

    public UniqueWardrobeScreen(UniqueWardrobeContainer container, Inventory inventory, Component title) {
        super(container, inventory, title, ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);

        // Calculate dimensions: try to fill screen height
        int scaledScreenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
        // Header, inventory section and margin are subtracted from the scaled height; for example,
        // 360 - 18 - 116 - 40 gives a 186-pixel grid and an 18 + 186 + 116 = 320 pixel panel.
        int availableForGrid = scaledScreenHeight - HEADER_HEIGHT - INVENTORY_SECTION_HEIGHT - PADDING;
        // On very short windows the grid never drops below one cell: a scaled height of 200 gives
        // 26, clamped to 48.
        this.gridHeight = Math.max(CELL_SIZE, availableForGrid);
        this.guiWidth = 177;
        this.guiHeight = HEADER_HEIGHT + this.gridHeight + INVENTORY_SECTION_HEIGHT;

        this.setGuiSize(Spatials.size(this.guiWidth, this.guiHeight));

        // Full panel background
        this.addElement(new NineSliceElement<>(this.getGuiSpatial(),
            ScreenTextures.UNIQUE_WARDROBE_BACKGROUND)
            .layout((screen, gui, parent, world) -> world.translateXY(gui).size(Spatials.copy(gui))));

        // Title
        this.addElement(new LabelElement<>(Spatials.positionXY(8, 7),
            new TextComponent("Unique Safe").m_130948_(Style.f_131099_.m_178520_(-12632257)),
            LabelTextStyle.defaultStyle())
            .layout(this.translateWorldSpatial()));

        // Item counter label (top-right)
        this.counterLabel = this.addElement(new LabelElement<>(Spatials.positionXY(this.guiWidth - 60, 7),
            this.getCounterText(), LabelTextStyle.defaultStyle())
            .layout(this.translateWorldSpatial()));

        this.buildLeftTabs();
        this.buildRightTabs();
        this.buildUniqueGrid();
        this.buildPlayerInventory(inventory);
    }

    /**
     * Leaves a 2-pixel gap under the grid; the inventory label sits 10 pixels below this point.
     */
    private int inventoryStartY() {
        return HEADER_HEIGHT + this.gridHeight + 2;
    }

    private void buildLeftTabs() {
        // Removes every TabElement, right-side tabs included, so buildRightTabs must run after
        // this whenever tabs are rebuilt, or the right tabs would vanish.
        this.elementStore.removeElements(TabElement.class);

        int leftIndex = 0;
        for (ItemTypeFilter filter : ItemTypeFilter.values()) {
            boolean selected = filter == activeFilter;
            TextureAtlasRegion bg = selected ? ScreenTextures.UNIQUE_WARDROBE_TAB_LEFT_SELECTED : ScreenTextures.UNIQUE_WARDROBE_TAB_LEFT;
            // Tabs hang off the left edge of the panel at minus their own width; the selected tab
            // is shifted 3 pixels right so it overlaps the panel edge.
            int x = -bg.width() + (selected ? 3 : 0);
            // Tabs stack downward from y = 7 with a 1-pixel gap, in enum declaration order.
            int y = 7 + leftIndex * (bg.height() + 1);
            final ItemTypeFilter currentFilter = filter;
            this.addElement(new TabElement(Spatials.positionXY(x, y),
                new TextureAtlasElement(Spatials.zero(), bg),
                new TextureAtlasElement(Spatials.positionXYZ(1, 0, 4), filter.icon),
                () -> {
                    // The static filter is updated before the rebuild so both the new grid
                    // contents and the new tab highlight read the new value.
                    activeFilter = currentFilter;
                    this.rebuildGrid();
                })
                .tooltip(filter.tooltip)
                .layout(this.translateWorldSpatial()));
            leftIndex++;
        }
    }

    private void buildRightTabs() {
        int rightIndex = 0;

        // Missing only tab
        boolean missingSelected = showMissingOnly;
        TextureAtlasRegion missingBg = missingSelected ? ScreenTextures.UNIQUE_WARDROBE_TAB_RIGHT_SELECTED : ScreenTextures.UNIQUE_WARDROBE_TAB_RIGHT;
        // Right tabs start at the panel's right edge; when selected the tab moves 3 pixels left
        // into the panel, mirroring the left tabs.
        int missingX = this.guiWidth - (missingSelected ? 3 : 0);
        int missingY = 7 + rightIndex * (missingBg.height() + 1);
        this.addElement(new TabElement(Spatials.positionXY(missingX, missingY),
            new TextureAtlasElement(Spatials.zero(), missingBg),
            new TextureAtlasElement(Spatials.positionXYZ(0, 0, 4), ScreenTextures.UNIQUE_WARDROBE_ICON_MISSING),
            () -> {
                // Flipping the static flag and then rebuilding recreates this tab with the
                // selected or unselected texture.
                showMissingOnly = !showMissingOnly;
                this.rebuildGrid();
            })
            .tooltip(Tooltips.single(() -> new TextComponent(showMissingOnly ? "Show All" : "Show Missing Only")))
            .layout(this.translateWorldSpatial()));
        rightIndex++;

        // Skin tab - only for the owner
        if (this.m_6262_().isOwner()) {
            TextureAtlasRegion skinBg = ScreenTextures.UNIQUE_WARDROBE_TAB_RIGHT;
            int skinX = this.guiWidth;
            // With rightIndex now 1, the skin tab sits directly below the missing-only tab.
            int skinY = 7 + rightIndex * (skinBg.height() + 1);
            this.addElement(new TabElement(Spatials.positionXY(skinX, skinY),
                new TextureAtlasElement(Spatials.zero(), skinBg),
                new TextureAtlasElement(Spatials.positionXYZ(-1, 0, 4), ScreenTextures.UNIQUE_WARDROBE_ICON_SKIN),
                this::toggleSkinInput)
                .tooltip(Tooltips.single(() -> new TextComponent("Set Display Skin")))
                .layout(this.translateWorldSpatial()));
        }
    }

    private void buildUniqueGrid() {
        UniqueWardrobeSelectorModel model = new UniqueWardrobeSelectorModel();
        // Each call creates a fresh model and grid element; rebuildGrid removes the previous grid
        // before calling this, so only one grid is present.
        this.uniqueGrid = this.addElement(new LargeUniqueGridElement(
            Spatials.positionXY(8, HEADER_HEIGHT).height(this.gridHeight),
            GRID_COLUMNS, CELL_SIZE, model)
            .layout(this.translateWorldSpatial()));
    }

    private void buildPlayerInventory(Inventory inventory) {
        // Player inventory slots (main + hotbar)
        this.addElement(new SlotsElement(this)
            .layout((screen, gui, parent, world) -> world.positionXY(gui)));

        // Player inventory label
        this.addElement(new LabelElement<>(Spatials.positionXY(8, this.inventoryStartY() + 10),
            inventory.m_5446_().m_6881_().m_130948_(Style.f_131099_.m_178520_(-12632257)),
            LabelTextStyle.defaultStyle())
            .layout(this.translateWorldSpatial()));
    }

    /**
     * Tracks whether the skin panel is shown; the four element fields below are null whenever it
     * is closed.
     */
    private boolean skinPanelOpen = false;
    private NineSliceElement<?> skinPanelBackground;
    private LabelElement<?> skinPanelLabel;
    private NineSliceTextInputElement<?> skinPanelInput;
    private NineSliceButtonElement<?> skinPanelButton;

    private void toggleSkinInput() {
        this.skinPanelOpen = !this.skinPanelOpen;
        if (this.skinPanelOpen) {
            this.showSkinPanel();
        } else {
            this.hideSkinPanel();
        }
    }

    private void showSkinPanel() {
        // Position to the right of the panel, below the right-side tabs
        int panelX = this.guiWidth + 2;
        // Places the panel below both right tabs (two rows of tab height plus 1-pixel gap,
        // starting at y = 7) with 4 more pixels of spacing.
        int panelY = 7 + 2 * (ScreenTextures.UNIQUE_WARDROBE_TAB_RIGHT.height() + 1) + 4;
        int panelWidth = 110;
        int panelHeight = 34;

        this.skinPanelBackground = this.addElement(new NineSliceElement<>(
            Spatials.positionXY(panelX, panelY).size(panelWidth, panelHeight),
            ScreenTextures.UNIQUE_WARDROBE_BACKGROUND)
            .layout(this.translateWorldSpatial()));

        this.skinPanelLabel = this.addElement(new LabelElement<>(Spatials.positionXY(panelX + 5, panelY + 4),
            new TextComponent("Display Skin:").m_130948_(Style.f_131099_.m_178520_(-12632257)),
            LabelTextStyle.defaultStyle())
            .layout(this.translateWorldSpatial()));

        IMutableSpatial spatial = Spatials.positionXY(panelX + 5, panelY + 16);
        this.skinPanelInput = this.addElement(new NineSliceTextInputElement<>(
            spatial.size(70, TextBorder.DEFAULT_FONT.get().f_92710_ + 3),
            ScreenTextures.INSET_GREY_BACKGROUND,
            TextBorder.DEFAULT_FONT.get())
            .setPlaceholderText("Name...")
            .setText(ClientUniqueWardrobeData.getDisplaySkinName())
            .setTextColor(-12632257)
            .layout(this.translateWorldSpatial()));

        this.skinPanelButton = this.addElement(new NineSliceButtonElement<>(
            Spatials.positionXY(panelX + 78, panelY + 15).size(27, 14),
            ScreenTextures.BUTTON_EMPTY_TEXTURES,
            () -> {
                String name = this.skinPanelInput.getText();
                // Blank or whitespace-only names are not sent; the panel stays open either way and
                // nothing waits for a server reply.
                if (!name.isBlank()) {
                    ModNetwork.sendToServer(new UniqueWardrobeSkinMessage(name));
                }
            })
            .tint(VaultButtonTint.CONFIRM)
            .label(() -> new TextComponent("Set"))
            .layout(this.translateWorldSpatial()));
    }

    private void hideSkinPanel() {
        // Each element is removed only if it exists; the references are then cleared so the key
        // handler's focus check no longer sees the input.
        if (this.skinPanelBackground != null) this.removeElement(this.skinPanelBackground);
        if (this.skinPanelLabel != null) this.removeElement(this.skinPanelLabel);
        if (this.skinPanelInput != null) this.removeElement(this.skinPanelInput);
        if (this.skinPanelButton != null) this.removeElement(this.skinPanelButton);
        this.skinPanelBackground = null;
        this.skinPanelLabel = null;
        this.skinPanelInput = null;
        this.skinPanelButton = null;
    }

    /**
     * Order matters: the old grid goes first, buildLeftTabs then clears all tabs before
     * buildRightTabs re-adds the right ones, and the counter is refreshed last. The skin panel is
     * left untouched, so it survives filter changes.
     */
    private void rebuildGrid() {
        if (this.uniqueGrid != null) {
            this.removeElement(this.uniqueGrid);
        }
        this.buildUniqueGrid();
        this.buildLeftTabs();
        this.buildRightTabs();
        this.updateCounterLabel();

        // Flags the screen so the newly added elements get laid out before they are drawn.
        this.needsLayout = true;
    }

    /**
     * The label's text is fixed when it is created, so refreshing means removing the old label and
     * adding a new one at the same spot.
     */
    private void updateCounterLabel() {
        if (this.counterLabel != null) {
            this.removeElement(this.counterLabel);
        }
        this.counterLabel = this.addElement(new LabelElement<>(
            Spatials.positionXY(this.guiWidth - 60, 7),
            this.getCounterText(), LabelTextStyle.defaultStyle())
            .layout(this.translateWorldSpatial()));
    }

    /**
     * Counts over the whole collection pool, ignoring both filters; isDisabled is true for
     * uncollected entries. For 12 collected out of 40 the text is "12/40" in grey, and 40/40 turns
     * gold.
     */
    private Component getCounterText() {
        List<UniqueWardrobeEntry> collectionEntries = getAllCollectionEntries();
        int totalAll = collectionEntries.size();
        int collectedAll = (int) collectionEntries.stream()
            .filter(entry -> !entry.isDisabled().get())
            .count();
        String text = collectedAll + "/" + totalAll;
        // An empty or absent pool gives 0/0, which satisfies the comparison and shows gold.
        int color = collectedAll >= totalAll ? 0xFFFFD700 : 0xFF7F7F7F;
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(color));
    }

    /**
     * Rebuilt from config and client data on every call, so results follow the latest collected
     * set. A missing "collection" pool yields an empty list, and pool keys with no config entry
     * are skipped silently.
     */
    private static List<UniqueWardrobeEntry> getAllCollectionEntries() {
        Map<ResourceLocation, WeightedList<ResourceLocation>> pools = ModConfigs.UNIQUE_GEAR.getPools();
        WeightedList<ResourceLocation> collectionPool = pools.get(VaultMod.id("collection"));
        if (collectionPool == null) return Collections.emptyList();

        Set<ResourceLocation> collected = ClientUniqueWardrobeData.getCollectedUniques();

        List<UniqueWardrobeEntry> entries = new ArrayList<>();
        for (ResourceLocation uniqueKey : collectionPool.keySet()) {
            ModConfigs.UNIQUE_GEAR.getEntry(uniqueKey).ifPresent(entry -> {
                boolean isCollected = collected.contains(uniqueKey);
                // The third argument is the uncollected flag, which becomes the entry's disabled
                // state.
                entries.add(new UniqueWardrobeEntry(uniqueKey, entry, !isCollected));
            });
        }

        // false sorts before true, so collected entries come first, each group ordered by name.
        entries.sort(Comparator
            .comparing((UniqueWardrobeEntry e) -> e.isDisabled().get())
            .thenComparing(e -> e.entry.getName()));
        return entries;
    }

    /**
     * Applies the type filter, then the missing-only filter, to a freshly built list; toList
     * returns an unmodifiable list.
     */
    private static List<UniqueWardrobeEntry> getFilteredEntries() {
        List<UniqueWardrobeEntry> all = getAllCollectionEntries();
        return all.stream().filter(entry -> {
            if (activeFilter != ItemTypeFilter.ALL) {
                Item item = entry.entry.getItem();
                if (!activeFilter.matches(item)) return false;
            }
            // In missing-only mode, collected (not disabled) entries are dropped, leaving only
            // undiscovered uniques.
            if (showMissingOnly && !entry.isDisabled().get()) return false;
            return true;
        }).toList();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);

        // If skin text input is focused, let it handle the key
        if (this.skinPanelInput != null && this.skinPanelInput.isFocused()) {
            // 256 is the GLFW key code for Escape; here it only removes focus from the text field
            // and leaves the screen open.
            if (keyCode == 256) { // Escape
                this.skinPanelInput.setFocused(false);
                return true;
            }
            this.skinPanelInput.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }

        // Without a focused input, Escape or a match on the checked key mapping closes the screen
        // through m_7379_; other keys go to the superclass.
        if (keyCode == 256 || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Grid entry wrapping one unique: the config entry, its key, and a display stack whose
     * disabled supplier returns the uncollected flag captured at construction.
     */
    static class UniqueWardrobeEntry extends ScrollableItemStackSelectorElement.ItemSelectorEntry implements LargeUniqueGridElement.UniqueEntryWithKey {
        final ResourceLocation uniqueKey;
        final UniqueGearConfig.Entry entry;

        UniqueWardrobeEntry(ResourceLocation uniqueKey, UniqueGearConfig.Entry entry, boolean uncollected) {
            super(UniqueGearPreview.createDisplayStack(entry), () -> uncollected);
            this.uniqueKey = uniqueKey;
            this.entry = entry;
        }

        @Override
        public ResourceLocation getUniqueKey() {
            return this.uniqueKey;
        }

        @Override
        public void adjustSlot(FakeItemSlotElement<?> slot) {
            // Collected state is read once here, when the slot is set up.
            boolean collected = !this.isDisabled().get();

            // Highlight the slot while the unique is displayed on the mannequin
            if (slot instanceof SelectableFakeItemSlotElement<?> selectable) {
                // The selection supplier is queried on demand, so the highlight follows
                // ClientUniqueWardrobeData rather than the click itself.
                selectable.setSelected(() -> ClientUniqueWardrobeData.isDisplayed(this.uniqueKey));
            }

            // Click toggles display on mannequin
            slot.whenClicked(isDisabled -> {
                // Disabled (uncollected) slots ignore clicks.
                if (!isDisabled) {
                    boolean currentlyDisplayed = ClientUniqueWardrobeData.isDisplayed(this.uniqueKey);
                    // The message carries the key and whether it is displayed now; nothing changes
                    // locally, so the highlight and tooltip update only once
                    // ClientUniqueWardrobeData changes.
                    ModNetwork.sendToServer(new UniqueWardrobeDisplayMessage(this.uniqueKey, currentlyDisplayed));
                }
            });

            slot.tooltip(Tooltips.multi(() -> {
                List<Component> lines = new ArrayList<>();
                // Make unique name orange and subtly pulse
                float shimmer = (float) (0.5 + 0.5 * Math.sin(ClientScheduler.INSTANCE.getTick() * 0.08f));
                // Interpolates from 0xED7B24 at shimmer 0 to 0xFFC850 at shimmer 1, since 237 + 18
                // = 255, 123 + 77 = 200 and 36 + 44 = 80; at 0.5 the colour is roughly (246, 161,
                // 58).
                int r = (int) (0xED + 18 * shimmer);
                int g = (int) (0x7B + 77 * shimmer);
                int b = (int) (0x24 + 44 * shimmer);
                // Packs plain RGB with no alpha bits; each channel peaks at 255, so none spills
                // into the next byte.
                int nameColor = (r << 16) | (g << 8) | b;
                lines.add(new TextComponent(entry.getName())
                    .m_130948_(Style.f_131099_.m_178520_(nameColor)));
                if (collected) {
                    // Lore appears only for collected uniques and only when it is non-null and
                    // non-empty.
                    if (entry.getLore() != null && !entry.getLore().isEmpty()) {
                        lines.add(new TextComponent(entry.getLore())
                            .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
                    }
                } else {
                    lines.add(new TextComponent("Not yet discovered")
                        .m_130940_(ChatFormatting.DARK_GRAY));
                }

                // Roll ranges (works for both collected and uncollected)
                List<Component> rollLines = UniqueRollLines.forUnique(uniqueKey, VaultBarOverlay.vaultLevel, LogicalSide.CLIENT);
                if (!rollLines.isEmpty()) {
                    // A blank line separates the roll ranges from the name and lore.
                    lines.add(TextComponent.f_131282_);
                    lines.addAll(rollLines);
                }

                // Collected entries show display state and the click hint; uncollected ones show
                // either the discovery hint (Shift held) or a prompt to hold Shift.
                if (collected) {
                    boolean displayed = ClientUniqueWardrobeData.isDisplayed(this.uniqueKey);
                    if (displayed) {
                        lines.add(new TextComponent("Displayed on mannequin")
                            .m_130940_(ChatFormatting.GOLD));
                    }
                    lines.add(new TextComponent(""));
                    lines.add(new TextComponent("Click to toggle display")
                        .m_130940_(ChatFormatting.DARK_GRAY));
                } else if (Screen.m_96638_()) {
                    String hint = ModConfigs.UNIQUE_DISCOVERY.getDiscoveryHint(this.uniqueKey);
                    // An empty hint adds nothing, not even the blank separator line.
                    if (!hint.isEmpty()) {
                        lines.add(new TextComponent(""));
                        lines.add(new TextComponent("Drops in: ")
                            .m_130940_(ChatFormatting.GRAY)
                            .m_7220_(new TextComponent(hint)
                                .m_130948_(Style.f_131099_.m_178520_(0xFFED7B24))));
                    }
                } else {
                    lines.add(new TextComponent(""));
                    lines.add(new TextComponent("Hold [Shift] for discovery hint")
                        .m_130940_(ChatFormatting.DARK_GRAY));
                }
                return lines;
            }));
        }
    }

    /**
     * Non-static inner class that feeds the grid; getEntries rebuilds the filtered list on every
     * call rather than caching it.
     */
    private class UniqueWardrobeSelectorModel extends LargeUniqueGridElement.SelectorModel<UniqueWardrobeEntry> {
        @Override
        public List<UniqueWardrobeEntry> getEntries() {
            return UniqueWardrobeScreen.getFilteredEntries();
        }

        @Override
        public void onSelect(FakeItemSlotElement<?> slot, UniqueWardrobeEntry entry, boolean isDisabled) {
            // The base handling runs first; the display message is sent only for collected
            // entries.
            super.onSelect(slot, entry, isDisabled);
            if (!isDisabled) {
                boolean currentlyDisplayed = ClientUniqueWardrobeData.isDisplayed(entry.uniqueKey);
                ModNetwork.sendToServer(new UniqueWardrobeDisplayMessage(entry.uniqueKey, currentlyDisplayed));
            }
        }
    }

    /**
     * Declaration order sets the top-to-bottom order of the left tabs, and ALL is also the default
     * filter.
     */
    private enum ItemTypeFilter {
        ALL(ScreenTextures.UNIQUE_WARDROBE_ICON_ALL, Tooltips.single(() -> new TextComponent("All"))),
        SWORD(ScreenTextures.UNIQUE_WARDROBE_ICON_SWORD, Tooltips.single(() -> new TextComponent("Swords"))),
        AXE(ScreenTextures.UNIQUE_WARDROBE_ICON_AXE, Tooltips.single(() -> new TextComponent("Axes"))),
        HELMET(ScreenTextures.UNIQUE_WARDROBE_ICON_HELMET, Tooltips.single(() -> new TextComponent("Helmets"))),
        CHESTPLATE(ScreenTextures.UNIQUE_WARDROBE_ICON_CHESTPLATE, Tooltips.single(() -> new TextComponent("Chestplates"))),
        LEGGINGS(ScreenTextures.UNIQUE_WARDROBE_ICON_LEGGINGS, Tooltips.single(() -> new TextComponent("Leggings"))),
        BOOTS(ScreenTextures.UNIQUE_WARDROBE_ICON_BOOTS, Tooltips.single(() -> new TextComponent("Boots"))),
        SHIELD(ScreenTextures.UNIQUE_WARDROBE_ICON_SHIELD, Tooltips.single(() -> new TextComponent("Shields"))),
        FOCUS(ScreenTextures.UNIQUE_WARDROBE_ICON_FOCUS, Tooltips.single(() -> new TextComponent("Focuses"))),
        WAND(ScreenTextures.UNIQUE_WARDROBE_ICON_WAND, Tooltips.single(() -> new TextComponent("Wands")));

        private final TextureAtlasRegion icon;
        private final ITooltipRenderFunction tooltip;

        ItemTypeFilter(TextureAtlasRegion icon, ITooltipRenderFunction tooltip) {
            this.icon = icon;
            this.tooltip = tooltip;
        }

        /**
         * Compares item identity with the mod's registered gear items; ALL matches everything, and
         * getFilteredEntries skips calling this for ALL anyway.
         */
        public boolean matches(Item item) {
            return switch (this) {
                case ALL -> true;
                case SWORD -> item == ModItems.SWORD;
                case AXE -> item == ModItems.AXE;
                case HELMET -> item == ModItems.HELMET;
                case CHESTPLATE -> item == ModItems.CHESTPLATE;
                case LEGGINGS -> item == ModItems.LEGGINGS;
                case BOOTS -> item == ModItems.BOOTS;
                case SHIELD -> item == ModItems.SHIELD;
                case FOCUS -> item == ModItems.FOCUS;
                case WAND -> item == ModItems.WAND;
            };
        }
    }
}

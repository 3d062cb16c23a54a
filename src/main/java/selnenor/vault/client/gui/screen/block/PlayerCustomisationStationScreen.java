/*
 * A client container screen where the player picks a prefix title, a suffix title, an emblem and a
 * particle trail, each with an optional colour, across four tabs. The constructor loads the
 * current choices from the client-side discovered-data caches, then builds every tab's elements up
 * front; tab switching only enables and shows one tab's group and hides the rest. The four
 * selectors and their palettes write into the shared selection fields. Each change rebuilds the
 * combined preview label and at once sends the current tab's state to the server. The four search
 * boxes share one searchText, and it is only updated from the visible tab's input.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ColorPaletteElement;
import selnenor.vault.client.gui.framework.element.EmblemSelectorElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.TitleSelectorElement;
import selnenor.vault.client.gui.framework.element.TrailSelectorElement;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.TextBorder;
import selnenor.vault.config.EmblemConfig;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.container.PlayerCustomisationStationContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.PlayerParticleTrailItem;
import selnenor.vault.network.message.ApplyCustomisationMessage;
import selnenor.vault.util.DyeColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one set of selection fields per tab, plus a reference to each tab's selector so the
 * selector can be refilled when the search text changes.
 */
public class PlayerCustomisationStationScreen extends AbstractElementContainerScreen<PlayerCustomisationStationContainer> {

    /**
     * Window size in GUI pixels; the background nine-slice and setGuiSize both use it, so change
     * both together through these constants.
     */
    private static final int WINDOW_WIDTH = 272;
    private static final int WINDOW_HEIGHT = 176;

    // Content area constants
    private static final int CONTENT_X = 8;
    /**
     * Width shared by each search box and each selector, so the search box lines up exactly above
     * the list below it.
     */
    private static final int SELECTOR_WIDTH = 147;

    // Color palette x position, to the right of the selector
    private static final int COLOR_PALETTE_X = CONTENT_X + SELECTOR_WIDTH + 25;

    /**
     * Declaration order sets the tab strip order from left to right and the order of the
     * refreshTabs loop.
     */
    private enum Tab {
        PREFIX, SUFFIX, EMBLEM, TRAIL
    }

    @FunctionalInterface
    private interface ElementAdder<E> {
        E apply(E t);
    }

    // Current state
    private Tab currentTab = Tab.PREFIX;
    /**
     * Null means no prefix is chosen, which is the "None" entry; the value is a title id key from
     * the player titles config.
     */
    private String selectedPrefixId = null;
    private boolean prefixEnabled = true;
    /**
     * A colour index of -1 means no palette colour is chosen; getDisplayColor and the preview then
     * fall back to the item's own colour.
     */
    private int prefixColorIndex = -1;

    private String selectedSuffixId = null;
    private boolean suffixEnabled = true;
    private int suffixColorIndex = -1;

    /**
     * Emblem and trail start disabled while titles start enabled, but initializeFromClientData
     * overwrites all of these in the constructor before any element reads them.
     */
    private EmblemConfig selectedEmblem = null;
    private boolean emblemEnabled = false;
    private int emblemColorIndex = -1;

    private PlayerParticleTrailItem.TrailType selectedTrailType = null;
    private boolean trailEnabled = false;
    private int trailColorIndex = -1;

    /**
     * Built last in the constructor, so updateCombinedPreview null-checks it in case a callback
     * fires earlier.
     */
    private LabelElement<?> combinedPreviewLabel;

    // Search inputs - one for each tab
    private final List<NineSliceTextInputElement<?>> allSearchInputs = new ArrayList<>();
    /**
     * Shared by all four tabs; each input's change callback writes it only while its own tab is
     * current, and showTab resets it to empty.
     */
    private String searchText = "";

    // Tab element collections
    private final List<IElement> prefixTabElements = new ArrayList<>();
    private final List<IElement> suffixTabElements = new ArrayList<>();
    private final List<IElement> emblemTabElements = new ArrayList<>();
    private final List<IElement> trailTabElements = new ArrayList<>();

    // Selector references for refreshing entries
    private TitleSelectorElement prefixSelector;
    private TitleSelectorElement suffixSelector;
    private EmblemSelectorElement emblemSelector;
    private TrailSelectorElement trailSelector;

    /**
     * The build order matters: state is loaded first because each build method pre-selects the
     * stored choice, and the preview is built after the tabs because it reads that state. showTab
     * runs last so that only the prefix group stays visible.
     */
    public PlayerCustomisationStationScreen(PlayerCustomisationStationContainer container,
            Inventory inventory, Component title) {
        super(container, inventory, title, ScreenRenderers.getBuffered(),
                ScreenTooltipRenderer::create);

        this.setGuiSize(Spatials.size(WINDOW_WIDTH, WINDOW_HEIGHT));

        // Load current state from client data
        initializeFromClientData();

        // Background
        addElement(new NineSliceElement(
                Spatials.positionXY(0, 0).size(WINDOW_WIDTH, WINDOW_HEIGHT),
                ScreenTextures.DEFAULT_WINDOW_BACKGROUND).layout(translateWorldSpatial()));

        // Tabs
        buildTabs();

        // Build all tab contents
        buildPrefixTab();
        buildSuffixTab();
        buildEmblemTab();
        buildTrailTab();

        // Combined preview
        buildCombinedPreview();

        // Show the default tab
        showTab(Tab.PREFIX);
    }

    /**
     * Copies the cached selections into the fields; the stored trail id is a string and is turned
     * into the enum through trailTypeOf, so an id that matches no TrailType becomes null, meaning
     * no trail.
     */
    private void initializeFromClientData() {
        // Load from client-side cached data
        selectedPrefixId = selnenor.vault.client.data.ClientDiscoveredTitlesData.getSelectedPrefix();
        prefixEnabled = selnenor.vault.client.data.ClientDiscoveredTitlesData.isPrefixEnabled();
        prefixColorIndex = selnenor.vault.client.data.ClientDiscoveredTitlesData.getPrefixColorIndex();
        selectedSuffixId = selnenor.vault.client.data.ClientDiscoveredTitlesData.getSelectedSuffix();
        suffixEnabled = selnenor.vault.client.data.ClientDiscoveredTitlesData.isSuffixEnabled();
        suffixColorIndex = selnenor.vault.client.data.ClientDiscoveredTitlesData.getSuffixColorIndex();
        selectedEmblem = selnenor.vault.client.data.ClientDiscoveredEmblemsData.getSelectedEmblem();
        emblemEnabled = selnenor.vault.client.data.ClientDiscoveredEmblemsData.isEmblemEnabled();
        emblemColorIndex = selnenor.vault.client.data.ClientDiscoveredEmblemsData.getColorIndex();
        selectedTrailType = trailTypeOf(selnenor.vault.client.data.ClientDiscoveredTrailsData.getSelectedTrail());
        trailEnabled = selnenor.vault.client.data.ClientDiscoveredTrailsData.isTrailEnabled();
        trailColorIndex = selnenor.vault.client.data.ClientDiscoveredTrailsData.getSelectedColorIndex();
    }

    private void buildTabs() {
        refreshTabs();
    }

    /**
     * Removes every TabElement and adds new ones, because a tab's background sprite, y offset and
     * icon offset all depend on whether it is selected.
     */
    private void refreshTabs() {
        elementStore.removeElements(TabElement.class);

        int tabIndex = 0;
        for (Tab tab : Tab.values()) {
            boolean isSelected = currentTab == tab;
            TextureAtlasRegion tabBg = isSelected ? ScreenTextures.TAB_BACKGROUND_TOP_SELECTED
                    : ScreenTextures.TAB_BACKGROUND_TOP;

            // Get tab icon based on type
            TextureAtlasRegion tabIcon = getTabIcon(tab);

            // Tabs sit 29 pixels apart starting at x 8, giving x = 8, 37, 66 and 95; the selected
            // tab is drawn 4 pixels higher (-28 against -24), above the window's top edge.
            int tabX = CONTENT_X + tabIndex * 29;
            int tabY = isSelected ? -28 : -24;

            final Tab finalTab = tab;
            // Clicking a tab calls showTab, which in turn calls this method again, so the strip is
            // rebuilt on every switch. The icon is pushed down 6 pixels when selected and 3 when
            // not.
            addElement(new TabElement(Spatials.positionXY(tabX, tabY),
                    new TextureAtlasElement(Spatials.zero(), tabBg),
                    new TextureAtlasElement(Spatials.positionXYZ(6, isSelected ? 6 : 3, 1), tabIcon),
                    () -> showTab(finalTab))
                    .tooltip(Tooltips.single(() -> new TextComponent(getTabTooltip(finalTab))))
                    .layout(translateWorldSpatial()));

            tabIndex++;
        }
    }

    private TextureAtlasRegion getTabIcon(Tab tab) {
        return switch (tab) {
            case PREFIX -> ScreenTextures.TAB_ICON_PREFIX_TITLE;
            case SUFFIX -> ScreenTextures.TAB_ICON_SUFFIX_TITLE;
            case EMBLEM -> ScreenTextures.TAB_ICON_EMBLEM;
            case TRAIL -> ScreenTextures.TAB_ICON_TRAIL;
        };
    }

    private String getTabTooltip(Tab tab) {
        return switch (tab) {
            case PREFIX -> "Prefix Titles";
            case SUFFIX -> "Suffix Titles";
            case EMBLEM -> "Emblems";
            case TRAIL -> "Trails";
        };
    }

    /**
     * currentTab is set first so that the search callbacks and refreshCurrentSelector below act on
     * the new tab.
     */
    private void showTab(Tab tab) {
        this.currentTab = tab;

        // Clear all search inputs when switching tabs
        this.searchText = "";
        for (NineSliceTextInputElement<?> input : allSearchInputs) {
            input.setText("");
        }

        // Refresh tabs to update selected/unselected sprites
        refreshTabs();

        // Enable/disable tab-specific elements
        setTabElementsState(prefixTabElements, tab == Tab.PREFIX);
        setTabElementsState(suffixTabElements, tab == Tab.SUFFIX);
        setTabElementsState(emblemTabElements, tab == Tab.EMBLEM);
        setTabElementsState(trailTabElements, tab == Tab.TRAIL);

        // Refresh the selector for the current tab to show all entries
        refreshCurrentSelector();
    }

    /**
     * Every element is disabled; only IRenderedElement instances can also be hidden, so any other
     * kind of element stays visible but stops taking input.
     */
    private void setTabElementsState(List<IElement> elements, boolean active) {
        for (IElement elem : elements) {
            elem.setEnabled(active);
            if (elem instanceof IRenderedElement renderedElement) {
                renderedElement.setVisible(active);
            }
        }
    }

    /**
     * Returns its argument unchanged, so it can be nested inside addElement to register the
     * element with the screen and the tab group in one expression.
     */
    private <E extends IElement> E addPrefixElement(E element) {
        prefixTabElements.add(element);
        return element;
    }

    private <E extends IElement> E addSuffixElement(E element) {
        suffixTabElements.add(element);
        return element;
    }

    private <E extends IElement> E addEmblemElement(E element) {
        emblemTabElements.add(element);
        return element;
    }

    private <E extends IElement> E addTrailElement(E element) {
        trailTabElements.add(element);
        return element;
    }

    // ==================== PREFIX TAB ====================

    private void buildPrefixTab() {
        buildTitleTab(true);
    }

    // ==================== SUFFIX TAB ====================

    private void buildSuffixTab() {
        buildTitleTab(false);
    }

    /**
     * The isPrefix flag picks which tab list, selection fields, selector reference and config
     * affix are used; the layout is the same for both title tabs. The search box is at y 8 and 14
     * pixels tall, the selector starts at y 24 and is 122 pixels tall, ending at 146 just above
     * the preview at 148.
     */
    private void buildTitleTab(boolean isPrefix) {
        int contentY = 8;

        // Search input at top (full width)
        NineSliceTextInputElement<?> searchInput = new NineSliceTextInputElement<>(
                Spatials.positionXY(CONTENT_X, contentY).size(SELECTOR_WIDTH, 14),
                ScreenTextures.INSET_GREY_BACKGROUND, TextBorder.DEFAULT_FONT.get())
                .setPlaceholderText("Search...")
                .setTextColor(0xFF3F3F3F)
                .onTextChanged(newText -> {
                    // Each of the two inputs built here checks its own tab, so typing in the
                    // hidden title tab's box cannot filter the visible one.
                    if (currentTab == (isPrefix ? Tab.PREFIX : Tab.SUFFIX)) {
                        searchText = newText;
                        refreshCurrentSelector();
                    }
                })
                .layout(translateWorldSpatial());
        // The search input is added to the store without a layout call, unlike the selector and
        // palette, because its builder chain already ends in layout.
        allSearchInputs.add(searchInput);
        if (isPrefix) {
            addElement(addPrefixElement(searchInput));
        } else {
            addElement(addSuffixElement(searchInput));
        }

        // Title selector using specialized TitleSelectorElement
        List<TitleSelectorElement.TitleEntry> entries = buildTitleEntries(
                isPrefix ? PlayerTitlesConfig.Affix.PREFIX : PlayerTitlesConfig.Affix.SUFFIX);

        // The "None" entry has a null id, so choosing it sets the id to null and the enabled flag
        // to false. Any choice is sent to the server at once; there is no separate confirm step.
        TitleSelectorElement selector = new TitleSelectorElement(
                Spatials.positionXY(CONTENT_X, contentY + 16).size(SELECTOR_WIDTH, 122),
                entries,
                entry -> {
                    if (isPrefix) {
                        selectedPrefixId = entry.id();
                        prefixEnabled = entry.id() != null; // None means disabled
                    } else {
                        selectedSuffixId = entry.id();
                        suffixEnabled = entry.id() != null; // None means disabled
                    }
                    updateCombinedPreview();
                    // applyCurrentTabChanges picks the message by currentTab, which matches this
                    // selector because only the visible tab's elements are enabled.
                    applyCurrentTabChanges();
                });

        if (isPrefix) {
            addElement(addPrefixElement(selector).layout(translateWorldSpatial()));
            this.prefixSelector = selector;
            // Pre-select current
            if (selectedPrefixId != null) {
                // When no title is stored, no selectEntry call is made, so the selector keeps its
                // own starting selection.
                selector.selectEntry(e -> Objects.equals(e.id(), selectedPrefixId));
            }
        } else {
            addElement(addSuffixElement(selector).layout(translateWorldSpatial()));
            this.suffixSelector = selector;
            // Pre-select current
            if (selectedSuffixId != null) {
                selector.selectEntry(e -> Objects.equals(e.id(), selectedSuffixId));
            }
        }

        // Color palette
        LabelElement<?> colorLabel = new LabelElement<>(Spatials.positionXY(COLOR_PALETTE_X, contentY),
                new TextComponent("Color").m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                selnenor.vault.client.gui.framework.text.LabelTextStyle.defaultStyle());
        if (isPrefix) {
            addElement(addPrefixElement(colorLabel).layout(translateWorldSpatial()));
        } else {
            addElement(addSuffixElement(colorLabel).layout(translateWorldSpatial()));
        }

        // Callback order: the colour field is updated first, then the preview redraws and the
        // message is sent, so both read the new index.
        ColorPaletteElement colorPalette = new ColorPaletteElement(
                Spatials.positionXY(COLOR_PALETTE_X, contentY + 12),
                colorIndex -> {
                    if (isPrefix) {
                        prefixColorIndex = colorIndex;
                    } else {
                        suffixColorIndex = colorIndex;
                    }
                    updateCombinedPreview();
                    applyCurrentTabChanges();
                },
                selnenor.vault.client.data.ClientDiscoveredColorsData::getDiscoveredColors)
                .setSelectedColorIndex(isPrefix ? prefixColorIndex : suffixColorIndex)
                .setDefaultColorSupplier(() -> {
                    String id = isPrefix ? selectedPrefixId : selectedSuffixId;
                    if (id == null)
                        return 0x888888;
                    // findTitleEntry is used instead of the selector's list because the search
                    // filter may have hidden the chosen title from that list.
                    TitleSelectorElement.TitleEntry entry = findTitleEntry(
                            isPrefix ? PlayerTitlesConfig.Affix.PREFIX : PlayerTitlesConfig.Affix.SUFFIX, id);
                    if (entry != null && entry.color() != null) {
                        TextColor tc = TextColor.m_131268_(entry.color());
                        return tc != null ? tc.m_131265_() : 0x888888;
                    }
                    return 0x888888;
                });
        if (isPrefix) {
            addElement(addPrefixElement(colorPalette).layout(translateWorldSpatial()));
        } else {
            addElement(addSuffixElement(colorPalette).layout(translateWorldSpatial()));
        }
    }

    // ==================== EMBLEM TAB ====================

    private void buildEmblemTab() {
        // Uses the same layout as the title tabs (search box at y 8, selector at y 24, palette at
        // x 180), but with the emblem fields.
        int contentY = 8;

        // Search input at top (full width)
        NineSliceTextInputElement<?> searchInput = new NineSliceTextInputElement<>(
                Spatials.positionXY(CONTENT_X, contentY).size(SELECTOR_WIDTH, 14),
                ScreenTextures.INSET_GREY_BACKGROUND, TextBorder.DEFAULT_FONT.get())
                .setPlaceholderText("Search...")
                .setTextColor(0xFF3F3F3F)
                .onTextChanged(newText -> {
                    if (currentTab == Tab.EMBLEM) {
                        searchText = newText;
                        refreshCurrentSelector();
                    }
                })
                .layout(translateWorldSpatial());
        allSearchInputs.add(searchInput);
        addElement(addEmblemElement(searchInput));

        // Emblem selector using specialized EmblemSelectorElement
        List<EmblemSelectorElement.EmblemEntry> emblemEntries = buildEmblemEntries();

        // Stored before selectEntry below; refreshCurrentSelector relies on this field to refill
        // the list after a search.
        this.emblemSelector = new EmblemSelectorElement(
                Spatials.positionXY(CONTENT_X, contentY + 16).size(SELECTOR_WIDTH, 122),
                emblemEntries,
                entry -> {
                    selectedEmblem = entry.emblem();
                    emblemEnabled = entry.emblem() != null; // None means disabled
                    updateCombinedPreview();
                    applyCurrentTabChanges();
                });
        addElement(addEmblemElement(emblemSelector).layout(translateWorldSpatial()));

        // Pre-select current
        if (selectedEmblem != null) {
            // Emblems are enum constants, so an identity comparison finds the matching entry.
            emblemSelector.selectEntry(e -> e.emblem() == selectedEmblem);
        }

        // Color
        addElement(addEmblemElement(new LabelElement<>(Spatials.positionXY(COLOR_PALETTE_X, contentY),
                new TextComponent("Color").m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                selnenor.vault.client.gui.framework.text.LabelTextStyle.defaultStyle())
                .layout(translateWorldSpatial())));

        ColorPaletteElement colorPalette = new ColorPaletteElement(
                Spatials.positionXY(COLOR_PALETTE_X, contentY + 12),
                colorIndex -> {
                    emblemColorIndex = colorIndex;
                    updateCombinedPreview();
                    applyCurrentTabChanges();
                },
                selnenor.vault.client.data.ClientDiscoveredColorsData::getDiscoveredColors)
                .setSelectedColorIndex(emblemColorIndex)
                .setDefaultColorSupplier(() -> {
                    if (selectedEmblem == null)
                        return 0x888888;
                    TextColor tc = selectedEmblem.getPrefix().m_7383_().m_131135_();
                    return tc != null ? tc.m_131265_() : 0xFFFFFF;
                });
        addElement(addEmblemElement(colorPalette).layout(translateWorldSpatial()));
    }

    // ==================== TRAIL TAB ====================

    private void buildTrailTab() {
        // Same layout as the emblem tab, driving the trail fields; the trail type is an enum, so
        // selection compares by identity.
        int contentY = 8;

        // Search input at top (full width)
        NineSliceTextInputElement<?> searchInput = new NineSliceTextInputElement<>(
                Spatials.positionXY(CONTENT_X, contentY).size(SELECTOR_WIDTH, 14),
                ScreenTextures.INSET_GREY_BACKGROUND, TextBorder.DEFAULT_FONT.get())
                .setPlaceholderText("Search...")
                .setTextColor(0xFF3F3F3F)
                .onTextChanged(newText -> {
                    if (currentTab == Tab.TRAIL) {
                        searchText = newText;
                        refreshCurrentSelector();
                    }
                })
                .layout(translateWorldSpatial());
        allSearchInputs.add(searchInput);
        addElement(addTrailElement(searchInput));

        // Trail selector using specialized TrailSelectorElement
        List<TrailSelectorElement.TrailEntry> trailEntries = buildTrailEntries();

        this.trailSelector = new TrailSelectorElement(
                Spatials.positionXY(CONTENT_X, contentY + 16).size(SELECTOR_WIDTH, 122),
                trailEntries,
                entry -> {
                    selectedTrailType = entry.type();
                    // A null type belongs to the "None" entry and turns the trail off.
                    trailEnabled = entry.type() != null; // None means disabled
                    updateCombinedPreview();
                    applyCurrentTabChanges();
                });
        addElement(addTrailElement(trailSelector).layout(translateWorldSpatial()));

        // Pre-select current
        if (selectedTrailType != null) {
            trailSelector.selectEntry(e -> e.type() == selectedTrailType);
        }

        // Color
        addElement(addTrailElement(new LabelElement<>(Spatials.positionXY(COLOR_PALETTE_X, contentY),
                new TextComponent("Color").m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                selnenor.vault.client.gui.framework.text.LabelTextStyle.defaultStyle())
                .layout(translateWorldSpatial())));

        ColorPaletteElement colorPalette = new ColorPaletteElement(
                Spatials.positionXY(COLOR_PALETTE_X, contentY + 12),
                colorIndex -> {
                    trailColorIndex = colorIndex;
                    updateCombinedPreview();
                    applyCurrentTabChanges();
                },
                selnenor.vault.client.data.ClientDiscoveredColorsData::getDiscoveredColors)
                .setSelectedColorIndex(trailColorIndex)
                .setDefaultColorSupplier(() -> selectedTrailType != null ? 0xFFFFFF : 0x888888);
        addElement(addTrailElement(colorPalette).layout(translateWorldSpatial()));
    }

    // ==================== COMBINED PREVIEW ====================

    private void buildCombinedPreview() {
        // The caption sits at y 148 and the preview at y 160, below the 122-pixel selectors that
        // end at y 146; these elements belong to no tab group, so they stay visible on all tabs.
        addElement(new LabelElement<>(Spatials.positionXY(CONTENT_X, 148),
                new TextComponent("Preview:").m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                selnenor.vault.client.gui.framework.text.LabelTextStyle.defaultStyle())
                .layout(translateWorldSpatial()));

        // Created with the current preview once; later changes replace its text through
        // updateCombinedPreview rather than building a new label.
        combinedPreviewLabel = new LabelElement<>(Spatials.positionXY(CONTENT_X, 160),
                getCombinedPreviewComponent(),
                selnenor.vault.client.gui.framework.text.LabelTextStyle.defaultStyle());
        addElement(combinedPreviewLabel.layout(translateWorldSpatial()));
    }

    // ==================== HELPER METHODS FOR ENTRY BUILDING ====================

    /**
     * Build entries for a title selector (prefix or suffix).
     */
    private List<TitleSelectorElement.TitleEntry> buildTitleEntries(PlayerTitlesConfig.Affix affix) {
        // Rebuilt from scratch on every call, reading the shared searchText, so the result
        // reflects the filter in force at that moment.
        List<TitleSelectorElement.TitleEntry> entries = new ArrayList<>();

        // Add "None" option first
        entries.add(new TitleSelectorElement.TitleEntry(null, "None", null, true));

        // Get discovered titles for this affix
        java.util.Set<String> discovered = affix == PlayerTitlesConfig.Affix.PREFIX
                ? selnenor.vault.client.data.ClientDiscoveredTitlesData.getDiscoveredPrefixes()
                : selnenor.vault.client.data.ClientDiscoveredTitlesData.getDiscoveredSuffixes();

        // Get all titles and mark which ones are discovered
        var allTitles = selnenor.vault.init.ModConfigs.PLAYER_TITLES.getAll(affix);
        if (allTitles != null) {
            for (var entry : allTitles.entrySet()) {
                String id = entry.getKey();
                PlayerTitlesConfig.Title title = entry.getValue();
                PlayerTitlesConfig.Display display = title.getDisplay(selnenor.vault.world.data.PlayerTitlesData.Type.TAB_LIST);
                // Titles without a TAB_LIST display are left out of the list entirely, and so
                // findTitleEntry cannot find them either.
                if (display == null) continue;

                String text = display.getText();
                String color = getColorFromTitle(title);
                boolean isDiscovered = discovered.contains(id);

                // Apply search filter
                if (!searchText.isEmpty() && !text.toLowerCase().contains(searchText.toLowerCase())) {
                    continue;
                }

                // Get requirement text for locked titles
                Component requirementText = null;
                if (!isDiscovered && selnenor.vault.init.ModConfigs.CUSTOMISATION_DISCOVERY != null) {
                    requirementText = selnenor.vault.init.ModConfigs.CUSTOMISATION_DISCOVERY.getRequirementText(affix,
                            id);
                }

                // The text is trimmed only here, after filtering; the preview then adds its own
                // single space around the title.
                entries.add(new TitleSelectorElement.TitleEntry(id, text.trim(), color, isDiscovered, requirementText));
            }
        }

        return entries;
    }

    /**
     * Build entries for a trail selector.
     */
    private List<TrailSelectorElement.TrailEntry> buildTrailEntries() {
        List<TrailSelectorElement.TrailEntry> entries = new ArrayList<>();

        // Add "None" option first
        entries.add(new TrailSelectorElement.TrailEntry(null, 0xFFFFFF, true));

        // Discovered trail ids are strings; each is mapped through trailTypeOf and unknown ids are
        // dropped, so the set holds only real TrailType constants.
        java.util.Set<PlayerParticleTrailItem.TrailType> discovered = selnenor.vault.client.data.ClientDiscoveredTrailsData
                .getDiscoveredTrails().stream().map(PlayerCustomisationStationScreen::trailTypeOf).filter(java.util.Objects::nonNull).collect(java.util.stream.Collectors.toSet());

        // Entries follow enum declaration order after "None"; every trail is given the colour
        // 0xFFFFFF.
        for (PlayerParticleTrailItem.TrailType type : PlayerParticleTrailItem.TrailType.values()) {
            boolean isDiscovered = discovered.contains(type);
            int color = 0xFFFFFF; // White for trails
            String displayName = type.getDisplayName();

            // Apply search filter
            if (!searchText.isEmpty() && !displayName.toLowerCase().contains(searchText.toLowerCase())) {
                continue;
            }

            // Get requirement text for locked trails
            Component requirementText = null;
            if (!isDiscovered && selnenor.vault.init.ModConfigs.CUSTOMISATION_DISCOVERY != null) {
                requirementText = selnenor.vault.init.ModConfigs.CUSTOMISATION_DISCOVERY.getRequirementText(type);
            }

            entries.add(new TrailSelectorElement.TrailEntry(type, color, isDiscovered, requirementText));
        }

        return entries;
    }

    /**
     * Build entries for an emblem selector.
     */
    private List<EmblemSelectorElement.EmblemEntry> buildEmblemEntries() {
        List<EmblemSelectorElement.EmblemEntry> entries = new ArrayList<>();

        // Add "None" option first
        entries.add(new EmblemSelectorElement.EmblemEntry(null, true));

        // Emblems are listed in EmblemConfig declaration order, and the search matches against the
        // plain string of each emblem's display component.
        java.util.Set<EmblemConfig> discovered = selnenor.vault.client.data.ClientDiscoveredEmblemsData
                .getDiscoveredEmblems();

        for (EmblemConfig emblem : EmblemConfig.values()) {
            boolean isDiscovered = discovered.contains(emblem);
            String name = emblem.getDisplayComponent().getString();

            // Apply search filter
            if (!searchText.isEmpty() && !name.toLowerCase().contains(searchText.toLowerCase())) {
                continue;
            }

            // Get requirement text for locked emblems
            Component requirementText = null;
            if (!isDiscovered && selnenor.vault.init.ModConfigs.CUSTOMISATION_DISCOVERY != null) {
                requirementText = selnenor.vault.init.ModConfigs.CUSTOMISATION_DISCOVERY.getRequirementText(emblem);
            }

            entries.add(new EmblemSelectorElement.EmblemEntry(emblem, isDiscovered, requirementText));
        }

        return entries;
    }

    /**
     * Refresh the current tab's selector entries (for search filtering).
     */
    private void refreshCurrentSelector() {
        // Refills only the current tab's selector, then re-selects the stored choice so the
        // selection survives a search. If the choice is filtered out, selectEntry finds no match,
        // but the stored field is unchanged. The null checks cover a refresh that arrives before
        // that tab's selector has been built.
        switch (currentTab) {
            case PREFIX -> {
                if (prefixSelector != null) {
                    prefixSelector.setEntries(buildTitleEntries(PlayerTitlesConfig.Affix.PREFIX));
                    // Re-select current
                    if (selectedPrefixId != null) {
                        prefixSelector.selectEntry(e -> Objects.equals(e.id(), selectedPrefixId));
                    }
                }
            }
            case SUFFIX -> {
                if (suffixSelector != null) {
                    suffixSelector.setEntries(buildTitleEntries(PlayerTitlesConfig.Affix.SUFFIX));
                    // Re-select current
                    if (selectedSuffixId != null) {
                        suffixSelector.selectEntry(e -> Objects.equals(e.id(), selectedSuffixId));
                    }
                }
            }
            case EMBLEM -> {
                if (emblemSelector != null) {
                    emblemSelector.setEntries(buildEmblemEntries());
                    // Re-select current
                    if (selectedEmblem != null) {
                        emblemSelector.selectEntry(e -> e.emblem() == selectedEmblem);
                    }
                }
            }
            case TRAIL -> {
                if (trailSelector != null) {
                    trailSelector.setEntries(buildTrailEntries());
                    // Re-select current
                    if (selectedTrailType != null) {
                        trailSelector.selectEntry(e -> e.type() == selectedTrailType);
                    }
                }
            }
        }
    }

    // ==================== HELPER METHODS FOR PREVIEW ====================

    private String getColorFromTitle(PlayerTitlesConfig.Title title) {
        // Reads the colour from the TAB_LIST display's component style and turns it into a string
        // with m_131274_; getDisplayColor and the default supplier turn it back with
        // TextColor.m_131268_. Null means no display, no component or no colour.
        selnenor.vault.config.PlayerTitlesConfig.Display titleDisplay = title
                .getDisplay(selnenor.vault.world.data.PlayerTitlesData.Type.TAB_LIST);
        if (titleDisplay == null) {
            return null;
        }
        return titleDisplay.getComponent()
                .map(component -> {
                    TextColor tc = component.m_7383_().m_131135_();
                    return tc != null ? tc.m_131274_() : null;
                })
                .orElse(null);
    }

    private Component getCombinedPreviewComponent() {
        // Uses the local player's name when a player exists, otherwise the literal "Player".
        String playerName = Minecraft.m_91087_().f_91074_ != null ? Minecraft.m_91087_().f_91074_.m_7755_().getString()
                : "Player";
        // The parts are appended in a fixed order: emblem, prefix plus a space, name, a space plus
        // suffix, then the bracketed trail label. For example the result reads "<emblem><prefix>
        // Player <suffix> [<trail> Trail]".
        TextComponent preview = new TextComponent("");

        // Emblem (from emblem tab)
        if (emblemEnabled && selectedEmblem != null) {
            Component emblemComp = selectedEmblem.getPrefix();
            // With a palette colour, only the emblem's plain string is kept and recoloured, so any
            // other style on its component is dropped; without one, the component is appended with
            // its own style.
            if (emblemColorIndex >= 0) {
                int color = DyeColor.getColorByIndex(emblemColorIndex);
                preview.m_7220_(
                        new TextComponent(emblemComp.getString()).m_130948_(Style.f_131099_.m_178520_(color)));
            } else {
                preview.m_7220_(emblemComp);
            }
        }

        // Prefix (from prefix tab)
        if (prefixEnabled && selectedPrefixId != null) {
            TitleSelectorElement.TitleEntry prefix = findTitleEntry(PlayerTitlesConfig.Affix.PREFIX, selectedPrefixId);
            // Each part appears only when its tab is enabled, an id is chosen and the entry is
            // still found in the config.
            if (prefix != null && prefix.text() != null && !prefix.text().equals("None")) {
                TextComponent prefixComp = new TextComponent(prefix.text() + " ");
                int color = getDisplayColor(prefixColorIndex, prefix.color());
                prefixComp.m_130948_(Style.f_131099_.m_178520_(color));
                preview.m_7220_(prefixComp);
            }
        }

        // Player name
        preview.m_7220_(new TextComponent(playerName));

        // Suffix (from suffix tab)
        if (suffixEnabled && selectedSuffixId != null) {
            TitleSelectorElement.TitleEntry suffix = findTitleEntry(PlayerTitlesConfig.Affix.SUFFIX, selectedSuffixId);
            if (suffix != null && suffix.text() != null && !suffix.text().equals("None")) {
                TextComponent suffixComp = new TextComponent(" " + suffix.text());
                int color = getDisplayColor(suffixColorIndex, suffix.color());
                suffixComp.m_130948_(Style.f_131099_.m_178520_(color));
                preview.m_7220_(suffixComp);
            }
        }

        // Trail label (from trail tab)
        if (trailEnabled && selectedTrailType != null) {
            // The trail label has no title colour to fall back on, so without a palette index it
            // uses 0xFFFFFF.
            int trailDisplayColor = trailColorIndex >= 0 ? DyeColor.getColorByIndex(trailColorIndex) : 0xFFFFFF;
            preview.m_7220_(
                    new TextComponent(" [" + selectedTrailType.getDisplayName() + " Trail]")
                            .m_130948_(Style.f_131099_.m_178520_(trailDisplayColor)));
        }

        return preview;
    }

    /**
     * Order of preference: a palette index of 0 or more, then the title's own colour string when
     * it converts, then 0xFFFFFF. For example, an index of -1 with a title colour that converts
     * returns that colour's value; an index of 3 returns DyeColor.getColorByIndex(3) whatever the
     * title colour is.
     */
    private int getDisplayColor(int colorIndex, String defaultColor) {
        if (colorIndex >= 0) {
            return DyeColor.getColorByIndex(colorIndex);
        } else if (defaultColor != null) {
            TextColor tc = TextColor.m_131268_(defaultColor);
            if (tc != null) {
                return tc.m_131265_();
            }
        }
        return 0xFFFFFF;
    }

    /**
     * Find a title entry by ID and affix type, ignoring the current search text filter.
     */
    private TitleSelectorElement.TitleEntry findTitleEntry(PlayerTitlesConfig.Affix affix, String id) {
        // Use the cleared search text to find the entry
        String savedSearch = searchText;
        // The shared field is cleared and then restored around the rebuild so that a title hidden
        // by the current search is still found; the full list is rebuilt on every call, and the
        // preview makes up to two calls per update.
        searchText = "";
        List<TitleSelectorElement.TitleEntry> entries = buildTitleEntries(affix);
        searchText = savedSearch;

        // Returns the first entry whose id matches; a null id would match the "None" entry, but
        // the preview only calls this with a non-null id.
        return entries.stream().filter(e -> Objects.equals(e.id(), id)).findFirst().orElse(null);
    }

    private void updateCombinedPreview() {
        if (combinedPreviewLabel != null) {
            combinedPreviewLabel.set(getCombinedPreviewComponent());
        }
    }

    /**
     * Sends only the current tab's state, so each tab is saved on its own. Titles go as an id
     * string that may be null, while emblems and trails go as an enum ordinal, with -1 for none.
     * The trail constructor takes colour before the enabled flag, the reverse of the title
     * constructor.
     */
    private void applyCurrentTabChanges() {
        switch (currentTab) {
            case PREFIX -> ModNetwork.CHANNEL.sendToServer(new ApplyCustomisationMessage(
                    ApplyCustomisationMessage.Tab.PREFIX, selectedPrefixId, prefixEnabled, prefixColorIndex));
            case SUFFIX -> ModNetwork.CHANNEL.sendToServer(new ApplyCustomisationMessage(
                    ApplyCustomisationMessage.Tab.SUFFIX, selectedSuffixId, suffixEnabled, suffixColorIndex));
            case EMBLEM -> {
                int emblemOrdinal = selectedEmblem != null ? selectedEmblem.ordinal() : -1;
                ModNetwork.CHANNEL.sendToServer(ApplyCustomisationMessage.forEmblem(emblemOrdinal, emblemColorIndex, emblemEnabled));
            }
            case TRAIL -> {
                int trailOrdinal = selectedTrailType != null ? selectedTrailType.ordinal() : -1;
                ModNetwork.CHANNEL.sendToServer(new ApplyCustomisationMessage(
                        ApplyCustomisationMessage.Tab.TRAIL, trailOrdinal, trailColorIndex, trailEnabled));
            }
        }
    }

    // ==================== INPUT HANDLING ====================

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Resolved once up front because the key-mapping check further down needs an
        // InputConstants.Key rather than the raw codes.
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);

        // Let search inputs handle keys first
        for (NineSliceTextInputElement<?> searchInput : allSearchInputs) {
            // Only visible inputs, which belong to the current tab, get a chance at the key; if
            // one takes it, nothing below runs.
            if (searchInput.isVisible() && searchInput.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }

        // Check if any search input is focused
        boolean anySearchInputFocused = allSearchInputs.stream()
                .anyMatch(input -> input.isVisible() && input.isFocused());

        // ESC always closes the screen
        if (keyCode == 256) {
            this.m_7379_();
            return true;
        }

        // Inventory key closes screen only if no search is focused
        if (Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key) && !anySearchInputFocused) {
            this.m_7379_();
            return true;
        }

        // Keys not handled above go to the superclass handler.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_6305_(@NotNull PoseStack pPoseStack, int pMouseX, int pMouseY, float pPartialTick) {
        // m_7333_ is called before the superclass render, so it runs before anything the
        // superclass draws in the same frame.
        this.m_7333_(pPoseStack);
        super.m_6305_(pPoseStack, pMouseX, pMouseY, pPartialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The trail type a discovered-trail id names (its lower-case name), or null for none.
     */
    private static PlayerParticleTrailItem.TrailType trailTypeOf(String id) {
        if (id == null) {
            return null;
        }
        for (PlayerParticleTrailItem.TrailType type : PlayerParticleTrailItem.TrailType.values()) {
            if (type.name().equalsIgnoreCase(id)) {
                return type;
            }
        }
        return null;
    }
}

/*
 * Client screens for the void crucible, drawn as a 176×222 window with a title and tabs down its
 * left edge. There are two forms: a blacklist view of the menu's slots, and a theme view that
 * lists themes and lets the player toggle which blocks of a theme are blacklisted. Each concrete
 * subclass fixes its tab through getSelectedTab(). Clicking another tab only sends a
 * ServerboundVoidCrucibleTabMessage with the crucible's position and records the choice, so any
 * screen change has to come from the server. In the theme view, picking a theme replaces the list
 * with a name label, a Back button and a toggle grid, and Back rebuilds the list.
 */
package selnenor.vault.client.gui.screen.void_stone;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.screen.void_stone.elements.ScrollableItemListElement;
import selnenor.vault.client.gui.screen.void_stone.elements.ThemeListElement;
import selnenor.vault.container.VoidCrucibleContainer;
import selnenor.vault.core.data.key.NamedKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.data.key.VersionedKey;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundUpdateBlacklistMessage;
import selnenor.vault.network.message.ServerboundVoidCrucibleTabMessage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public abstract class VoidCrucibleScreen<T extends VoidCrucibleContainer> extends AbstractElementContainerScreen<T> {
    /**
     * Records the last tab clicked, but tab highlighting and the same-tab check both read
     * getSelectedTab().
     */
    protected VoidStoneCrucibleTab selectedTab = VoidStoneCrucibleTab.BLACKLIST;

    public VoidCrucibleScreen(T container, Inventory inv, Component titleIn) {
        super(container, inv, titleIn, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);

        // The size must be set before the background element, which reads its width and height
        // from getGuiSpatial().
        setGuiSize(Spatials.size(176, 222));

        addElement(new NineSliceElement<>(Spatials.positionXY(0, 0)
                .size(getGuiSpatial().width(), getGuiSpatial().height()),
                ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout(this.translateWorldSpatial()));
        // addTabs() calls the abstract getSelectedTab() before the subclass constructor body runs,
        // so overrides must not rely on subclass fields. Both shown overrides return a constant.
        addTabs();
        addElement(new LabelElement<>(Spatials.positionXY(8, 7),
                new TranslatableComponent("screen.the_vault.void_crucible")
                        .m_6881_()
                        .m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                LabelTextStyle.defaultStyle())
                .layout((screen, gui, parent, world) -> world.translateXY(gui)));
    }

    public abstract VoidStoneCrucibleTab getSelectedTab();

    protected void addTabs() {
        for (VoidStoneCrucibleTab tab : VoidStoneCrucibleTab.values()) {
            // Tabs stack by enum order: THEME_SELECT (ordinal 0) sits at y 5 and BLACKLIST
            // (ordinal 1) at y 35.
            addElement(createTab(tab == getSelectedTab(), tab.getIcon(), 5 + 30 * tab.ordinal(), () -> {
                // Clicking the tab that is already shown sends nothing and changes nothing.
                if (tab == getSelectedTab()) {
                    return;
                }
                ModNetwork.CHANNEL.sendToServer(new ServerboundVoidCrucibleTabMessage(tab.getTab(), m_6262_().getPos()));
                selectedTab = tab;
            }));
        }
    }

    private static TabElement<?> createTab(boolean selected, TextureAtlasRegion icon, int y, Runnable onClick) {
        // The selected tab sits 4 pixels further left (-28 against -24) and uses the selected
        // background. Its icon offset is 4 pixels larger (9 against 5). Both tabs use z 1.
        return new TabElement<>(Spatials.positionXYZ(selected ? -28 : -24, y, 1),
                new TextureAtlasElement<>(selected ? ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED
                        : ScreenTextures.TAB_BACKGROUND_LEFT),
                new TextureAtlasElement<>(Spatials.positionXYZ(selected ? 9 : 5, 6, 1), icon),
                onClick)
                .layout((screen, gui, parent, world) -> world.translateXY(gui));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @NotNull
    @Override
    protected ILayoutStrategy positionGuiSpatial() {
        return (screen, gui, parent, world) -> world.positionXY(gui);
    }

    public static class ThemeSelect extends VoidCrucibleScreen<VoidCrucibleContainer.ThemeSelect> {

        /**
         * These fields track the view's removable children so removeElements() can drop them. Each
         * one stays null until its element is first added.
         */
        private ThemeListElement listElement;

        private ResourceLocation selectedTheme;
        private NineSliceButtonElement<?> backButton;
        private ScrollableItemListElement itemStackDisplayElement;
        private LabelElement<?> themeNameLabel;

        public ThemeSelect(VoidCrucibleContainer.ThemeSelect container, Inventory inv, Component titleIn) {
            super(container, inv, titleIn);

            Map<ResourceLocation, String> themes = getThemes();

            // The list fills the window below the title with 8-pixel side margins, so with the
            // 176×222 size it is 160×198.
            addElement(this.listElement = new ThemeListElement(
                    Spatials.positionXY(8, 18).size(
                            getGuiSpatial().width() - 16,
                            getGuiSpatial().height() - 24), themes, this::selectTheme).layout(this.translateWorldSpatial()));
        }

        /**
         * Config theme keys map id to name, and custom room entries are added afterwards,
         * replacing any entry with the same id. Collectors.toMap without a merge function throws
         * IllegalStateException if two theme keys share an id. The result is re-collected into a
         * LinkedHashMap in String order of display name, which is case-sensitive, so "Zeta" sorts
         * before "alpha".
         */
        private Map<ResourceLocation, String> getThemes() {
            Map<ResourceLocation, String> themes = ModConfigs.VOID_CRUCIBLE.getThemeKeys()
                    .stream()
                    .collect(Collectors.toMap(VersionedKey::getId, NamedKey::getName));
            themes.putAll(ModConfigs.VOID_CRUCIBLE_CUSTOM_ROOMS.getMappedDisplay());
            return themes
                    .entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByValue())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                            (e1, e2) -> e1, LinkedHashMap::new));
        }

        @Override
        public VoidStoneCrucibleTab getSelectedTab() {
            return VoidStoneCrucibleTab.THEME_SELECT;
        }

        private void removeElements() {
            if (listElement != null) {
                removeElement(listElement);
            }
            if (backButton != null) {
                removeElement(backButton);
            }
            if (itemStackDisplayElement != null) {
                removeElement(itemStackDisplayElement);
            }
            if (themeNameLabel != null) {
                removeElement(themeNameLabel);
            }
        }

        /**
         * Every tracked child is removed before the new selection's view is built, so the list and
         * a previous theme's view never stay on screen together.
         */
        private void selectTheme(ResourceLocation newTheme) {
            removeElements();
            selectedTheme = newTheme;
            initializeViewTheme(this.selectedTheme);
        }

        private void initializeViewTheme(ResourceLocation theme) {
            // This compares references. The shown caller passes selectedTheme itself, so the view
            // is always built from that path.
            if (theme != this.selectedTheme) {
                return;
            }

            // The name and colour each come from a separate scan of the theme keys. An id that is
            // not found falls back to "Unknown Theme" and to 0xFF3F3F3F, the title's colour.
            String themeName = ModConfigs.VOID_CRUCIBLE.getThemeKeys()
                    .stream()
                    .filter(themeKey -> themeKey.getId().equals(theme))
                    .map(NamedKey::getName)
                    .findFirst().orElse("Unknown Theme");
            int color = ModConfigs.VOID_CRUCIBLE.getThemeKeys()
                    .stream()
                    .filter(themeKey -> themeKey.getId().equals(theme))
                    .map(ThemeKey::getColor)
                    .findFirst().orElse(0xFF3F3F3F);
            // A custom room keyed by theme.m_135815_() replaces the name, but the colour stays
            // whatever the theme keys gave, possibly the default.
            if (ModConfigs.VOID_CRUCIBLE_CUSTOM_ROOMS.getItems().containsKey(theme.m_135815_())) {
                themeName = ModConfigs.VOID_CRUCIBLE_CUSTOM_ROOMS.getItems().get(theme.m_135815_()).getDisplayName();
            }
            addElement(this.themeNameLabel = (LabelElement<?>) new LabelElement<>(
                    Spatials.positionXY(8, 24), new TextComponent(themeName).m_130948_(Style.f_131099_.m_178520_(color)),
                    LabelTextStyle.defaultStyle().left().shadow(ChatFormatting.GRAY).wrap()).layout(this.translateWorldSpatial()));
            // The Back button sits at y 38, below the name label at y 24. It clears the selection,
            // removes the view and builds a new list from a fresh getThemes() call.
            addElement(this.backButton = new NineSliceButtonElement<>(Spatials.positionXY(8, 38).size(40, 16),
                    ScreenTextures.BUTTON_EMPTY_TEXTURES, () -> {
                this.selectedTheme = null;
                removeElements();
                addElement(listElement = new ThemeListElement(
                        Spatials.positionXY(8, 18).size(
                                getGuiSpatial().width() - 16,
                                getGuiSpatial().height() - 24), getThemes(), this::selectTheme).layout(this.translateWorldSpatial()));
            })
                    .label(() -> new TextComponent("Back"), LabelTextStyle.defaultStyle().center().shadowFromTextColor().wrap())
                    .layout(this.translateWorldSpatial()));


            List<ResourceLocation> blocksInTheme = m_6262_().getBlocksInTheme(theme);
            // The click callback below adds to and removes from this list object. Its size is what
            // the 54-entry cap is checked against.
            List<ResourceLocation> blacklistList = m_6262_().getBlacklist();
            Map<ResourceLocation, Boolean> blocksInThemeToBlacklisted = new HashMap<>();
            for (ResourceLocation block : blocksInTheme) {
                // Blocks in the config's allowed set never get a cell, so they cannot be toggled
                // from this screen.
                if (ModConfigs.VOID_CRUCIBLE.getAllowedBlocks().contains(block)) {
                    continue;
                }
                blocksInThemeToBlacklisted.put(block, blacklistList.contains(block));
            }

            // The grid starts at y 58, under the Back button, and measures 160×158 in the 176×222
            // window.
            this.addElement(this.itemStackDisplayElement = new ScrollableItemListElement(
                    Spatials.positionXY(8, 58).size(
                            getGuiSpatial().width() - 16,
                            getGuiSpatial().height() - 64), blocksInThemeToBlacklisted, itemResourceLocation -> {
                // Adding is refused once the list holds 54 or more entries, but removing still
                // works. For example, with 54 entries, clicking a listed block removes it and
                // leaves 53, while clicking an unlisted one shows the red message, plays a sound
                // and returns false.
                if (blacklistList.size() >= 54 && !blacklistList.contains(itemResourceLocation)) {
                    Minecraft.m_91087_().f_91074_.m_5661_(new TextComponent("Blacklist is full!").m_130940_(ChatFormatting.RED), true);
                    Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_11718_, 1.0F, 1.0F);
                    return false;
                }
                boolean alreadyBlacklisted = blacklistList.contains(itemResourceLocation);
                // The flag is true to add and false to remove. It is computed from the local list
                // before that list changes.
                ModNetwork.CHANNEL.sendToServer(new ServerboundUpdateBlacklistMessage(!alreadyBlacklisted, itemResourceLocation));

                // The local list is updated to match the message just sent, so the next click
                // toggles the other way and the cap counts the change.
                if (alreadyBlacklisted) {
                    blacklistList.remove(itemResourceLocation);
                    Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12018_, 1.0F, 1.0F);
                } else {
                    blacklistList.add(itemResourceLocation);
                    Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12019_, 1.0F, 1.0F);
                }
                // Returns true after every toggle and false only when a full list refuses an add.
                return true;
            }).layout(this.translateWorldSpatial()));

        }
    }

    public static class Blacklist extends VoidCrucibleScreen<VoidCrucibleContainer.Blacklist> {

        public Blacklist(VoidCrucibleContainer.Blacklist container, Inventory inv, Component titleIn) {
            super(container, inv, titleIn);

            // This view shows the menu's slots through SlotsElement, with no element of its own
            // for the blacklist.
            addElement(new SlotsElement<>(this)
                    .layout(this.translateWorldSpatial()));
        }

        @Override
        public VoidStoneCrucibleTab getSelectedTab() {
            return VoidStoneCrucibleTab.BLACKLIST;
        }
    }

    /**
     * Declaration order sets each tab's vertical place, and each entry pairs a tab icon with the
     * Tab value sent to the server.
     */
    public enum VoidStoneCrucibleTab {
        THEME_SELECT(ScreenTextures.TAB_ICON_CRYSTAL, Tab.THEME),
        BLACKLIST(ScreenTextures.TAB_ICON_BLACKLIST, Tab.BLACKLIST);

        private final TextureAtlasRegion icon;
        private final Tab tab;

        VoidStoneCrucibleTab(TextureAtlasRegion icon, Tab tab) {
            this.icon = icon;
            this.tab = tab;
        }

        public TextureAtlasRegion getIcon() {
            return icon;
        }

        public Tab getTab() {
            return tab;
        }

        /**
         * Compares identities, so the check holds only for the one Tab this entry was built with.
         */
        public boolean isTab(Tab tab) {
            return this.tab == tab;
        }
    }

}

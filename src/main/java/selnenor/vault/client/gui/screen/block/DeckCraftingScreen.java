/*
 * Forge crafting screen whose recipe list is filtered by a column of tabs read from the deck
 * crafting recipes config. The constructor picks the first configured tab, builds one tab element
 * per config tab on the left edge, then refreshes the selector, which was given getVisibleRecipes
 * as its recipe source. A tab that needs research is disabled when that research is not done; it
 * ignores clicks and is never drawn as selected. Switching tabs clears the chosen recipe, disables
 * the craft button, hides the level input and rebuilds the list.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.DeckCraftingTileEntity;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientForgeRecipesData;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.CraftingSelectorElement;
import selnenor.vault.client.gui.framework.element.ElasticContainerElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.screen.block.base.ForgeRecipeContainerScreen;
import selnenor.vault.config.recipe.DeckCraftingRecipesConfig;
import selnenor.vault.container.DeckCraftingContainer;
import selnenor.vault.gear.crafting.recipe.DeckForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.research.StageManager;
import selnenor.vault.util.function.ObservableSupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.Getter;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class DeckCraftingScreen extends ForgeRecipeContainerScreen<DeckCraftingTileEntity, DeckCraftingContainer> {
    private final List<DeckTabElement> tabElements = new ArrayList<>();
    private DeckCraftingRecipesConfig.DeckCraftingTab selectedTab;

    public DeckCraftingScreen(DeckCraftingContainer menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 173);
        // This is only a first choice; addTabButtons drops it if that tab turns out to be disabled
        // and falls back to the first enabled tab.
        this.selectedTab = ModConfigs.DECK_CRAFTING_RECIPES.getTabs().isEmpty() ? null : ModConfigs.DECK_CRAFTING_RECIPES.getTabs().get(0);
        this.addTabButtons();
        // selectedTab was still unset while the super constructor ran, so the list is refreshed
        // again now that the tab is settled.
        this.craftingSelectorElement.refreshElements();
    }

    @Override
    @Nonnull
    protected CraftingSelectorElement<?> createCraftingSelector() {
        return this.makeCraftingSelector(this::getVisibleRecipes, ObservableSupplier.empty());
    }

    private void addTabButtons() {
        if (ModConfigs.DECK_CRAFTING_RECIPES.getTabs().isEmpty()) {
            return;
        }

        int tabHeight = ScreenTextures.TAB_BACKGROUND_LEFT.height();
        // The negative offset puts the tabs one tab width left of the GUI; tab i starts at y = 6 +
        // i * tabHeight.
        int xOffset = -ScreenTextures.TAB_BACKGROUND_LEFT.width();
        int yOffset = 6;
        // Research is checked once here, so a tab's disabled state stays fixed for as long as this
        // screen is open.
        boolean hasResearch = StageManager.RESEARCH_TREE.isResearched(ModConfigs.DECK_CRAFTING_RECIPES.getDeckResearchName());

        for (int index = 0; index < ModConfigs.DECK_CRAFTING_RECIPES.getTabs().size(); index++) {
            DeckCraftingRecipesConfig.DeckCraftingTab tab = ModConfigs.DECK_CRAFTING_RECIPES.getTabs().get(index);
            ResourceLocation icon = tab.getIcon() == null ? VaultMod.id("gui/screen/tab_icon_craft") : tab.getIcon();
            boolean disabled = tab.isRequireResearch() && !hasResearch;
            DeckTabElement element = new DeckTabElement(Spatials.positionXY(xOffset, yOffset + index * tabHeight), tab,
                    TextureAtlasRegion.of(ModTextureAtlases.SCREEN, icon), () -> this.onTabSelected(tab), disabled);
            element.layout((screen, gui, parent, world) -> world.translateXY(gui));
            // The disabled tooltip reads "Requires <research> Research"; the research name keeps
            // its own white style and the surrounding text is gray.
            element.tooltip(() -> disabled
                    ? new TextComponent("Requires ")
                    .m_7220_(new TextComponent(ModConfigs.DECK_CRAFTING_RECIPES.getDeckResearchName()).m_130940_(ChatFormatting.WHITE))
                    .m_130946_(" Research").m_130940_(ChatFormatting.GRAY)
                    : new TextComponent(tab.getName()));
            this.tabElements.add(this.addElement(element));
            // A locked starting tab is cleared here so the fallback below can replace it.
            if (disabled && Objects.equals(this.selectedTab, tab)) {
                this.selectedTab = null;
            }
        }

        // If every tab is disabled this stays null, and getVisibleRecipes then returns all recipes
        // unfiltered.
        if (this.selectedTab == null) {
            this.selectedTab = this.tabElements.stream()
                    .filter(tabElement -> !tabElement.isDisabled())
                    .map(DeckTabElement::getTab)
                    .findFirst()
                    .orElse(null);
        }

        this.updateTabSelection();
    }

    private void onTabSelected(DeckCraftingRecipesConfig.DeckCraftingTab tab) {
        // Clicking the current tab again does nothing, so the current recipe selection survives.
        if (Objects.equals(this.selectedTab, tab)) {
            return;
        }

        this.selectedTab = tab;
        this.updateTabSelection();
        // The chosen recipe may not belong to the new tab, so it and the controls that depend on
        // it are reset before the list is rebuilt.
        this.selectedRecipe = null;
        if (this.craftButton != null) {
            this.craftButton.setDisabled(true);
        }
        this.setLevelInputVisible(false);
        if (this.craftingSelectorElement != null) {
            this.craftingSelectorElement.clearSelection();
            this.craftingSelectorElement.refreshElements();
        }
    }

    private void updateTabSelection() {
        // A disabled tab is never highlighted, even when it equals selectedTab.
        this.tabElements.forEach(tabElement -> tabElement.setSelected(!tabElement.isDisabled() && Objects.equals(tabElement.getTab(), this.selectedTab)));
    }

    private List<VaultForgeRecipe> getVisibleRecipes() {
        DeckCraftingTileEntity tile = this.m_6262_().getTile();
        if (tile == null) {
            // Without a tile there are no supported recipe types to query, so the list is empty.
            return List.of();
        }

        List<VaultForgeRecipe> recipes = ClientForgeRecipesData.getRecipes(tile.getSupportedRecipeTypes());
        if (this.selectedTab == null) {
            return recipes;
        }

        String tabId = this.selectedTab.getId();
        return recipes.stream()
                .filter(recipe -> !(recipe instanceof DeckForgeRecipe deckRecipe) || tabId.equals(deckRecipe.getTab()))
                .toList();
    }

    /**
     * One left-edge tab: both backgrounds are added once and setSelected only swaps which one is
     * visible.
     */
    private static class DeckTabElement extends ElasticContainerElement<DeckTabElement> {
        @Getter
        private final DeckCraftingRecipesConfig.DeckCraftingTab tab;
        private final TextureAtlasElement<?> selectedBackground;
        private final TextureAtlasElement<?> unselectedBackground;
        private final Runnable onClick;
        @Getter
        private final boolean disabled;

        private DeckTabElement(ISpatial spatial, DeckCraftingRecipesConfig.DeckCraftingTab tab, TextureAtlasRegion icon,
                               Runnable onClick, boolean disabled) {
            super(Spatials.copy(spatial).size(ScreenTextures.TAB_BACKGROUND_LEFT.width(), ScreenTextures.TAB_BACKGROUND_LEFT.height()));
            this.tab = tab;
            this.onClick = onClick;
            this.disabled = disabled;
            this.unselectedBackground = this.addElement(new TextureAtlasElement<>(Spatials.positionXY(0, 0),
                    disabled ? ScreenTextures.TAB_BACKGROUND_LEFT_DISABLED : ScreenTextures.TAB_BACKGROUND_LEFT));
            // The selected background is drawn 4 px further left, so the active tab sticks out
            // past the others.
            this.selectedBackground = this.addElement(new TextureAtlasElement<>(Spatials.positionXY(-4, 0), ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED));
            this.addElement(new TextureAtlasElement<>(Spatials.positionXY(6, 6), icon));
            this.setSelected(false);
        }

        public void setSelected(boolean selected) {
            this.selectedBackground.setVisible(selected);
            this.unselectedBackground.setVisible(!selected);
        }

        @Override
        public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
            // A disabled tab reports the click as unhandled and never runs its callback.
            if (this.disabled) {
                return false;
            }
            this.onClick.run();
            return true;
        }
    }
}

/*
 * Shows the relic crafting table's forge recipes on two side tabs, one per TabType constant, and
 * each tab limits the list to one ForgeRecipeType. The constructor builds the tab buttons and then
 * refreshes the crafting selector. The selector gets its recipes from getVisibleRecipes, which
 * reads selectedTab on every call, so a tab switch only has to change selectedTab and refresh the
 * selector. A tab click goes through onTabSelected, which also drops the current recipe, disables
 * crafting and hides the level input, so a recipe chosen on the other tab cannot stay selected.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.block.entity.RelicCraftingTableTileEntity;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientForgeRecipesData;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.CraftingSelectorElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.screen.block.base.ForgeRecipeContainerScreen;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.RelicCraftingTableContainer;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.util.function.ObservableSupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.Getter;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

public class RelicCraftingTableScreen extends ForgeRecipeContainerScreen<RelicCraftingTableTileEntity, RelicCraftingTableContainer> {
   /**
    * Stored in TabType ordinal order, because updateTabSelection pairs index i with
    * TabType.values()[i].
    */
   private final List<TabElement<?>> tabElements = new ArrayList<>();
   private TabType selectedTab = TabType.RELICS;

   public RelicCraftingTableScreen(RelicCraftingTableContainer container, Inventory playerInventory, Component title) {
      super(container, playerInventory, title, 173);
      this.addTabButtons();
      // One refresh after the tabs exist fills the selector with the RELICS recipes from the
      // start.
      this.craftingSelectorElement.refreshElements();
   }

   @Nonnull
   @Override
   protected CraftingSelectorElement<?> createCraftingSelector() {
      // The first supplier is getVisibleRecipes, so each refresh shows only the selected tab's
      // recipes. The second supplier is an empty ObservableSupplier.
      return makeCraftingSelector(this::getVisibleRecipes, ObservableSupplier.empty());
   }

   private void addTabButtons() {
      int TAB_HEIGHT = ScreenTextures.TAB_BACKGROUND_LEFT.height();
      // Tabs start one tab-texture width to the left of the gui origin. Each tab sits TAB_HEIGHT
      // below the one before it, so TRAILS (ordinal 1) is drawn at y = 6 + TAB_HEIGHT.
      int xOffset = -ScreenTextures.TAB_BACKGROUND_LEFT.width();
      int yOffset = 6;

      for (TabType tab : TabType.values()) {
         TabElement<?> element = new TabElement<>(
            Spatials.positionXY(xOffset, yOffset + tab.ordinal() * TAB_HEIGHT),
            tab.getIcon(),
            () -> this.onTabSelected(tab)
         );
         element.layout((screen, gui, parent, world) -> world.translateXY(gui));
         element.tooltip(() -> new TextComponent(tab.getDisplayName()));
         // The element returned by addElement is kept so updateTabSelection can switch its
         // highlight later.
         this.tabElements.add(this.addElement(element));
      }

      this.updateTabSelection();
   }

   private void onTabSelected(TabType tab) {
      // A click on the tab that is already active does nothing, so the current recipe choice is
      // kept.
      if (Objects.equals(this.selectedTab, tab)) {
         return;
      }

      this.selectedTab = tab;
      this.updateTabSelection();
      // The recipe is cleared and crafting disabled before the refresh, so a recipe from the old
      // tab cannot be crafted. The null checks guard fields that may not be set yet.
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
      TabType[] tabs = TabType.values();

      for (int i = 0; i < this.tabElements.size(); i++) {
         // Exactly one tab is highlighted: the one whose constant equals selectedTab.
         this.tabElements.get(i).setSelected(tabs[i] == this.selectedTab);
      }
   }

   private List<VaultForgeRecipe> getVisibleRecipes() {
      RelicCraftingTableTileEntity tile = this.m_6262_().getTile();

      // Without a tile there are no supported recipe types to ask for, so the selector gets an
      // empty list.
      if (tile == null) {
         return List.of();
      }

      // A null selectedTab falls back to RELICS, the same tab the field starts on.
      TabType tab = this.selectedTab != null ? this.selectedTab : TabType.RELICS;
      List<VaultForgeRecipe> recipes = ClientForgeRecipesData.getRecipes(tile.getSupportedRecipeTypes());

      // Keeps only the recipes whose type matches the active tab's recipeType.
      return recipes.stream().filter(recipe -> recipe.getType() == tab.getRecipeType()).toList();
   }

   private enum TabType {
      RELICS("Relics", ForgeRecipeType.COMPANION_RELICS, ScreenTextures.ICON_COMPANION_RELICS),
      TRAILS("Trails", ForgeRecipeType.COMPANION_TRAILS, ScreenTextures.ICON_COMPANION_PARTICLES);

      @Getter
      private final String displayName;
      @Getter
      private final ForgeRecipeType recipeType;
      @Getter
      private final TextureAtlasRegion icon;

      TabType(String displayName, ForgeRecipeType recipeType, TextureAtlasRegion icon) {
         this.displayName = displayName;
         this.recipeType = recipeType;
         this.icon = icon;
      }
   }
}

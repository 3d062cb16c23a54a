/*
 * Client screen for the augment station: it lays out a window with title and inventory labels, the
 * slots, a scrollable grid of craftable augment themes and a craft button. Picking a theme in the
 * grid goes through AugmentSelectorModel.onSelect to onThemeSelect, which stores the theme key and
 * enables the button only for discovered themes. Each m_181908_ call then re-checks the full
 * recipe against the player and station inventories. Clicking craft sends the stored key to the
 * server. Each grid entry cycles its icon through the theme's sub-themes and builds a tooltip
 * listing ingredients with check or cross marks.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.block.entity.AugmentStationTileEntity;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.FakeItemSlotElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.ScrollableItemStackSelectorElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.screen.block.discovery.ClientDiscoveredThemesData;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.config.AugmentStationConfig;
import selnenor.vault.container.AugmentStationContainer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.AugmentItem;
import selnenor.vault.network.message.augment.AugmentStationCraftMessage;
import selnenor.vault.util.InventoryUtil;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class AugmentStationScreen extends AbstractElementContainerScreen<AugmentStationContainer> {
   private final Inventory playerInventory;
   /**
    * Theme key of the last grid selection; it stays null until the player picks an entry, and both
    * the craft click and the periodic re-check do nothing while it is null.
    */
   private String selectedTheme = null;
   private ButtonElement<?> craftButton;
   private AugmentSelectorElement<?> augmentSelector;

   public AugmentStationScreen(AugmentStationContainer container, Inventory inventory, Component title) {
      super(container, inventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
      this.playerInventory = inventory;
      this.setGuiSize(Spatials.size(176, 173));
      // Without a tile entity the screen keeps only its size and adds no elements, so
      // augmentSelector and craftButton stay null; m_181908_ checks augmentSelector for this
      // reason.
      if (container.getTileEntity() == null) {
         return;
      }

      this.addElement(
         (NineSliceElement)new NineSliceElement(
               this.getGuiSpatial(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND
            )
            .layout(
               (screen, gui, parent, world) -> world.translateXY(gui)
                  .size(Spatials.copy(gui))
            )
      );
      this.addElement(
         (LabelElement)new LabelElement(
               Spatials.positionXY(8, 7),
               new TextComponent("Augment Station").m_130948_(Style.f_131099_.m_178520_(-12632257)),
               LabelTextStyle.defaultStyle()
            )
            .layout((screen, gui, parent, world) -> world.translateXY(gui))
      );
      MutableComponent inventoryName = this.playerInventory.m_5446_().m_6881_().m_130948_(Style.f_131099_.m_178520_(-12632257));
      this.addElement(
         (LabelElement)new LabelElement(Spatials.positionXY(8, 81), inventoryName, LabelTextStyle.defaultStyle())
            .layout((screen, gui, parent, world) -> world.translateXY(gui))
      );
      this.addElement(
         (SlotsElement)new SlotsElement(this).layout((screen, gui, parent, world) -> world.positionXY(gui))
      );
      // The grid sits right of the augment slots: with two slots 18 wide plus a 3 gap, x is
      // offset.x + 39, and y is offset.y - 1, e.g. an offset of (8, 20) puts it at (47, 19), 54
      // high with 3 columns.
      Point offset = container.getOffset();
      int augmentSlots = 2;
      this.augmentSelector = this.addElement(
         (AugmentSelectorElement)new AugmentSelectorElement(Spatials.positionXY(offset.x + augmentSlots * 18 + 3, offset.y - 1).height(54), 3, this::onThemeSelect)
            .layout((screen, gui, parent, world) -> world.translateXY(gui))
      );
      // The button is placed from the selector's right edge, so it must be created after the
      // selector; it starts disabled until a discovered theme is chosen.
      this.craftButton = this.addElement(
         (ButtonElement)new ButtonElement(Spatials.positionXY(this.augmentSelector.right() + 5, offset.y + 17), ScreenTextures.BUTTON_CRAFT_TEXTURES, this::onCraftClick)
            .layout((screen, gui, parent, world) -> world.translateXY(gui))
      );
      this.craftButton.setDisabled(true);
   }

   /**
    * canCraft comes from the entry's disabled state, which only reflects discovery; the full
    * ingredient check happens later in m_181908_.
    */
   private void onThemeSelect(String theme, boolean canCraft) {
      this.selectedTheme = theme;
      this.craftButton.setDisabled(!canCraft);
   }

   private void onCraftClick() {
      if (this.selectedTheme != null) {
         ModNetwork.sendToServer(new AugmentStationCraftMessage(this.selectedTheme));
      }
   }

   /**
    * After the superclass work, recomputes the button state for the selected theme so it tracks
    * items entering or leaving the inventories while the screen is open.
    */
   protected void m_181908_() {
      super.m_181908_();
      if (this.augmentSelector != null && this.selectedTheme != null) {
         boolean canCraft = this.canCraftSelected();
         this.craftButton.setDisabled(!canCraft);
      }
   }

   /**
    * Checks in order: a selection exists, the theme is discovered, the config has an entry for it,
    * its tier has a recipe, and a local player exists. A player for whom m_7500_ is true can
    * always craft. Otherwise every ingredient must convert to a stack, and getMissingInputs over
    * the player inventory and the station inventory must return nothing; any failed step returns
    * false.
    */
   private boolean canCraftSelected() {
      if (this.selectedTheme == null) {
         return false;
      } else if (!ClientDiscoveredThemesData.hasDiscovered(this.selectedTheme)) {
         return false;
      } else {
         Optional<AugmentStationConfig.ThemeEntry> entryOpt = ModConfigs.AUGMENT_STATION.getThemeEntry(this.selectedTheme);
         if (entryOpt.isEmpty()) {
            return false;
         } else {
            Optional<AugmentStationConfig.TierRecipe> recipeOpt = ModConfigs.AUGMENT_STATION.getRecipeForTier(entryOpt.get().tier);
            if (recipeOpt.isEmpty()) {
               return false;
            } else {
               Minecraft mc = Minecraft.m_91087_();
               if (mc.f_91074_ == null) {
                  return false;
               } else if (mc.f_91074_.m_7500_()) {
                  return true;
               } else {
                  List<ItemStack> inputs = new ArrayList<>();

                  // One ingredient that cannot become a stack makes the whole recipe uncraftable,
                  // rather than being skipped as the tooltip does.
                  for (AugmentStationConfig.RecipeIngredient ingredient : recipeOpt.get().ingredients) {
                     Optional<ItemStack> stackOpt = ingredient.toItemStack();
                     if (stackOpt.isEmpty()) {
                        return false;
                     }

                     inputs.add(stackOpt.get());
                  }

                  AugmentStationTileEntity tile = this.m_6262_().getTileEntity();
                  if (tile == null) {
                     return false;
                  } else {
                     return InventoryUtil.getMissingInputs(inputs, mc.f_91074_.m_150109_(), tile.getInventory()).isEmpty();
                  }
               }
            }
         }
      }
   }

   /**
    * Key code 256, or a key matching f_92092_, closes the screen via m_7379_ and reports the event
    * handled; every other key goes to the superclass.
    */
   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
      if (keyCode != 256 && !Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key)) {
         return super.m_7933_(keyCode, scanCode, modifiers);
      } else {
         this.m_7379_();
         return true;
      }
   }

   /**
    * Scrollable grid of augment themes whose entries and selection handling come from
    * AugmentSelectorModel, which forwards selections to the given callback.
    */
   public static class AugmentSelectorElement<E extends AugmentStationScreen.AugmentSelectorElement<E>>
      extends ScrollableItemStackSelectorElement<E, AugmentStationScreen.AugmentSelectorElement.AugmentEntry> {
      public AugmentSelectorElement(ISpatial spatial, int slotColumns, AugmentStationScreen.AugmentSelectorElement.AugmentSelectCallback onSelect) {
         super(spatial, slotColumns, new AugmentStationScreen.AugmentSelectorElement.AugmentSelectorModel(onSelect));
      }

      /**
       * Grid entry pairing a configured theme with whether the player has discovered it;
       * undiscovered entries are disabled.
       */
      public static class AugmentEntry extends ScrollableItemStackSelectorElement.ItemSelectorEntry {
         private final AugmentStationConfig.ThemeEntry themeEntry;
         private final boolean discovered;

         public AugmentEntry(AugmentStationConfig.ThemeEntry themeEntry, boolean discovered) {
            // The disabled supplier captures the discovered flag at construction, so an entry's
            // state only changes when the model rebuilds its entries.
            super(createCyclingStack(themeEntry), () -> !discovered);
            this.themeEntry = themeEntry;
            this.discovered = discovered;
         }

         /**
          * Initial stack for the entry: the first sub-theme listed for this augment in
          * THEME_AUGMENT_LORE, or a plain augment item when the lore config, its map or the list
          * is missing or empty.
          */
         private static ItemStack createCyclingStack(AugmentStationConfig.ThemeEntry themeEntry) {
            if (ModConfigs.THEME_AUGMENT_LORE != null && ModConfigs.THEME_AUGMENT_LORE.augments != null) {
               List<ResourceLocation> subThemes = ModConfigs.THEME_AUGMENT_LORE.augments.get(themeEntry.augment);
               if (subThemes != null && !subThemes.isEmpty()) {
                  return AugmentItem.create(subThemes.get(0));
               } else {
                  return new ItemStack(ModItems.AUGMENT);
               }
            } else {
               return new ItemStack(ModItems.AUGMENT);
            }
         }

         @Override
         public ItemStack getDisplayStack() {
            if (ModConfigs.THEME_AUGMENT_LORE != null && ModConfigs.THEME_AUGMENT_LORE.augments != null) {
               List<ResourceLocation> subThemes = ModConfigs.THEME_AUGMENT_LORE.augments.get(this.themeEntry.augment);
               if (subThemes != null && !subThemes.isEmpty()) {
                  // show the next sub-theme every 40 ticks
                  long ticks = ClientScheduler.INSTANCE.getTick();
                  // For example with 3 sub-themes at tick 130, 130 / 40 = 3 and 3 % 3 = 0 gives
                  // the first; at tick 90 the index is 2, the third.
                  int index = (int)(ticks / 40L % subThemes.size());
                  return AugmentItem.create(subThemes.get(index));
               } else {
                  return new ItemStack(ModItems.AUGMENT);
               }
            } else {
               return new ItemStack(ModItems.AUGMENT);
            }
         }

         /**
          * Replaces the slot tooltip with one built on each render: a hint for undiscovered
          * themes, or the name, tier and ingredient list with per-item status.
          */
         public void adjustSlot(FakeItemSlotElement<?> slot) {
            slot.tooltip(
               (tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> {
                  poseStack.m_85836_();
                  // The 500 z offset draws the tooltip above other elements; m_85836_ here and
                  // m_85849_ after rendering bracket it so the offset does not carry into later
                  // drawing.
                  poseStack.m_85837_(0.0, 0.0, 500.0);
                  List<Component> text = new ArrayList<>();
                  String displayName = this.themeEntry.augment;
                  // Falls back to the raw augment key when the lore config has no series entry for
                  // it.
                  if (ModConfigs.THEME_AUGMENT_LORE != null && ModConfigs.THEME_AUGMENT_LORE.series.containsKey(this.themeEntry.augment)) {
                     displayName = ModConfigs.THEME_AUGMENT_LORE.series.get(this.themeEntry.augment).displayName;
                  }

                  if (!this.discovered) {
                     text.add(
                        new TextComponent(("Conquer a " + displayName + " vault to craft")).m_130940_(ChatFormatting.GRAY)
                     );
                  } else {
                     text.add(new TextComponent(displayName).m_130940_(ChatFormatting.GOLD));
                     text.add(
                        new TextComponent(("Tier " + this.themeEntry.tier)).m_130940_(ChatFormatting.GRAY)
                     );
                     Optional<AugmentStationConfig.TierRecipe> recipeOpt = ModConfigs.AUGMENT_STATION.getRecipeForTier(this.themeEntry.tier);
                     if (recipeOpt.isPresent()) {
                        text.add(TextComponent.f_131282_);
                        text.add(new TextComponent("Ingredients:").m_130940_(ChatFormatting.GRAY));
                        List<ItemStack> allInputs = new ArrayList<>();

                        for (AugmentStationConfig.RecipeIngredient ing : recipeOpt.get().ingredients) {
                           // Ingredients that cannot become a stack are left out of the list
                           // instead of hiding the tooltip.
                           ing.toItemStack().ifPresent(allInputs::add);
                        }

                        Minecraft mc = Minecraft.m_91087_();
                        // Stays empty when there is no player or m_7500_ is true, so every
                        // ingredient then shows a check mark.
                        List<ItemStack> missing = List.of();
                        if (mc.f_91074_ != null && !mc.f_91074_.m_7500_()) {
                           AbstractContainerMenu menu = mc.f_91074_.f_36096_;
                           // The entry holds no reference to the screen, so the station inventory
                           // is found through the player's open menu instead.
                           if (menu instanceof AugmentStationContainer asc) {
                              if (asc.getTileEntity() != null) {
                                 missing = InventoryUtil.getMissingInputs(allInputs, mc.f_91074_.m_150109_(), asc.getTileEntity().getInventory());
                              }
                           }
                        }

                        for (ItemStack input : allInputs) {
                           String name = input.m_41613_() + "x " + input.m_41786_().getString();
                           // An input is marked missing only if it appears in the list that
                           // getMissingInputs returned.
                           boolean hasEnough = !missing.contains(input);
                           text.add(
                              new TextComponent("")
                                 .m_7220_(
                                    new TextComponent(hasEnough ? "✔ " : "❌ ")
                                       .m_130940_(hasEnough ? ChatFormatting.GREEN : ChatFormatting.RED)
                                 )
                                 .m_7220_(new TextComponent(name).m_130940_(ChatFormatting.GRAY))
                           );
                        }
                     }
                  }

                  tooltipRenderer.renderComponentTooltip(poseStack, text, mouseX, mouseY, TooltipDirection.RIGHT);
                  poseStack.m_85849_();
                  // Returning true reports that the tooltip was drawn by this handler.
                  return true;
               }
            );
         }
      }

      /**
       * Supplies the grid entries and forwards selections to the screen callback.
       */
      public static class AugmentSelectorModel extends ScrollableItemStackSelectorElement.SelectorModel<AugmentStationScreen.AugmentSelectorElement.AugmentEntry> {
         private final AugmentStationScreen.AugmentSelectorElement.AugmentSelectCallback onSelect;

         public AugmentSelectorModel(AugmentStationScreen.AugmentSelectorElement.AugmentSelectCallback onSelect) {
            this.onSelect = onSelect;
         }

         @Override
         public List<AugmentStationScreen.AugmentSelectorElement.AugmentEntry> getEntries() {
            List<AugmentStationConfig.ThemeEntry> themes = ModConfigs.AUGMENT_STATION.getCraftableThemes();
            List<AugmentStationScreen.AugmentSelectorElement.AugmentEntry> entries = new ArrayList<>();

            for (AugmentStationConfig.ThemeEntry theme : themes) {
               boolean discovered = ClientDiscoveredThemesData.hasDiscovered(theme.augment);
               entries.add(new AugmentStationScreen.AugmentSelectorElement.AugmentEntry(theme, discovered));
            }

            return entries;
         }

         public void onSelect(
            FakeItemSlotElement<?> slot, AugmentStationScreen.AugmentSelectorElement.AugmentEntry entry, boolean isDisabled
         ) {
            super.onSelect(slot, entry, isDisabled);
            // The callback gets the augment key and whether the entry is enabled, which for these
            // entries means discovered.
            this.onSelect.onSelect(entry.themeEntry.augment, !entry.isDisabled().get());
         }
      }

      @FunctionalInterface
      public interface AugmentSelectCallback {
         void onSelect(String themeKey, boolean canCraft);
      }
   }
}

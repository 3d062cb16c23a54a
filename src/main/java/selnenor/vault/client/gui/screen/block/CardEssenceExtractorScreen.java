/*
 * Builds the card essence extractor's container screen: the constructor registers a fixed 176 by
 * 166 layout of a window background, two title labels, a progress arrow, a cost line and slot
 * elements, each placed through the screen's translation. The arrow and the cost line read the
 * tile entity through suppliers, so they follow its state without any explicit refresh.
 * getJuiceCostInfo turns the upgrade stack's card and its tier config into a JuiceCostInfo, which
 * JuiceCostElement draws as a right-anchored label on a coloured quad, or skips when the info is
 * hidden.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.CardEssenceExtractorTileEntity;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.OutputSlotElement;
import selnenor.vault.client.gui.framework.element.ProgressElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextBorder;
import selnenor.vault.config.CardEssenceExtractorConfig;
import selnenor.vault.container.inventory.CardEssenceExtractorContainer;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.core.card.Card;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CardItem;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class CardEssenceExtractorScreen extends AbstractElementContainerScreen<CardEssenceExtractorContainer> {
   private TextureAtlasElement<?> progressBackground;

   public CardEssenceExtractorScreen(
      CardEssenceExtractorContainer container, Inventory inventory, Component title
   ) {
      super(container, inventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
      // The background element below takes its size from the GUI spatial, so the GUI size has to
      // be set before that element is built.
      this.setGuiSize(Spatials.size(176, 166));
      this.addElement(
            (NineSliceElement<?>)new NineSliceElement(
                  Spatials.positionXY(0, 0).size(Spatials.copySize((ISize)this.getGuiSpatial())),
                  ScreenTextures.DEFAULT_WINDOW_BACKGROUND
               )
               .layout(this.translateWorldSpatial())
         );
      // Both labels are laid out by translating the world spatial by the GUI position, so their
      // 7,7 and 7,73 offsets are measured from the window's top-left corner.
      this.addElement(
            (LabelElement)new LabelElement(
                  Spatials.positionXY(7, 7),
                  this.m_6262_()
                     .getTileEntity()
                     .m_58900_()
                     .m_60734_()
                     .m_49954_()
                     .m_6881_()
                     .m_130948_(Style.f_131099_.m_178520_(-12632257)),
                  LabelTextStyle.defaultStyle()
               )
               .layout((screen, gui, parent, world) -> world.translateXY(gui))
         );
      this.addElement(
            (LabelElement)new LabelElement(
                  Spatials.positionXY(7, 73),
                  inventory.m_5446_().m_6881_().m_130948_(Style.f_131099_.m_178520_(-12632257)),
                  LabelTextStyle.defaultStyle()
               )
               .layout((screen, gui, parent, world) -> world.translateXY(gui))
         );
      // The supplier checks in a fixed order: 0 when the card input's m_7983_ is true, -1 when the
      // output's m_7983_ is true, otherwise 1 or 0 from canUpgrade; a present card with an output
      // matching the second check gives -1 even when canUpgrade is false.
      this.addElement(
            (ProgressElement<?>)new ProgressElement(Spatials.positionXY(82, 36), ScreenTextures.PROGRESS_ARROW, () -> {
                  if (container.getTileEntity().getCardInput().m_7983_()) {
                     return 0.0F;
                  } else if (container.getTileEntity().getOutput().m_7983_()) {
                     return -1.0F;
                  } else {
                     return container.getTileEntity().canUpgrade() ? 1.0F : 0.0F;
                  }
               })
               .layout(this.translateWorldSpatial())
         );
      // This fails fast when the default font supplier returns null, although the label height
      // below uses the constant 9.
      Objects.requireNonNull(TextBorder.DEFAULT_FONT.get());
      // font line height plus padding
      int labelHeight = 9 + 6;
      // Z of 1 puts the cost line one layer above the elements at z 0; the method reference makes
      // the cost info be rebuilt from the tile entity each time the element renders.
      this.addElement(
         new CardEssenceExtractorScreen.JuiceCostElement(
               Spatials.positionXYZ(0, 65, 1).size(Spatials.size(160, labelHeight)),
               this::getJuiceCostInfo,
               LabelTextStyle.shadowFromTextColor().left()
            )
            .layout(this.translateWorldSpatial())
      );
      List<Slot> allSlots = this.m_6262_().f_38839_;
      // Slots are split by type: every non-output slot goes into one shared SlotsElement with the
      // item slot background, and each RecipeOutputSlot gets its own OutputSlotElement below.
      List<Slot> normalSlots = allSlots.stream().filter(s -> !(s instanceof RecipeOutputSlot)).toList();
      this.addElement(
            (SlotsElement<?>)new SlotsElement(Spatials.zero(), normalSlots, ScreenTextures.INSET_ITEM_SLOT_BACKGROUND)
               .layout(this.translateWorldSpatial())
         );
      allSlots.forEach(slotx -> {
         if (slotx instanceof RecipeOutputSlot) {
            this.addElement(
                  (OutputSlotElement<?>)new OutputSlotElement(Spatials.zero(), slotx, ScreenTextures.INSET_CRAFTING_RESULT_SLOT_BACKGROUND)
                     .layout(this.translateWorldSpatial())
               );
         }
      });
   }

   /**
    * Returns hidden info when the tile is null, m_58901_ is true, the upgrade stack's m_41619_ is
    * true, its item is not a CardItem, or the card's tier has no config.
    */
   private CardEssenceExtractorScreen.JuiceCostInfo getJuiceCostInfo() {
      CardEssenceExtractorTileEntity tile = this.m_6262_().getTileEntity();
      if (tile == null || tile.m_58901_()) {
         return CardEssenceExtractorScreen.JuiceCostInfo.hidden();
      } else {
         ItemStack upgradeable = tile.getCardUpgradeStack();
         if (!upgradeable.m_41619_() && upgradeable.m_41720_() instanceof CardItem) {
            Card card = CardItem.getCard(upgradeable);
            int tier = card.getTier();
            // A missing tier config becomes null here, so the check below turns it into hidden
            // info.
            CardEssenceExtractorConfig.TierConfig cfg = ModConfigs.CARD_ESSENCE_EXTRACTOR.getConfig(tier).orElse(null);
            if (cfg == null) {
               return CardEssenceExtractorScreen.JuiceCostInfo.hidden();
            } else if (!card.canUpgrade()) {
               // The max tier message is visible but reports not enough essence.
               return new CardEssenceExtractorScreen.JuiceCostInfo(new TextComponent("Max tier reached").m_130948_(Style.f_131099_.m_178520_(16539487)), true, false);
            } else {
               int required = cfg.getEssencePerUpgrade();
               // Worked example: essencePerUpgrade 50 and tile essence 40 make hasEssence false,
               // so "Juice Cost: 50" uses the second colour and the info reports not enough
               // essence.
               boolean hasEssence = tile.getEssence() >= required;
               Component text = new TextComponent("Juice Cost: ")
                  .m_130948_(Style.f_131099_.m_178520_(hasEssence ? 8387615 : 16539487))
                  .m_7220_(new TextComponent(String.valueOf(required)));
               return new CardEssenceExtractorScreen.JuiceCostInfo(text, true, hasEssence);
            }
         } else {
            return CardEssenceExtractorScreen.JuiceCostInfo.hidden();
         }
      }
   }

   @Override
   public boolean m_7933_(int pKeyCode, int pScanCode, int pModifiers) {
      InputConstants.Key key = InputConstants.m_84827_(pKeyCode, pScanCode);
      // Key code 256 or a key matching this mapping closes the screen and consumes the event; any
      // other key goes to the superclass handler.
      if (pKeyCode == 256 || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key)) {
         this.m_7379_();
         return true;
      } else {
         return super.m_7933_(pKeyCode, pScanCode, pModifiers);
      }
   }

   /**
    * The visible flag alone decides whether JuiceCostElement draws anything; hidden() gives empty
    * text, visible false and hasEnoughEssence true.
    */
   private static record JuiceCostInfo(Component text, boolean visible, boolean hasEnoughEssence) {
      private static CardEssenceExtractorScreen.JuiceCostInfo hidden() {
         return new CardEssenceExtractorScreen.JuiceCostInfo(new TextComponent(""), false, true);
      }
   }

   private static class JuiceCostElement extends AbstractSpatialElement<CardEssenceExtractorScreen.JuiceCostElement> implements IRenderedElement {
      private static final int BACKGROUND_COLOR = 1325400064;
      private static final int BACKGROUND_COLOR_WARNING = 1342111744;
      private final Supplier<CardEssenceExtractorScreen.JuiceCostInfo> infoSupplier;
      private final LabelTextStyle textStyle;

      /**
       * The style builder is built once here, so every frame reuses the same scale, wrap,
       * alignment and border.
       */
      private JuiceCostElement(ISpatial spatial, Supplier<CardEssenceExtractorScreen.JuiceCostInfo> infoSupplier, LabelTextStyle.Builder textStyle) {
         super(spatial);
         this.infoSupplier = infoSupplier;
         this.textStyle = textStyle.build();
      }

      /**
       * Requests to change visibility are ignored and isVisible always returns true; whether
       * anything shows is decided each frame by the info's visible flag in render.
       */
      @Override
      public void setVisible(boolean visible) {
      }

      @Override
      public boolean isVisible() {
         return true;
      }

      @Override
      public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
         CardEssenceExtractorScreen.JuiceCostInfo info = this.infoSupplier.get();
         if (info != null && info.visible()) {
            // Pushing here and popping at the end keeps the translate and scale below from
            // spreading to elements drawn later.
            poseStack.m_85836_();
            float scale = this.textStyle.textScale();
            // The text is measured with the client font before scaling, and the quad and text
            // positions below are anchored on this width.
            int textWidth = Minecraft.m_91087_().f_91062_.m_92852_(info.text());
            int backgroundColor = 1325400064;
            RenderSystem.m_69478_();
            // The quad's right edge is fixed at x + 171 and it grows left with the text; for x 0
            // and textWidth 60 it spans 103 to 171, starting 2 pixels above the element and as
            // tall as it.
            renderer.renderColoredQuad(
               poseStack, backgroundColor, this.x() + 176 - textWidth - 13, this.y() - 2, this.z(), textWidth + 8, this.height()
            );
            // The text origin sits 3 pixels inside the quad's left edge (106 in the same example)
            // and one z step above the quad.
            poseStack.m_85837_((double)(this.x() + 176 - textWidth - 10), (double)(this.y() + 2), (double)(this.z() + 1));
            // Scaling after translating makes the text scale about its own origin, not about the
            // screen origin.
            poseStack.m_85841_(scale, scale, 1.0F);
            // Position 0,0,0 is used because the pose already holds the offset; the wrap width
            // divides the element width minus 4 by the scale, so width 160 at scale 1 wraps at
            // 156.
            this.textStyle
               .textBorder()
               .render(
                  renderer,
                  poseStack,
                  info.text(),
                  this.textStyle.textWrap(),
                  this.textStyle.textAlign(),
                  0,
                  0,
                  0,
                  (int)((this.width() - 4) / scale)
               );
            poseStack.m_85849_();
         }
      }
   }
}

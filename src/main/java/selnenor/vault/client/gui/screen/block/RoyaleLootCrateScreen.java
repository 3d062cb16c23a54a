/*
 * Builds a fixed 176 by 133 window for the royale loot crate. The window holds a nine-slice
 * background one layer back, two labels (a fixed crate title and the player inventory's name) and
 * the container's slots. Every element uses translateWorldSpatial layout, so the coordinates given
 * are relative to the window. m_6262_ returns the menu field f_97732_ to meet MenuAccess.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.container.inventory.RoyaleLootCrateContainer;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

public class RoyaleLootCrateScreen extends AbstractElementContainerScreen<RoyaleLootCrateContainer> implements MenuAccess<RoyaleLootCrateContainer> {
   public RoyaleLootCrateScreen(RoyaleLootCrateContainer menu, Inventory inv, Component title) {
      super(menu, inv, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
      // The size is set first because the background element below reads these two fields for its
      // size.
      this.f_97726_ = 176;
      this.f_97727_ = 133;
      this.addElement(
         new NineSliceElement(Spatials.positionXYZ(0, 0, -1).size(this.f_97726_, this.f_97727_), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
            .layout(this.translateWorldSpatial())
      );
      MutableComponent crateTitle = new TextComponent("Royale Loot Crate");
      // Both labels get the same colour through m_178520_ with the value -12566464.
      crateTitle.m_130948_(Style.f_131099_.m_178520_(-12566464));
      this.addElement(
         new LabelElement(Spatials.positionXYZ(8, 6, 2), (Component)crateTitle, LabelTextStyle.defaultStyle()).layout(this.translateWorldSpatial())
      );
      // The style is applied to the component that m_6881_ returns. This label sits at the same x
      // as the crate title, 33 pixels lower.
      MutableComponent inventoryName = inv.m_5446_().m_6881_();
      inventoryName.m_130948_(Style.f_131099_.m_178520_(-12566464));
      this.addElement(
         new LabelElement(Spatials.positionXYZ(8, 39, 2), (Component)inventoryName, LabelTextStyle.defaultStyle()).layout(this.translateWorldSpatial())
      );
      // The slots element is given the screen itself rather than a position.
      this.addElement(new SlotsElement(this).layout(this.translateWorldSpatial()));
   }

   @Override
   public RoyaleLootCrateContainer m_6262_() {
      return this.f_97732_;
   }
}

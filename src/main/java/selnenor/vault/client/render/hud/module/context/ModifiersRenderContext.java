/*
 * Adds modifier-overlay state to the shared render context and answers grid layout questions about
 * it. Modifier counts and remaining ticks live in two maps. The grid helpers index the first map
 * row by row using maxElementsPerRow. The pixel-size methods instead read cell size, spacing and
 * column count from the global modifier overlay config.
 */
package selnenor.vault.client.render.hud.module.context;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.hud.module.InventoryHudModule;
import selnenor.vault.config.VaultModifierOverlayConfig;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModConfigs;

import java.util.Map;

public class ModifiersRenderContext extends ModuleRenderContext {
   private final Map<VaultModifier<?>, Integer> modifiers;
   private final Map<VaultModifier<?>, Integer> ticksLeftByModifier;
   private final int maxElementsPerRow;
   private final int elementXSpacing;
   private final int elementYSpacing;

   public ModifiersRenderContext(
      InventoryHudModule<?> module,
      float renderScale,
      int screenWidth,
      int screenHeight,
      double mouseX,
      double mouseY,
      boolean editing,
      boolean selected,
      PoseStack poseStack,
      float partialTicks,
      Map<VaultModifier<?>, Integer> modifierElements,
      Map<VaultModifier<?>, Integer> ticksLeftByModifier,
      int maxElementsPerRow,
      int elementXSpacing,
      int elementYSpacing
   ) {
      super(module, renderScale, screenWidth, screenHeight, mouseX, mouseY, editing, selected, poseStack, partialTicks);
      this.modifiers = modifierElements;
      this.ticksLeftByModifier = ticksLeftByModifier;
      this.maxElementsPerRow = maxElementsPerRow;
      this.elementXSpacing = elementXSpacing;
      this.elementYSpacing = elementYSpacing;
   }

   public Map<VaultModifier<?>, Integer> getModifiers() {
      return this.modifiers;
   }

   public Map<VaultModifier<?>, Integer> getTicksLeftByModifier() {
      return this.ticksLeftByModifier;
   }

   public int getMaxElementsPerRow() {
      return this.maxElementsPerRow;
   }

   public int getElementXSpacing() {
      return this.elementXSpacing;
   }

   public int getElementYSpacing() {
      return this.elementYSpacing;
   }

   public int calculateTotalWidth() {
      VaultModifierOverlayConfig config = ModConfigs.VAULT_MODIFIER_OVERLAY;
      // Each column adds one cell plus one gap, and the trailing gap is then removed. For example,
      // size 16, spacingX 2, 5 columns and scale 1 give 90 - 2 = 88. Width depends only on the
      // configured columns, not on how many modifiers exist.
      return (int)((config.size + config.spacingX) * config.columns * this.getRenderScale()) - (int)(config.spacingX * this.getRenderScale());
   }

   public int calculateTotalHeight() {
      VaultModifierOverlayConfig config = ModConfigs.VAULT_MODIFIER_OVERLAY;
      // Integer ceiling division: 7 modifiers in 5 columns gives (7 + 4) / 5 = 2 rows.
      int rows = (this.getModifiers().size() + config.columns - 1) / config.columns;
      return (int)((config.size + config.spacingY) * rows * this.getRenderScale()) - (int)(config.spacingY * this.getRenderScale());
   }

   public Map.Entry<VaultModifier<?>, Integer> getElementAt(int x, int y) {
      // Row-major index whose order follows the map's entry iteration order. For example, 4 per
      // row with x=1 and y=2 gives index 9. Indices outside the map's size return null.
      int elementIndex = y * this.maxElementsPerRow + x;
      return elementIndex >= 0 && elementIndex < this.modifiers.size() ? this.modifiers.entrySet().toArray(new Map.Entry[0])[elementIndex] : null;
   }

   public boolean hasElementAt(int x, int y) {
      return this.getElementAt(x, y) != null;
   }

   public int getRowCount() {
      // Partial rows count as full: 9 modifiers at 4 per row gives ceil(2.25) = 3 rows.
      return (int)Math.ceil((double)this.modifiers.size() / this.maxElementsPerRow);
   }

   public int getElementsInRow(int row) {
      int startIndex = row * this.maxElementsPerRow;
      int remainingElements = this.modifiers.size() - startIndex;
      // For 9 modifiers at 4 per row, row 2 starts at 8 and holds 1. Rows past the end clamp to 0
      // instead of going negative.
      return Math.min(this.maxElementsPerRow, Math.max(0, remainingElements));
   }
}

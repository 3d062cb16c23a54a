/*
 * A labeled button that opens a list of string options on its left or right and reports the option
 * picked. The main button and each option button call toggle, which flips expanded and shows or
 * hides the list container. Choosing an option also stores the selection, which the main button's
 * label reads on each draw, and calls onSelect. Click handling tries the main button first, then
 * the children only while open, and closes the list on a click outside both the button and the
 * list.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.render.DropdownDirection;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SideDropdownElement<E extends SideDropdownElement<E>> extends ContainerElement<E> {
   private final NineSliceButtonElement<?> mainButton;
   private final VerticalScrollClipContainer<?> listContainer;
   private final DropdownDirection direction;
   private boolean expanded = false;
   private String selectedValue;
   private final List<String> options;
   private final Consumer<String> onSelect;
   @Nullable
   private final List<Component> tooltip;

   public SideDropdownElement(
      ISpatial spatial, String label, List<String> options, Consumer<String> onSelect, DropdownDirection direction, @Nullable List<Component> tooltip
   ) {
      super(spatial);
      this.options = options;
      this.onSelect = onSelect;
      this.direction = direction;
      this.tooltip = tooltip;
      // With no options, the selection is empty; onSelect is not called for the initial value.
      this.selectedValue = options.isEmpty() ? "" : options.get(0);
      int width = spatial.width();
      int height = spatial.height();
      int listWidth = width;
      // Each option is 20 high, and the list height is capped at 100; for example, 8 options give
      // 100 rather than 160.
      int listHeight = Math.min(options.size() * 20, 100);
      this.mainButton = new NineSliceButtonElement<>(Spatials.positionXYZ(0, 0, 5).size(width, height), ScreenTextures.BUTTON_EMPTY_TEXTURES, this::toggle);
      // The label is a supplier, so it shows the current selection on each draw.
      this.mainButton.label(() -> new TextComponent(label + ": " + this.selectedValue), LabelTextStyle.shadowFromTextColor().center());
      this.addElement(this.mainButton);
      // The list sits flush against the button's right edge, or ends at its left edge.
      int offsetX = direction == DropdownDirection.RIGHT ? width : -listWidth;
      this.listContainer = new VerticalScrollClipContainer<>(Spatials.positionXYZ(offsetX, 0, 10).size(listWidth, listHeight));
      this.listContainer.setVisible(false);
      int yPos = 0;

      // Rows stack in 20-pixel steps inside the list container.
      for (String opt : options) {
         NineSliceButtonElement<?> optionButton = new NineSliceButtonElement<>(
            Spatials.positionXYZ(0, yPos, 11).size(listWidth, 20), ScreenTextures.BUTTON_EMPTY_TEXTURES, () -> {
               // The selection is stored before onSelect runs, and then the list closes.
               this.selectedValue = opt;
               this.onSelect.accept(opt);
               this.toggle();
            }
         );
         optionButton.label(() -> new TextComponent(opt), LabelTextStyle.shadowFromTextColor().center());
         this.listContainer.addElement(optionButton);
         yPos += 20;
      }

      this.addElement(this.listContainer);
   }

   private void toggle() {
      this.expanded = !this.expanded;
      this.listContainer.setVisible(this.expanded);
   }

   @Override
   public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
      // The main button is tried first, so clicks on it toggle the list even while it is open.
      if (this.mainButton.onMouseClicked(mouseX, mouseY, buttonIndex)) {
         return true;
      } else if (this.expanded && super.onMouseClicked(mouseX, mouseY, buttonIndex)) {
         return true;
      } else {
         if (this.expanded) {
            int gx = this.getWorldSpatial().x();
            int gy = this.getWorldSpatial().y();
            int w = this.getWorldSpatial().width();
            int h = this.getWorldSpatial().height();
            // Recomputes the list rectangle from this element's world position, using the same
            // side offset as the constructor.
            int lx = gx + (this.direction == DropdownDirection.RIGHT ? w : -this.listContainer.getWorldSpatial().width());
            int ly = gy;
            int lw = this.listContainer.getWorldSpatial().width();
            int lh = this.listContainer.getWorldSpatial().height();
            boolean insideMain = mouseX >= gx && mouseX < gx + w && mouseY >= gy && mouseY < gy + h;
            boolean insideList = mouseX >= lx && mouseX < lx + lw && mouseY >= ly && mouseY < ly + lh;
            // While open, a click outside both areas closes the list and consumes the click; while
            // closed, unhandled clicks pass through.
            if (!insideMain && !insideList) {
               this.toggle();
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public void render(IElementRenderer renderer, @NotNull PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
      super.render(renderer, matrixStack, mouseX, mouseY, partialTicks);
   }

   @Override
   public boolean renderTooltip(ITooltipRenderer renderer, @NotNull PoseStack matrixStack, int mouseX, int mouseY) {
      // The tooltip shows only over a visible main button, and only when there are lines to show.
      if (this.tooltip != null && !this.tooltip.isEmpty() && this.mainButton.isVisible() && this.mainButton.containsMouse(mouseX, mouseY)) {
         renderer.renderComponentTooltip(matrixStack, this.tooltip, mouseX, mouseY, TooltipDirection.RIGHT);
         return true;
      } else {
         return false;
      }
   }
}

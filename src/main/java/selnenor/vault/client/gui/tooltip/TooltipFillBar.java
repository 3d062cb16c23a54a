/*
 * Defines a tooltip row showing a label followed by a horizontal fill bar. Because the class is
 * both a TextComponent with empty text and a TooltipComponent, TooltipBorder.swapComponentLines
 * moves such entries from the text side to the component side. The nested ClientComponent measures
 * the row, draws the label text, then draws the bar as flat rectangles placed just right of the
 * label.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.util.color.ColorUtil;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class TooltipFillBar extends TextComponent implements TooltipComponent {
   private static final int ROW_HEIGHT = 10;
   private static final int LABEL_GAP = 4;
   private static final int BAR_WIDTH = 60;
   private static final int BAR_HEIGHT = 5;
   private static final int BAR_TOP = 2;
   private static final int FRAME_ARGB = -15066598;
   private static final int TRACK_ARGB = -12961222;
   private static final int TEXT_RGB = 11184810;
   private static final float HIGHLIGHT_TOWARD_WHITE = 0.45F;
   private final Component label;
   private final float share;
   private final int fillRgb;

   public TooltipFillBar(Component label, float share, int fillRgb) {
      // Empty text is passed on; the visible label lives in its own field.
      super("");
      this.label = label;
      this.share = Mth.m_14036_(share, 0.0F, 1.0F);
      this.fillRgb = fillRgb;
   }

   public static class ClientComponent implements ClientTooltipComponent {
      private final TooltipFillBar bar;

      public ClientComponent(TooltipFillBar bar) {
         this.bar = bar;
      }

      public int m_142103_() {
         return 10;
      }

      public int m_142069_(Font font) {
         // Example: a 30 px label gives 30 + 4 + 60 = 94, the label, the gap and the bar width.
         return font.m_92852_(this.bar.label) + 4 + 60;
      }

      public void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
         // The literal 11184810 is the same value as TEXT_RGB.
         font.m_92841_(this.bar.label, x, y, 11184810, true, matrix, bufferSource, false, 0, 15728880);
      }

      public void m_183452_(Font font, int x, int y, PoseStack poseStack, ItemRenderer itemRenderer, int blitOffset) {
         int left = x + font.m_92852_(this.bar.label) + 4;
         // The bar sits 2 px below the row top.
         int top = y + 2;
         // 58 is the 60 px bar less a 1 px frame on each side.
         int innerWidth = 58;
         // Example: share 0.5 fills 29 px, share 0.01 rounds 0.58 up to 1 px, and share 0 fills
         // nothing, so the fill branch is skipped.
         int filledWidth = Math.round(innerWidth * this.bar.share);
         poseStack.m_85836_();
         poseStack.m_85837_(0.0, 0.0, blitOffset);
         // Drawn outer to inner: the frame, the track inset by 1 px, then the fill over the track.
         GuiComponent.m_93172_(poseStack, left, top, left + 60, top + 5, -15066598);
         GuiComponent.m_93172_(poseStack, left + 1, top + 1, left + 60 - 1, top + 5 - 1, -12961222);
         if (filledWidth > 0) {
            GuiComponent.m_93172_(poseStack, left + 1, top + 1, left + 1 + filledWidth, top + 5 - 1, ColorUtil.withAlpha(this.bar.fillRgb, 1.0F));
            // The highlight covers only the fill's top inner row, using the fill colour mixed 45%
            // toward white.
            GuiComponent.m_93172_(
               poseStack,
               left + 1,
               top + 1,
               left + 1 + filledWidth,
               top + 2,
               ColorUtil.withAlpha(ColorUtil.mixRgb(this.bar.fillRgb, 16777215, 0.45F), 1.0F)
            );
         }

         poseStack.m_85849_();
      }
   }
}

/*
 * Draws a single-line label that either fits or, when too wide, scrolls back and forth inside its
 * bounds. The text comes from a supplier or a fixed component. render measures it at the style's
 * scale and picks either the static path or the clipped, animated one, which is driven by the
 * client tick count.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.util.ClientScheduler;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

public class ScrollingLabelElement<E extends ScrollingLabelElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {
   /**
    * Ticks the text rests at each end before moving.
    */
   private static final int PAUSE_TICKS = 30;
   /**
    * Scroll speed in GUI pixels per tick.
    */
   private static final float SCROLL_SPEED = 0.8F;
   private final LabelTextStyle labelTextStyle;
   private Component component;
   private Supplier<Component> componentSupplier;
   private boolean visible = true;

   public ScrollingLabelElement(ISpatial spatial, Component startComponent, LabelTextStyle.Builder textStyleBuilder) {
      super(spatial);
      this.component = startComponent;
      this.labelTextStyle = textStyleBuilder.build();
   }

   public ScrollingLabelElement(ISpatial spatial, Supplier<Component> componentSupplier, LabelTextStyle.Builder textStyleBuilder) {
      super(spatial);
      this.componentSupplier = componentSupplier;
      this.labelTextStyle = textStyleBuilder.build();
   }

   /**
    * Fixed text and supplier exclude each other, so setting one clears the other.
    */
   public void set(Component component) {
      this.component = component;
      this.componentSupplier = null;
   }

   public void setSupplier(Supplier<Component> supplier) {
      this.componentSupplier = supplier;
      this.component = null;
   }

   private Component getComponent() {
      // The supplier takes precedence when set and is queried on every render.
      return this.componentSupplier != null ? this.componentSupplier.get() : this.component;
   }

   @Override
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   @Override
   public boolean isVisible() {
      return this.visible;
   }

   @Override
   public void render(IElementRenderer renderer, @NotNull PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
      Component text = this.getComponent();
      // Missing text is drawn as an empty component.
      if (text == null) {
         text = TextComponent.f_131282_;
      }

      float scale = this.labelTextStyle.textScale();
      int availableWidth = this.width();
      // The measured width is scaled and truncated to whole pixels before it is compared with the
      // available width.
      int textWidth = (int)(Minecraft.m_91087_().f_91062_.m_92724_(text.m_7532_()) * scale);
      if (textWidth <= availableWidth) {
         this.renderStatic(renderer, matrixStack, text, scale);
      } else {
         this.renderScrolling(renderer, matrixStack, text, scale, availableWidth, textWidth, partialTicks);
      }
   }

   private void renderStatic(IElementRenderer renderer, PoseStack matrixStack, Component text, float scale) {
      matrixStack.m_85836_();
      matrixStack.m_85837_(this.x(), this.y(), this.z());
      matrixStack.m_85841_(scale, scale, 1.0F);
      // The wrap width is in unscaled text units, so the element width is divided by the scale.
      this.labelTextStyle
         .textBorder()
         .render(
            renderer,
            matrixStack,
            text,
            this.labelTextStyle.textWrap(),
            this.labelTextStyle.textAlign(),
            0,
            0,
            0,
            (int)(this.width() / scale)
         );
      matrixStack.m_85849_();
   }

   private void renderScrolling(
      IElementRenderer renderer, PoseStack matrixStack, Component text, float scale, int availableWidth, int textWidth, float partialTicks
   ) {
      // overflow is positive here, so scrollDuration is never zero. One cycle is a rest at the
      // start, a scroll left, a rest at the end, then a scroll back. Example: overflow 40 gives a
      // 50-tick scroll and a 160-tick cycle; phase 55 gives progress 0.5 and offset -20, and phase
      // 130 gives progress 0.4 and offset -24.
      int overflow = textWidth - availableWidth;
      float clientTick = ClientScheduler.INSTANCE.getTick();
      // Adding partial ticks moves the text smoothly between whole ticks.
      float tick = clientTick + partialTicks;
      float scrollDuration = overflow / 0.8F;
      float totalCycle = 30.0F + scrollDuration + 30.0F + scrollDuration;
      float phase = tick % totalCycle;
      float offset;
      if (phase < 30.0F) {
         offset = 0.0F;
      } else if (phase < 30.0F + scrollDuration) {
         float progress = (phase - 30.0F) / scrollDuration;
         offset = -overflow * progress;
      } else if (phase < 60.0F + scrollDuration) {
         offset = -overflow;
      } else {
         float progress = (phase - 60.0F - scrollDuration) / scrollDuration;
         offset = -overflow * (1.0F - progress);
      }

      // Clipping to the element cuts the shifted text at its edges.
      renderer.beginClipRegion(this.getWorldSpatial());
      matrixStack.m_85836_();
      matrixStack.m_85837_(this.x() + offset, this.y(), this.z());
      matrixStack.m_85841_(scale, scale, 1.0F);
      // The layout width is a little more than the measured text, so the line is laid out in full
      // rather than wrapped at the element width.
      this.labelTextStyle
         .textBorder()
         .render(
            renderer,
            matrixStack,
            text,
            this.labelTextStyle.textWrap(),
            this.labelTextStyle.textAlign(),
            0,
            0,
            0,
            (int)(textWidth / scale) + 10
         );
      matrixStack.m_85849_();
      renderer.endClipRegion();
   }
}

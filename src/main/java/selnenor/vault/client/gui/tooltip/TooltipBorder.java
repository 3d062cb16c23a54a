/*
 * Recolours item tooltips and draws animated decorations over them on the client. colorTooltip
 * sets the four gradient colours from the item name's colour, or from a flourish's border
 * override. A Post render listener, added by register(), draws over the finished tooltip:
 * full-width rows, then one quad batch holding the flourish ring and particles, a glint sweeping
 * around the border, and separator lines. Both paths derive the base colour through borderBaseRgb
 * and BorderColors.forName, so the overlay matches the gradient. Animation time comes from
 * OPEN_TOOLTIPS, a static map keyed by first-line text that each Post render refreshes and prunes.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.datafixers.util.Either;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.event.client.TooltipRenderEvent;
import selnenor.vault.init.ModOptions;
import selnenor.vault.mixin.AccessorClientTextTooltip;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(
   bus = Mod.EventBusSubscriber.Bus.FORGE,
   value = {Dist.CLIENT}
)
public final class TooltipBorder {
   private static final float TOOLTIP_Z = 400.0F;
   // The draw calls below pass 401 as a literal rather than this constant, one z step above the
   // tooltip's 400.
   private static final float DRAWN_OVER_TOOLTIP_Z = 401.0F;
   // In forName, a hue from 62 to 240 inclusive tilts the top colour's hue down and the bottom's
   // up; any other hue tilts the other way.
   private static final int COOL_HUE_MIN = 62;
   private static final int COOL_HUE_MAX = 240;
   // A name saturation below 10 (on a 0 to 100 scale) marks the colours as plain, and plain
   // colours get no glint.
   private static final int PLAIN_NAME_SATURATION_BELOW = 10;
   private static final int BORDER_TOP_HUE_SHIFT = 4;
   private static final int BORDER_BOTTOM_HUE_SHIFT = 18;
   private static final float BORDER_BOTTOM_BRIGHTNESS = 0.55F;
   private static final int BACKGROUND_TOP_ALPHA = 228;
   private static final int BACKGROUND_TOP_HUE_SHIFT = 3;
   private static final float BACKGROUND_TOP_SATURATION = 0.9F;
   private static final int BACKGROUND_TOP_VALUE = 14;
   private static final int BACKGROUND_BOTTOM_ALPHA = 253;
   private static final int BACKGROUND_BOTTOM_HUE_SHIFT = 13;
   private static final float BACKGROUND_BOTTOM_SATURATION = 0.8F;
   private static final int BACKGROUND_BOTTOM_VALUE = 18;
   // glintProgressAt uses these as literals: the first sweep starts 150 ms after opening, then
   // each 3500 ms cycle is a 900 ms sweep plus a 2600 ms pause.
   private static final long FIRST_GLINT_DELAY_MS = 150L;
   private static final long GLINT_SWEEP_MS = 900L;
   private static final long GLINT_PAUSE_MS = 2600L;
   private static final int GLINT_LENGTH = 18;
   private static final float GLINT_STRENGTH = 0.85F;
   private static final float GLINT_WHITENESS = 0.55F;
   private static final float GLINT_INVISIBLE_BELOW = 0.02F;
   // An entry not drawn for more than 250 ms is dropped, so a tooltip reopened after that restarts
   // its animation clock.
   private static final long TOOLTIP_CLOSED_AFTER_MS = 250L;
   private static final Map<String, TooltipBorder.OpenTooltip> OPEN_TOOLTIPS = new HashMap<>();

   private TooltipBorder() {
   }

   public static void register() {
      ClientEvents.TOOLTIP_RENDER.register(TooltipBorder.class, event -> {
         if (event instanceof TooltipRenderEvent.Post post) {
            drawOverTooltip(post);
         }
      });
   }

   // HIGH priority runs this before normal-priority colour listeners, which can still override
   // these colours.
   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void colorTooltip(RenderTooltipEvent.Color event) {
      // The colour derivation here must stay identical to drawOverTooltip's, or the glint and
      // separators would be tinted differently from the border.
      Optional<TooltipFlourish> flourish = TooltipFlourishes.forStack(event.getItemStack());
      TooltipBorder.BorderColors colors = TooltipBorder.BorderColors.forName(
         borderBaseRgb(flourish, nameRgbOf(event.getItemStack(), event.getComponents()))
      );
      event.setBorderStart(colors.borderTop());
      event.setBorderEnd(colors.borderBottom());
      event.setBackgroundStart(colors.backgroundTop());
      event.setBackgroundEnd(colors.backgroundBottom());
   }

   // Text lines that are also tooltip components are rendered as components.
   @SubscribeEvent
   public static void swapComponentLines(RenderTooltipEvent.GatherComponents event) {
      // Edits the event's list in place; TooltipFillBar is one such type, being a TextComponent
      // that also implements TooltipComponent.
      List<Either<FormattedText, TooltipComponent>> elements = event.getTooltipElements();

      for (int index = 0; index < elements.size(); index++) {
         Optional<FormattedText> text = elements.get(index).left();
         if (text.isPresent() && text.get() instanceof TooltipComponent component) {
            elements.set(index, Either.right(component));
         }
      }
   }

   private static void drawOverTooltip(TooltipRenderEvent.Post tooltip) {
      List<ClientTooltipComponent> components = tooltip.getComponents();
      Optional<TooltipFlourish> flourish = TooltipFlourishes.forStack(tooltip.getItemStack());
      int nameRgb = borderBaseRgb(flourish, nameRgbOf(tooltip.getItemStack(), components));
      TooltipBorder.BorderColors colors = TooltipBorder.BorderColors.forName(nameRgb);
      // Called on every Post render, so this both reads and refreshes the tooltip's open time.
      long openForMs = openForMs(firstLineText(components));
      boolean animated = ModOptions.ANIMATED_TOOLTIPS.getValue();
      // Without a flourish the glint defaults to enabled.
      boolean flourishGlint = flourish.<Boolean>map(TooltipFlourish::glint).orElse(true);
      // The glint needs the animation option, no flourish opt-out and a non-plain name colour;
      // even then it is empty during the pause part of each cycle.
      Optional<Float> glintProgress = animated && flourishGlint && !colors.plain() ? glintProgressAt(openForMs) : Optional.empty();
      Optional<TooltipFlourish> movingFlourish = animated ? flourish.filter(TooltipFlourish::hasMotion) : Optional.empty();
      // The glint's bright end is the flourish's glintRgb if set, else the name colour lifted 0.55
      // toward white.
      int glintBrightRgb = flourish.filter(shown -> shown.glintRgb().isPresent())
         .map(shown -> shown.glintRgb().getAsInt())
         .orElse(ColorUtil.liftTowardWhite(nameRgb, 0.55F));
      boolean hasSeparators = components.stream().anyMatch(TooltipSeparatorComponent.class::isInstance);
      boolean hasFullWidth = components.stream().anyMatch(TooltipFullWidthComponent.class::isInstance);
      // Nothing is drawn unless at least one overlay has work, which avoids an empty batch on most
      // tooltips.
      if (glintProgress.isPresent() || hasSeparators || hasFullWidth || movingFlourish.isPresent()) {
         PoseStack poseStack = tooltip.getPoseStack();
         if (hasFullWidth) {
            // Full-width components draw on their own before the batch, not into the quad buffer.
            drawFullWidthComponents(tooltip, components, poseStack);
         }

         if (glintProgress.isPresent() || hasSeparators || movingFlourish.isPresent()) {
            RenderSystem.m_69472_();
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            ScreenDrawHelper.draw(
               VertexFormat.Mode.QUADS,
               DefaultVertexFormat.f_85815_,
               buffer -> {
                  // Quads go into the buffer in this order: flourish, then glint, then separators.
                  movingFlourish.ifPresent(
                     shown -> drawFlourish(
                        buffer, poseStack, tooltip.getX(), tooltip.getY(), tooltip.getWidth(), tooltip.getHeight(), shown, openForMs
                     )
                  );
                  glintProgress.ifPresent(
                     progress -> drawGlint(
                        buffer, poseStack, tooltip.getX(), tooltip.getY(), tooltip.getWidth(), tooltip.getHeight(), colors, glintBrightRgb, progress
                     )
                  );
                  // Row positions must match drawFullWidthComponents: each row adds the
                  // component's m_142103_ value, plus 2 extra after the first row.
                  int rowY = tooltip.getY();

                  for (int index = 0; index < components.size(); index++) {
                     ClientTooltipComponent component = components.get(index);
                     if (component instanceof TooltipSeparatorComponent separator) {
                        separator.drawLine(buffer, poseStack, tooltip.getX(), rowY, tooltip.getWidth(), nameRgb, 401.0F);
                     }

                     // Example: if the first component gives 10, the second row starts at tooltip
                     // Y plus 12.
                     rowY += component.m_142103_() + (index == 0 ? 2 : 0);
                  }
               }
            );
            RenderSystem.m_69461_();
            RenderSystem.m_69493_();
         }
      }
   }

   private static void drawFullWidthComponents(TooltipRenderEvent.Post tooltip, List<ClientTooltipComponent> components, PoseStack poseStack) {
      int rowY = tooltip.getY();

      for (int index = 0; index < components.size(); index++) {
         ClientTooltipComponent component = components.get(index);
         if (component instanceof TooltipFullWidthComponent fullWidth) {
            fullWidth.drawAcross(poseStack, tooltip.getX(), rowY, tooltip.getWidth(), 401.0F);
         }

         rowY += component.m_142103_() + (index == 0 ? 2 : 0);
      }
   }

   private static Optional<Float> glintProgressAt(long openForMs) {
      // Example: opened 600 ms ago gives 450 ms into the first cycle, t = 0.5 before easing; 1200
      // ms gives 1050, past the 900 ms sweep, so empty.
      long sinceFirstGlintMs = openForMs - 150L;
      if (sinceFirstGlintMs < 0L) {
         return Optional.empty();
      } else {
         // 3500 is the sweep length plus the pause, so the glint repeats every 3.5 s after the
         // first delay.
         long intoCycleMs = sinceFirstGlintMs % 3500L;
         if (intoCycleMs > 900L) {
            return Optional.empty();
         } else {
            float t = intoCycleMs / 900.0F;
            return Optional.of(Easing.EASE_IN_OUT_QUAD.calc(t));
         }
      }
   }

   private static int borderBaseRgb(Optional<TooltipFlourish> flourish, int nameRgb) {
      // The flourish's border override wins; with no flourish, or one without a border colour, the
      // name colour is used.
      return flourish.<Integer>map(shown -> shown.borderRgb().orElse(nameRgb)).orElse(nameRgb);
   }

   private static void drawFlourish(
      VertexConsumer buffer, PoseStack poseStack, int x, int y, int width, int height, TooltipFlourish flourish, long openForMs
   ) {
      // The ring lies 3 px outside the tooltip box on every side, the same ring drawGlint uses.
      TooltipBorder.BorderRing ring = new TooltipBorder.BorderRing(x - 3, y - 3, width + 6, height + 6);
      float strength = flourish.strength();
      if (flourish.ring() != TooltipFlourish.NO_RING) {
         // Ring steps run from 0 to perimeter minus 1, and a pattern returning -1 (NO_RING_PIXEL)
         // leaves that step blank.
         for (int step = 0; step < ring.perimeter(); step++) {
            int rgb = flourish.ring().rgbAt(step, ring.perimeter(), openForMs);
            if (rgb != -1) {
               int[] pixel = ring.pixelAt(step);
               drawPixel(buffer, poseStack, pixel[0], pixel[1], 1, rgb, strength);
            }
         }
      }

      flourish.particles()
         .draw(
            (px, py, size, pixelRgb, alpha) -> drawPixel(buffer, poseStack, px, py, size, pixelRgb, alpha * strength),
            x,
            y,
            width,
            height,
            openForMs
         );
   }

   private static void drawPixel(VertexConsumer buffer, PoseStack poseStack, int x, int y, int size, int rgb, float alpha) {
      // Alpha is clamped to 0 to 1 before scaling, e.g. 0.5 gives round(127.5) = 128; pixels that
      // round to 0 are skipped.
      int alphaByte = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F);
      if (alphaByte > 0) {
         // Only the low 24 bits of rgb are kept, so alpha always comes from the alpha argument.
         ScreenDrawHelper.rect(buffer, poseStack).at(x, y).zLevel(401.0F).dim(size, size).color(alphaByte << 24 | rgb & 16777215).drawColored();
      }
   }

   private static void drawGlint(
      VertexConsumer buffer, PoseStack poseStack, int x, int y, int width, int height, TooltipBorder.BorderColors colors, int brightRgb, float progress
   ) {
      TooltipBorder.BorderRing ring = new TooltipBorder.BorderRing(x - 3, y - 3, width + 6, height + 6);
      // The head runs from 18 steps before step 0 to 18 past the perimeter. For a 100x40 tooltip
      // the ring is 106x46 with perimeter 300, so the head goes from -18 to 318 and the streak
      // enters and leaves fully.
      float head = -18.0F + (ring.perimeter() + 18 * 2) * progress;
      int first = (int)Math.ceil(head - 18.0F);
      int last = (int)Math.floor(head + 18.0F);

      for (int step = first; step <= last; step++) {
         // Each step's brightness falls off with distance from the head over 18 steps: distance
         // 0.5 gives smoothstep(0.5) = 0.5, and distance 0.95 gives about 0.007, which is skipped.
         float distance = Math.abs(step - head) / 18.0F;
         float intensity = smoothstep(1.0F - distance);
         if (!(intensity <= 0.02F)) {
            // floorMod wraps steps below 0 or past the perimeter back onto the ring.
            int[] pixel = ring.pixelAt(Math.floorMod(step, ring.perimeter()));
            // shareDown is 0 on the ring's top row and 1 on its bottom row, so the base colour
            // follows the border gradient under the streak.
            float shareDown = (float)(pixel[1] - ring.top()) / (ring.height() - 1);
            int borderRgb = ColorUtil.mixRgb(colors.borderTop(), colors.borderBottom(), shareDown);
            // Even at full intensity the border colour moves only 85% of the way to the bright
            // colour.
            int glintRgb = ColorUtil.mixRgb(borderRgb, brightRgb, intensity * 0.85F);
            ScreenDrawHelper.rect(buffer, poseStack)
               .at(pixel[0], pixel[1])
               .zLevel(401.0F)
               .dim(1.0F, 1.0F)
               .color(0xFF000000 | glintRgb)
               .drawColored();
         }
      }
   }

   private static long openForMs(String tooltipKey) {
      long now = Util.m_137550_();
      // Pruning runs before the lookup, so a stale entry for this same key is replaced with a
      // fresh open time.
      OPEN_TOOLTIPS.values().removeIf(entry -> now - entry.lastDrawnMs > 250L);
      // Tooltips with the same first-line text share one entry and one animation clock.
      TooltipBorder.OpenTooltip open = OPEN_TOOLTIPS.computeIfAbsent(tooltipKey, key -> new TooltipBorder.OpenTooltip(now));
      open.lastDrawnMs = now;
      return now - open.openedMs;
   }

   // Prefers the first coloured, non-blank piece of the stack's m_41786_() text; if m_41619_() is
   // true or no piece has a colour, falls back to the first tooltip line.
   private static int nameRgbOf(ItemStack stack, List<ClientTooltipComponent> components) {
      if (!stack.m_41619_()) {
         Optional<Integer> nameRgb = stack.m_41786_().m_7451_((style, text) -> {
            TextColor color = style.m_131135_();
            return !text.isBlank() && color != null ? Optional.of(color.m_131265_()) : Optional.empty();
         }, Style.f_131099_);
         if (nameRgb.isPresent()) {
            return nameRgb.get();
         }
      }

      return firstLineRgb(components);
   }

   private static int firstLineRgb(List<ClientTooltipComponent> components) {
      if (!components.isEmpty() && components.get(0) instanceof ClientTextTooltip firstLine) {
         // Defaults to 16777215 when the first line has no coloured visible character or is not
         // text.
         int[] rgb = new int[]{16777215};
         ((AccessorClientTextTooltip)firstLine).getText().m_13731_((index, style, codePoint) -> {
            // Leading whitespace returns true and is passed over; the first other code point sets
            // the colour if its style has one, then returns false.
            if (Character.isWhitespace(codePoint)) {
               return true;
            } else {
               TextColor color = style.m_131135_();
               if (color != null) {
                  rgb[0] = color.m_131265_();
               }

               return false;
            }
         });
         return rgb[0];
      } else {
         return 16777215;
      }
   }

   private static String firstLineText(List<ClientTooltipComponent> components) {
      if (!components.isEmpty() && components.get(0) instanceof ClientTextTooltip firstLine) {
         StringBuilder text = new StringBuilder();
         ((AccessorClientTextTooltip)firstLine).getText().m_13731_((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
         });
         return text.toString();
      } else {
         // When the first row is not text, its class name becomes the key, so such tooltips share
         // one entry per class.
         return components.isEmpty() ? "" : components.get(0).getClass().getName();
      }
   }

   private static float smoothstep(float value) {
      float clamped = Math.max(0.0F, Math.min(1.0F, value));
      // Classic smoothstep 3x² - 2x³: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with flat ends.
      return clamped * clamped * (3.0F - 2.0F * clamped);
   }

   private static int argbFromHsv(int alpha, int hue, float saturation, float value) {
      // Hue wraps into 0 to 359, e.g. -4 becomes 356; saturation and value are on 0 to 100 scales,
      // clamped before conversion.
      float wrappedHue = Math.floorMod(hue, 360) / 360.0F;
      float clampedSaturation = Math.max(0.0F, Math.min(100.0F, saturation)) / 100.0F;
      float clampedValue = Math.max(0.0F, Math.min(100.0F, value)) / 100.0F;
      return alpha << 24 | Color.HSBtoRGB(wrappedHue, clampedSaturation, clampedValue) & 16777215;
   }

   // One entry per open tooltip key: openedMs fixes the animation start, and lastDrawnMs is
   // refreshed each frame for pruning.
   private static final class OpenTooltip {
      private final long openedMs;
      private long lastDrawnMs;

      private OpenTooltip(long openedMs) {
         this.openedMs = openedMs;
         this.lastDrawnMs = openedMs;
      }
   }

   private record BorderColors(int borderTop, int borderBottom, int backgroundTop, int backgroundBottom, boolean plain) {
      static TooltipBorder.BorderColors forName(int nameRgb) {
         // Worked example 0x55FFFF: hue 180, saturation 67, value 100, so the direction is -1. The
         // results are border top hue 176 at v100, border bottom hue 198 at v55, background top
         // hue 177 at s60 v14 with alpha 228, and background bottom hue 193 at s53 v18 with alpha
         // 253.
         float[] hsb = Color.RGBtoHSB(nameRgb >> 16 & 0xFF, nameRgb >> 8 & 0xFF, nameRgb & 0xFF, null);
         int hue = Math.round(hsb[0] * 360.0F);
         int saturation = Math.round(hsb[1] * 100.0F);
         int value = Math.round(hsb[2] * 100.0F);
         int topHueDirection = hue >= 62 && hue <= 240 ? -1 : 1;
         return new TooltipBorder.BorderColors(
            TooltipBorder.argbFromHsv(255, hue + topHueDirection * 4, saturation, value),
            TooltipBorder.argbFromHsv(255, hue - topHueDirection * 18, saturation, value * 0.55F),
            TooltipBorder.argbFromHsv(228, hue + topHueDirection * 3, (int)(saturation * 0.9F), 14.0F),
            TooltipBorder.argbFromHsv(253, hue - topHueDirection * 13, (int)(saturation * 0.8F), 18.0F),
            saturation < 10
         );
      }
   }

   // perimeter counts each corner pixel once: 2(w-1) + 2(h-1), e.g. 106x46 gives 300. pixelAt
   // expects a step in 0 to perimeter minus 1, which both callers keep.
   private record BorderRing(int left, int top, int width, int height) {
      int perimeter() {
         return 2 * (this.width - 1) + 2 * (this.height - 1);
      }

      int[] pixelAt(int stepClockwiseFromTopLeft) {
         return TooltipFlourishes.ringPixel(this.left, this.top, this.width, this.height, stepClockwiseFromTopLeft);
      }
   }
}

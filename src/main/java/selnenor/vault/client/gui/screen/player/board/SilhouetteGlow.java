/*
 * Builds a two-ring outline glow around the opaque silhouette of a texture or mask and draws it at
 * any position. Construction runs the mask twice through BoardFrames.silhouetteRing: once around
 * the shape and once around the shape plus that first ring. Each ring is then stored as a list of
 * pixel offsets relative to the shape's top-left. Drawing fills the wide outer ring faintly first,
 * then the inner ring at full opacity.
 */
package selnenor.vault.client.gui.screen.player.board;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.util.color.ColorUtil;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class SilhouetteGlow {
   private static final int OPAQUE_ARGB = -16777216;
   private static final float OUTER_RING_ALPHA_SHARE = 0.35F;
   private final SilhouetteGlow.RingPixels innerRing;
   private final SilhouetteGlow.RingPixels outerRing;

   private SilhouetteGlow(SilhouetteGlow.RingPixels innerRing, SilhouetteGlow.RingPixels outerRing) {
      this.innerRing = innerRing;
      this.outerRing = outerRing;
   }

   public static Optional<SilhouetteGlow> ofTexture(ResourceLocation texture, int width, int height) {
      // The result is empty when the pixels can't be read. Otherwise only the outer shape of the
      // texture is used for the glow.
      return BoardFrames.readPixels(texture, width, height)
         .map(pixels -> ofShape(BoardFrames.outerShape(pixels, width, height, -16777216), width, height));
   }

   public static SilhouetteGlow ofShape(int[] shapeMask, int width, int height) {
      int[] innerRingMask = BoardFrames.silhouetteRing(shapeMask, width, height, -16777216);
      // The inner ring grid is 2 wider and taller than the shape. The outer ring is built from the
      // shape plus inner ring in that padded grid, so its own grid is 4 larger. The inset passed
      // to RingPixels undoes that padding.
      int[] outerRingMask = BoardFrames.silhouetteRing(grownMask(shapeMask, innerRingMask, width, height), width + 2, height + 2, -16777216);
      return new SilhouetteGlow(RingPixels.of(innerRingMask, width + 2, 1), RingPixels.of(outerRingMask, width + 4, 2));
   }

   public void draw(PoseStack poseStack, float x, float y, int rgb, float opacity) {
      BoardDrawing.drawPixels(poseStack, pixels -> {
         this.outerRing.fill(pixels, x, y, ColorUtil.withAlpha(rgb, opacity * 0.35F));
         this.innerRing.fill(pixels, x, y, ColorUtil.withAlpha(rgb, opacity));
      });
   }

   private static int[] grownMask(int[] shapeMask, int[] innerRingMask, int width, int height) {
      int paddedWidth = width + 2;
      // Copies the shape into the inner ring's padded grid, shifted by one in each direction, on
      // top of the ring pixels. The result is the shape grown by one ring.
      int[] grown = innerRingMask.clone();

      for (int row = 0; row < height; row++) {
         for (int column = 0; column < width; column++) {
            if (shapeMask[row * width + column] != 0) {
               grown[(row + 1) * paddedWidth + column + 1] = -16777216;
            }
         }
      }

      return grown;
   }

   public record RingPixels(int[] columns, int[] rows) {
      static SilhouetteGlow.RingPixels of(int[] ringMask, int ringWidth, int inset) {
         // Counts the set pixels first so both arrays can be sized exactly before filling them.
         int count = (int)Arrays.stream(ringMask).filter(argb -> argb != 0).count();
         int[] columns = new int[count];
         int[] rows = new int[count];
         int next = 0;

         for (int index = 0; index < ringMask.length; index++) {
            if (ringMask[index] != 0) {
               // The offset is relative to the unpadded shape. With an inset of 1, grid column 0
               // becomes -1, one pixel left of the shape.
               columns[next] = index % ringWidth - inset;
               rows[next] = index / ringWidth - inset;
               next++;
            }
         }

         return new SilhouetteGlow.RingPixels(columns, rows);
      }

      void fill(BoardDrawing.PixelSink pixels, float x, float y, int argb) {
         for (int index = 0; index < this.columns.length; index++) {
            pixels.fill(x + this.columns[index], y + this.rows[index], 1.0F, 1.0F, argb);
         }
      }
   }
}

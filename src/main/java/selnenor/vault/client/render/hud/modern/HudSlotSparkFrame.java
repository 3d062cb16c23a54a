/*
 * Draws a square frame two pixels outside an icon: a one-pixel outline whose alpha breathes on a
 * 1400 ms cycle, plus coloured sparks that run clockwise around it, each with a fading five-pixel
 * tail. Spark positions depend only on the clock, so draw and highestSparkHead agree on every head
 * when given the same size, spark count and time.
 */
package selnenor.vault.client.render.hud.modern;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.GuiMotion;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class HudSlotSparkFrame {

   private static final int FRAME_INSET = 2;
   private static final double LAP_MS = 1400.0;
   private static final int SPARK_TAIL_LENGTH = 5;
   private static final double OUTLINE_BREATHE_MS = 1400.0;
   private static final float OUTLINE_ALPHA_LOW = 0.25F;
   private static final float OUTLINE_ALPHA_HIGH = 0.55F;

   private HudSlotSparkFrame() {
   }

   /**
    * sparkRgbs sets both how many sparks there are and their colours; an empty array draws only
    * the outline. A 16-pixel icon gives a 20-pixel frame with a 76-step border path.
    */
   public static void draw(PoseStack poseStack, int iconX, int iconY, int iconSize, int outlineRgb, int[] sparkRgbs, float alpha, double nowMs) {
      int left = iconX - 2;
      int top = iconY - 2;
      int size = iconSize + 4;
      float breath = GuiMotion.pulse(Math.round(nowMs), Math.round(1400.0));
      drawOutline(poseStack, left, top, size, outlineRgb, alpha * Mth.m_14179_(breath, 0.25F, 0.55F));
      int perimeter = perimeterLength(size);

      for (int spark = 0; spark < sparkRgbs.length; spark++) {
         int head = Math.round(headTravelled(perimeter, spark, sparkRgbs.length, nowMs));

         for (int tail = 0; tail < 5; tail++) {
            // Tail pixels sit at lower steps, behind the head; floorMod wraps a step such as -2 to
            // 74 on a 76-step path, and the fade runs 1.0, 0.8, 0.6, 0.4, 0.2.
            int[] point = perimeterPoint(left, top, size, Math.floorMod(head - tail, perimeter));
            float tailFade = 1.0F - (float)tail / 5.0F;
            ModernHud.fill(poseStack, point[0], point[1], 1.0F, 1.0F, sparkRgbs[spark], alpha * tailFade);
         }
      }
   }

   /**
    * Writes the position of the topmost spark head into pointOut, which needs at least two slots,
    * and returns that spark's index. Ties keep the earlier spark, and with zero sparks it returns
    * 0 and leaves pointOut untouched.
    */
   public static int highestSparkHead(int iconX, int iconY, int iconSize, int sparkCount, double nowMs, int[] pointOut) {
      int left = iconX - 2;
      int top = iconY - 2;
      int size = iconSize + 4;
      int perimeter = perimeterLength(size);
      int highestSpark = 0;

      for (int spark = 0; spark < sparkCount; spark++) {
         int[] point = perimeterPoint(left, top, size, Math.floorMod(Math.round(headTravelled(perimeter, spark, sparkCount, nowMs)), perimeter));
         if (spark == 0 || point[1] < pointOut[1]) {
            pointOut[0] = point[0];
            pointOut[1] = point[1];
            highestSpark = spark;
         }
      }

      return highestSpark;
   }

   /**
    * Sparks are evenly spaced: three sparks on 76 steps start at 0, about 25.3 and 50.7, and all
    * advance one lap per 1400 ms. With motion off the lap term is 0, so they stand still. The
    * result can exceed the perimeter, so callers wrap it.
    */
   private static float headTravelled(int perimeter, int spark, int sparkCount, double nowMs) {
      float lap = GuiMotion.isOff() ? 0.0F : (float)(nowMs % 1400.0 / 1400.0);
      return lap * perimeter + (float)(spark * perimeter) / sparkCount;
   }

   private static int perimeterLength(int size) {
      return 4 * (size - 1);
   }

   /**
    * Walks the border clockwise from the top-left corner. With size 20 (side 19), steps 0-18 are
    * the top row, 19-37 the right column, 38-56 the bottom row going left and 57-75 the left
    * column going up.
    */
   private static int[] perimeterPoint(int left, int top, int size, int step) {
      int side = size - 1;
      if (step < side) {
         return new int[]{left + step, top};
      } else if (step < 2 * side) {
         return new int[]{left + side, top + (step - side)};
      } else {
         return step < 3 * side ? new int[]{left + (side - (step - 2 * side)), top + side} : new int[]{left, top + (side - (step - 3 * side))};
      }
   }

   private static void drawOutline(PoseStack poseStack, int left, int top, int size, int rgb, float alpha) {
      ModernHud.fill(poseStack, left, top, size, 1.0F, rgb, alpha);
      ModernHud.fill(poseStack, left, top + size - 1, size, 1.0F, rgb, alpha);
      // The side strips start one row down and are two pixels shorter, so each corner pixel is
      // filled only once.
      ModernHud.fill(poseStack, left, top + 1, 1.0F, size - 2, rgb, alpha);
      ModernHud.fill(poseStack, left + size - 1, top + 1, 1.0F, size - 2, rgb, alpha);
   }
}

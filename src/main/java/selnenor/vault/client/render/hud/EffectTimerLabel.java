/*
 * Shared drawing for effect timer labels. Ticks left become short time text, centred at 0.75
 * scale, and are drawn either straight through a PoseStack in the GUI pass or into a caller's
 * buffer with a baked matrix. The text turns red once 200 or fewer ticks remain. Both paths use
 * colourFor and the client font, and isEnabled reads the player's option.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

/**
 * The drawing rules for effect timer labels — the size and the colours — gathered so every effect
 * renders its timer identically.
 */
public final class EffectTimerLabel {

   /** One shared scale for every effect's timer. */
   public static final float TEXT_SCALE = 0.75f;

   /** The depth a label is drawn at in the plain GUI pass. */
   private static final float TEXT_Z = 200f;

   /** At or under this many ticks left the colour turns red. */
   private static final int RUNNING_OUT_TICKS = 200;

   private static final int NORMAL_RGB = 0xFFFFFF;
   private static final int RUNNING_OUT_RGB = 0xFF5555;

   /** Packed full-bright lightmap coordinates. */
   private static final int FULL_BRIGHT_LIGHT = 15728880;

   /** Floor for the text alpha, so a fading label never draws fully transparent. */
   private static final float MIN_ALPHA = 0.02f;

   private EffectTimerLabel() {
   }

   public static boolean isEnabled() {
      return ModOptions.EFFECT_TIMERS.getValue();
   }

   /**
    * Height of one scaled label line, plus a pixel of spacing.
    */
   public static int lineHeight() {
      // The font's line height times TEXT_SCALE, made a whole pixel count, plus one; callers can
      // stack labels at this pitch.
      return Mth.m_14167_(Minecraft.m_91087_().f_91062_.f_92710_ * TEXT_SCALE) + 1;
   }

   /**
    * Draws one timer with its top edge at {@code (centerX, topY)} in GUI pixels.
    */
   public static void drawCentered(PoseStack poseStack, float centerX, float topY, int ticksLeft) {
      Font font = Minecraft.m_91087_().f_91062_;
      String text = UIHelper.formatShortTimeString(ticksLeft);

      poseStack.m_85836_();
      // The translate and scale sit between a push and a pop, so only this label's text sees them;
      // TEXT_Z sets its depth.
      poseStack.m_85837_(centerX, topY, TEXT_Z);
      poseStack.m_85841_(TEXT_SCALE, TEXT_SCALE, 1f);
      // Starting at minus half the text width centres the string on centerX.
      font.m_92750_(poseStack, text, -font.m_92895_(text) / 2f, 0f, colourFor(ticksLeft));
      poseStack.m_85849_();
   }

   /**
    * Draws one timer with the caller's transform baked into {@code pose}. The matrix is copied before
    * scaling so the caller's pose is left untouched.
    */
   public static void drawCenteredInBatch(Matrix4f pose, MultiBufferSource buffer,
                                           float centerX, float topY, float scale, int ticksLeft) {
      drawCenteredInBatch(pose, buffer, centerX, topY, scale, ticksLeft, 1f);
   }

   /**
    * As above, faded by {@code alpha}; nothing is drawn at zero or below.
    */
   public static void drawCenteredInBatch(Matrix4f pose, MultiBufferSource buffer,
                                           float centerX, float topY, float scale, int ticksLeft, float alpha) {
      if (alpha <= 0f) return;

      Font font = Minecraft.m_91087_().f_91062_;
      String text = UIHelper.formatShortTimeString(ticksLeft);
      // The caller's scale and TEXT_SCALE multiply, so a scale of 2 gives text at 1.5.
      float textScale = scale * TEXT_SCALE;

      Matrix4f transform = pose.m_27658_();
      transform.m_27644_(Matrix4f.m_27632_(textScale, textScale, 1f));

      // The matrix already scales by textScale, so positions are divided by it to stay in the
      // caller's units: a centerX of 30 at textScale 0.75 becomes 40, which maps back to 30.
      font.m_92811_(text, centerX / textScale - font.m_92895_(text) / 2f, topY / textScale,
         ColorUtil.withAlpha(colourFor(ticksLeft), Math.max(MIN_ALPHA, alpha)),
         true, transform, buffer, false, 0, FULL_BRIGHT_LIGHT);
   }

   public static int colourFor(int ticksLeft) {
      // 200 ticks left gives red; 201 gives white.
      return ticksLeft <= RUNNING_OUT_TICKS ? RUNNING_OUT_RGB : NORMAL_RGB;
   }
}

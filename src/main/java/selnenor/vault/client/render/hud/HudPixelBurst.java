/*
 * Builds a small burst of colored square pixels that fly outward from a point, then fade and fall
 * under a constant pull. roll fixes each pixel's launch angle and speed once, and the constructor
 * derives a lighter second shade. draw then recomputes every pixel's position from elapsed time
 * alone, so it keeps no per-frame state and can be called at any frame rate. isDone tells the
 * owner when to drop the burst.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.Random;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class HudPixelBurst {

    public static final float DEFAULT_SPEED_PIXELS = 30.0F;

    private static final float GRAVITY_PIXELS = 30.0F;

    private static final float LIFT_PIXELS = 14.0F;

    private static final float LIGHT_SHARE = 0.55F;

    private static final float ANGLE_JITTER = 0.5F;

    private static final float MIN_SPEED_SHARE = 0.6F;

    private final float[] angles;

    private final float[] speeds;

    private final int rgb;

    private final int lightRgb;

    private final double startMs;

    private final double durationMs;

    private HudPixelBurst(float[] angles, float[] speeds, int rgb, double startMs, double durationMs) {
        this.angles = angles;
        this.speeds = speeds;
        this.rgb = rgb;
        // Precomputed once so draw can alternate between the base color and this lighter shade
        // without extra work per frame.
        this.lightRgb = ColorUtil.liftTowardWhite(rgb, LIGHT_SHARE);
        this.startMs = startMs;
        this.durationMs = durationMs;
    }

    public static HudPixelBurst roll(Random random, int pixelCount, float speedPixels, int rgb,
                                     double startMs, double durationMs) {
        float[] angles = new float[pixelCount];
        float[] speeds = new float[pixelCount];

        // A pixelCount of 0 gives empty arrays and a burst that draws nothing; a negative count
        // throws NegativeArraySizeException on the array allocation above.
        for (int i = 0; i < pixelCount; i++) {
            // Even fan plus a per-pixel wobble.
            angles[i] = (float) (Math.PI * 2.0 * i / pixelCount + random.nextFloat() * ANGLE_JITTER);
            // Each speed falls in [60%, 100%) of speedPixels; with 30 that is 18 up to just under
            // 30 pixels per second.
            speeds[i] = speedPixels * (MIN_SPEED_SHARE + (1.0F - MIN_SPEED_SHARE) * random.nextFloat());
        }

        return new HudPixelBurst(angles, speeds, rgb, startMs, durationMs);
    }

    public boolean isDone(double nowMs) {
        return nowMs - this.startMs >= GuiMotion.scaledMs(this.durationMs);
    }

    public void draw(PoseStack poseStack, float x, float y, double nowMs) {
        double age = nowMs - this.startMs;
        float progress = GuiMotion.playingProgress(age, this.durationMs);
        // A negative progress means nothing is drawn this frame.
        if (progress < 0.0F) {
            return;
        }

        float time = (float) (age / 1000.0);
        // Pixels start solid and fade over the full burst.
        int alpha = Math.round(255.0F * (1.0F - progress));

        for (int i = 0; i < this.angles.length; i++) {
            float speed = this.speeds[i];
            float dx = Mth.m_14089_(this.angles[i]) * speed * time;
            // Initial lift upward, then gravity pulls the pixel down the screen.
            float dy = Mth.m_14031_(this.angles[i]) * speed * time
                    - LIFT_PIXELS * time
                    + GRAVITY_PIXELS * time * time;

            int px = Math.round(x + dx);
            int py = Math.round(y + dy);
            // Every third pixel (i = 0, 3, 6, …) is a 2×2 square and the rest are 1×1; even
            // indexes use the base color and odd ones the lighter shade.
            int size = (i % 3 == 0) ? 2 : 1;
            int pixelRgb = (i % 2 == 0) ? this.rgb : this.lightRgb;

            // The alpha goes in the top byte, so rgb must carry only the low 24 color bits or they
            // would mix with the fade.
            GuiComponent.m_93172_(poseStack, px, py, px + size, py + size, (alpha << 24) | pixelRgb);
        }
    }
}

package selnenor.vault.client.gui.button;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.util.color.ColorUtil;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

/**
 * A slanted white band that sweeps once across a button.
 */
public final class GlintSweep {

    /**
     * Length of one sweep in milliseconds.
     */
    public static final long SWEEP_MS = 420L;
    /** Start time meaning no sweep runs. */
    public static final long NEVER = Long.MIN_VALUE;

    private static final float ALPHA = 0.42F;
    /** Share of {@link #ALPHA} lost by the far end of the sweep; it fades out, not cuts. */
    private static final float FADE = 0.6F;
    /** Pixels of horizontal lean per row. */
    private static final float SLANT = 0.6F;
    private static final int BAND_WIDTH = 2;
    private static final int WHITE = 0xffffff;

    private GlintSweep() {
    }

    /** Sweep progress in [0..1), or -1 when no sweep runs. */
    public static float progress(long startMs) {
        if (startMs == NEVER) {
            return -1F;
        }
        float progress = (Util.m_137550_() - startMs) / (float) SWEEP_MS;
        // Returns -1 both before the start and once the sweep is over, so callers need only one
        // check.
        return progress < 0F || progress >= 1F ? -1F : progress;
    }

    public static void draw(PoseStack poseStack, float innerX, float innerY, float z, int innerWidth, int innerHeight, float progress, float alpha, @Nullable Mask mask) {
        // The inner area must be wider than the band itself and at least one row tall.
        if (progress < 0F || innerWidth <= BAND_WIDTH || innerHeight <= 0) {
            return;
        }
        Matrix4f pose = poseStack.m_85850_().m_85861_();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buffer -> drawBand(buffer, pose, innerX, innerY, z, innerWidth, innerHeight, progress, alpha, mask));
    }

    static void drawBand(BufferBuilder buffer, Matrix4f pose, float innerX, float innerY, float z, int innerWidth, int innerHeight, float progress, float alpha, @Nullable Mask mask) {
        // The same guard is repeated so that direct callers with their own buffer also return
        // early.
        if (progress < 0F || innerWidth <= BAND_WIDTH || innerHeight <= 0) {
            return;
        }
        // Alpha fades linearly with progress, e.g. at 0.5 it is 0.42 × (1 − 0.3) = 0.294 of the
        // given alpha.
        int argb = ColorUtil.withAlpha(WHITE, ALPHA * (1F - progress * FADE) * alpha);
        int band = Math.round(Mth.m_14179_(progress, -innerHeight, innerWidth + BAND_WIDTH));
        for (int y = 0; y < innerHeight; y++) {
            // Lower rows shift less, e.g. with a height of 10 the top row is offset 6px and the
            // bottom row 1px, which gives the lean.
            int start = band + Math.round((innerHeight - y) * SLANT);
            // Each row is clipped to the inner width. Rows entirely outside it are skipped.
            int from = Math.max(0, start);
            int to = Math.min(innerWidth, start + BAND_WIDTH);
            if (to <= from) {
                continue;
            }
            if (mask == null) {
                // A contiguous run merges into one wide quad.
                ScreenDrawHelper.coloredQuad(buffer, pose, innerX + from, innerY + y, z, to - from, 1F, argb);
            } else {
                // Only pixels the mask covers get the glint.
                for (int x = from; x < to; x++) {
                    // Mask coordinates are relative to the inner origin, not the screen.
                    if (mask.covers(x, y)) {
                        ScreenDrawHelper.coloredQuad(buffer, pose, innerX + x, innerY + y, z, 1F, 1F, argb);
                    }
                }
            }
        }
    }

    /** Whether the band may draw at this pixel. */
    public interface Mask {
        boolean covers(int x, int y);
    }
}

/*
 * Screen-space drawing helpers used by the modern HUD pieces. Rects are snapped to whole pixels
 * through fill, which sweep also uses to paint a moving white band from a progress value that
 * HudBarMotion supplies. Labels are built from immutable TextPart records and laid out as one
 * string centred on a point. Each part then gets its own pose transform so its pop scales about
 * its own centre. All timing takes a caller-supplied frame clock, usually nowMs.
 */
package selnenor.vault.client.render.hud.modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.particles.EffectStyle;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Screen-space drawing helpers shared by the modern-HUD pieces: filled rects, a light sweep and
 * centred multi-part labels.
 */
@OnlyIn(Dist.CLIENT)
public final class ModernHud {

    /** Below this a text (part) is fully faded and drawn no further. */
    private static final float MIN_TEXT_ALPHA = 0.02F;

    /** The effective height of letter glyphs (px). */
    private static final int GLYPH_HEIGHT = 7;

    /** Width of the solid core painted by {@link #sweep} (px). */
    private static final int SWEEP_WIDTH = 2;

    /** Alpha factor of the sweep's dim trailing segment (fraction of its alpha argument). */
    private static final float SWEEP_TAIL_ALPHA = 0.45F;

    private ModernHud() {
    }

    /** Whether the modern HUD style is chosen (the classic style keeps the older HUD modules). */
    public static boolean isModern() {
        return ModOptions.LEGACY_HUD_STYLE.getValue() == EffectStyle.MODERN;
    }

    /** Frame clock (ms). */
    public static double nowMs() {
        return ClientScheduler.INSTANCE.getFrameMillis();
    }

    /** Reset the shader tint to white, keeping the current alpha. */
    public static void whiteShaderColour() {
        // Index 3 of the returned array is passed back as the fourth argument, so only the first
        // three components are overwritten with 1.
        float[] shaderColour = RenderSystem.m_157197_();
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, shaderColour[3]);
    }

    /**
     * A filled rect at {@code (x, y)} sized {@code w x h}. Position and size are snapped via
     * {@code Math.round}; nothing is drawn for empty sizes or near-zero alpha.
     */
    public static void fill(PoseStack poseStack, float x, float y, float w, float h, int rgb, float alpha) {
        // The 0.003 cut-off skips fills whose alpha would round away. Alpha above 1 is clamped
        // below, not rejected.
        if (w <= 0 || h <= 0 || alpha <= 0.003F)
            return;
        int x0 = Math.round(x);
        int y0 = Math.round(y);
        // The right and bottom edges come from the rounded origin plus the rounded size, so x=10.4
        // and w=5.6 give x0=10 and a right edge of 16.
        GuiComponent.m_93172_(poseStack, x0, y0, x0 + Math.round(w), y0 + Math.round(h),
                ColorUtil.withAlpha(rgb, Math.min(1.0F, alpha)));
    }

    /**
     * A white light sweep across a filled rect, done with plain fills: a solid {@value #SWEEP_WIDTH}-px
     * core (clipped to the rect) plus a dimmer {@value #SWEEP_WIDTH}-px trail behind it. Call every
     * frame while the sweep is underway.
     */
    public static void sweep(PoseStack poseStack, float x, float y, float w, float h, double startedAtMs,
            double durationMs, float alpha, double nowMs) {
        float p = HudBarMotion.sweepHead(startedAtMs, durationMs, nowMs);
        // A negative head means the sweep is not underway, so nothing is drawn.
        if (p < 0 || w <= 0)
            return;

        // The head travels from 3px left of the rect to 3px past its right edge. With x=10, w=40:
        // p=0 gives headX=7, p=0.5 gives 30 and p=1 gives 53.
        float headX = Math.round(x - 3 + (w + 6) * p);
        float right = x + w;

        // Core: the full slice, clipped to the fill.
        float coreLeft = Math.max(x, headX);
        float coreRight = Math.min(right, headX + SWEEP_WIDTH);
        // When the head is outside the rect, coreRight - coreLeft goes negative and fill draws
        // nothing. At headX=7 the core spans 10..9 and is skipped, while headX=30 gives the slice
        // 30..32.
        fill(poseStack, coreLeft, y, coreRight - coreLeft, h, 0xFFFFFF, alpha);

        // Dim trail behind the core: same width again, at SWEEP_TAIL_ALPHA the brightness.
        float trailLeft = Math.max(x, headX - SWEEP_WIDTH);
        float trailRight = Math.min(right, headX);
        // The trail sits directly left of the core. At headX=30 it covers 28..30, and it is fully
        // clipped once the head passes right+2.
        fill(poseStack, trailLeft, y, trailRight - trailLeft, h, 0xFFFFFF, alpha * SWEEP_TAIL_ALPHA);
    }

    /**
     * One part of a centred label: {@code text} drawn right of the previous part with a
     * {@code gapBefore}-px extra offset and an independent pop (scale overshoot). Parts animate
     * separately but lay out as one string.
     */
    public record TextPart(String text, int rgb, int borderRgb, double popAtMs, double popMs, float popStrength,
            int gapBefore) {

        /** A part in the bar kind's text colours, no pop and no gap. */
        public static TextPart of(String text, HudBarKind kind) {
            // The pop start is put far in the past with zero strength and a 1 ms duration, so the
            // part starts with no active pop.
            return new TextPart(text, kind.textRgb(), kind.borderRgb(), -1e9, 1.0, 0.0F, 0);
        }

        /** Same part, popping starting at {@code atMs} with the given strength and duration. */
        public TextPart popping(double atMs, double durationMs, float strength) {
            return new TextPart(text, rgb, borderRgb, atMs, durationMs, strength, gapBefore);
        }

        /** Same part, with {@code pixels} of extra space before it. */
        public TextPart gap(int pixels) {
            return new TextPart(text, rgb, borderRgb, popAtMs, popMs, popStrength, pixels);
        }
    }

    /** Width in pixels of a string at 1x in the default font. */
    public static float textWidth(String text) {
        return Minecraft.m_91087_().f_91062_.m_92895_(text);
    }

    /**
     * Draw a centred label: parts left-to-right with their individual pops on top of {@code scale},
     * the whole label centred on {@code centreX} and vertically centred on the glyph band starting at
     * {@code glyphTop}. Everything fades by {@code alpha}; nothing draws below {@value #MIN_TEXT_ALPHA}.
     */
    public static void drawCentred(PoseStack poseStack, List<TextPart> parts, float centreX, float glyphTop,
            float scale, float alpha, double nowMs) {
        if (alpha < MIN_TEXT_ALPHA)
            return;

        float totalWidth = 0;
        // Widths and gaps are summed unscaled. The scale is applied once when the starting cursor
        // is computed.
        for (TextPart part : parts)
            totalWidth += part.gapBefore() + textWidth(part.text());
        // Example: widths 20 and 10, a 4px gap before the second part and scale 2 give a total of
        // 34, so the cursor starts at centreX - 34.
        float cursor = centreX - (totalWidth * scale) / 2.0F;
        // A scaled glyph's visual height is GLYPH_HEIGHT * scale, so centring on the unscaled band
        // means offsetting by half the shrinkage — at scale = 1 this is a no-op.
        float descent = (GLYPH_HEIGHT - GLYPH_HEIGHT * scale) / 2.0F;
        // With scale 2, descent = (7 - 14) / 2 = -3.5, which lifts the label so its enlarged
        // glyphs straddle the band.
        float drawY = glyphTop + descent;

        for (TextPart part : parts) {
            cursor += part.gapBefore() * scale;
            float segmentWidth = textWidth(part.text()) * scale;
            // The pop multiplies the shared scale for this part only. It never moves the cursor,
            // so neighbouring parts keep their spacing while one pops.
            float pop = HudBarMotion.popScale(part.popAtMs(), part.popMs(), part.popStrength(), nowMs);

            // Scale about this part's centre; at scale 1 the origin is snapped to the pixel grid.
            float serifOn = scale == 1.0F ? Math.round(cursor) : cursor;
            float top = scale == 1.0F ? Math.round(drawY) : drawY;
            poseStack.m_85836_();
            poseStack.m_85837_(serifOn + segmentWidth / 2.0F, top + GLYPH_HEIGHT * scale / 2.0F, 0);
            poseStack.m_85841_(scale * pop, scale * pop, 1);
            poseStack.m_85837_(-textWidth(part.text()) / 2.0F, -GLYPH_HEIGHT / 2.0F, 0);
            // Only the overall alpha is checked against MIN_TEXT_ALPHA. Each part's colours get
            // the same alpha through ColorUtil.withAlpha.
            FontHelper.drawStringWithBorder(poseStack, part.text(), 0.0F, 0.0F, ColorUtil.withAlpha(part.rgb(), alpha),
                    ColorUtil.withAlpha(part.borderRgb(), alpha));
            // Paired with m_85836_ above, so each part's transform is undone before the next part
            // is positioned.
            poseStack.m_85849_();

            cursor += segmentWidth;
        }
    }
}

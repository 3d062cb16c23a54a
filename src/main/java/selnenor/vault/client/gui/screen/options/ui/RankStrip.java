/*
 * Draws the rank strip's parts onto a shared OptionsCanvas: a scaled rank numeral that also
 * reports its hover hit through OptionsInput, a gold track-and-fill Renown bar with a shimmer and
 * an additive tip glow from BoardDrawing, a painted HUD bar from HudBarArt, and a breathing gold
 * wash. Every method draws through the canvas pose and opacity, so callers set those up before
 * calling. The value from pop(), based on when a gain or rank bump happened, is passed to
 * drawBadge, drawBar and drawPaintedBar to lift the numeral and brighten the bar tips; pass 0 for
 * a settled strip.
 */
package selnenor.vault.client.gui.screen.options.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.render.hud.modern.HudBarArt;
import selnenor.vault.client.render.hud.modern.HudBarKind;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.List;

/**
 * Palette and shared drawing for the options rank strip: the rank badge numeral, the Renown progress
 * bar, the painted HUD bar and the ready-to-level pulse.
 */
public final class RankStrip {

    public static final int   BADGE_SIZE = 30;
    public static final int   BAR_HEIGHT = 7;
    public static final int PAINTED_BAR_HEIGHT = 10;
    public static final int   GAP        = 6;
    public static final int GOLD       = 0xFFD34D; // total-Renown frame + number + bar fill
    /** One-shot pop window, in ms. */
    public static final long RANK_POP_MS = 700L;
    private static final int GOLD_DARK  = 0xB9822A; // bar fill start / gradient shadow

    private static final int   SHIMMER_PIXELS_PER_SECOND = 40;
    private static final int   SHIMMER_GAP_PIXELS       = 16;
    private static final int   READY_PULSE_MS            = 1630;
    private static final int   FONT_HEIGHT               = 8;
    /** Glow radius for the renown bar's leading edge. */
    private static final float TIP_GLOW_RADIUS           = 10f;
    private static final int   PAINTED_BAR_END_WIDTH     = 4;
    private static final float PAINTED_BAR_END_BRIGHTEN  = 0.22f; // settled leading-edge glint
    private static final float PAINTED_BAR_END_POP_BRIGHTEN = 0.30f; // extra glint on a gain sweep

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final BoardDrawing glowDrawing;

    public RankStrip(OptionsCanvas canvas, OptionsInput input, BoardDrawing glowDrawing) {
        this.canvas = canvas;
        this.input = input;
        this.glowDrawing = glowDrawing;
    }

    /** The one-shot pop factor for a moment at {@code now}: 1 at {@code poppedAtMs}, easing to 0 after {@link #RANK_POP_MS}. */
    public static float pop(long now, long poppedAtMs) {
        // The time since the pop goes to GuiMotion.progress over RANK_POP_MS, and the result is
        // inverted, so the value falls as the 700 ms window runs out.
        return 1f - GuiMotion.progress(now - poppedAtMs, RANK_POP_MS);
    }

    /**
     * Draws the rank badge numeral centred in the badge square at {@code x}, {@code y}; returns the
     * badge's hover hit. The numeral scales down for longer numbers so it stays inside the badge.
     */
    public OptionsInput.Hit drawBadge(String id, float x, float y,
        String numeral, int digitsAtTripleScale, float pop) {
        // Triple scale up to digitsAtTripleScale characters, double for one more, single beyond that.
        int scale = numeral.length() <= digitsAtTripleScale ? 3
            : numeral.length() == digitsAtTripleScale + 1 ? 2 : 1;
        // Centres the numeral using its scaled text width. A numeral 11 px wide at scale 3 is 33
        // px and overhangs the 30 px badge, so it starts at x - 1.5 + 1 = x - 0.5.
        float textX = x + (BADGE_SIZE - canvas.textWidth(numeral) * scale) / 2f + 1f; // nudge right
        // The centring term is integer arithmetic: at scale 3 it is (30 - 24) / 2 = 3, and at
        // scale 1 it is (30 - 8) / 2 = 11. A full pop of 1 then raises the numeral by 3 px.
        float textY = y + (BADGE_SIZE - FONT_HEIGHT * scale) / 2 - Math.round(pop * 3f); // bump up on a rank bump
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        pose.m_85837_(textX, textY, 0);
        pose.m_85841_(scale, scale, 1f);
        // The numeral is drawn at the local origin because the position and scale were already
        // applied to the pose on the lines above.
        canvas.text(numeral, 0, 0, 0xFFFFFF, true);
        pose.m_85849_();
        // The hit covers the whole 30 px badge square at the unscaled position, whatever size the
        // numeral is drawn at.
        return input.hit(canvas, id, x, y, BADGE_SIZE, BADGE_SIZE);
    }

    /** Draws the bordered Renown progress bar spanning {@code startX}..{@code endX} at {@code y},
     *  filled to {@code fraction} (0..1), with a travelling shimmer on the fill and a warm leading-edge
     *  glow that brightens on a gain pop. */
    public void drawBar(long now, float startX, float endX, float y,
        float fraction, float pop) {
        // Uses the default 7 px height; the overload below takes any other bar height.
        drawBar(now, startX, endX, y, fraction, pop, BAR_HEIGHT);
    }

    public void drawBar(long now, float startX, float endX, float y,
        float fraction, float pop, int barHeight) {
        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, startX, y, endX - startX, barHeight);
        // The fill runs inside a 1 px border, so a 102 px span with fraction 0.25 gives round(100
        // * 0.25) = 25 px.
        int fillWidth = Math.round((endX - startX - 2) * fraction);
        // With no fill, only the empty track is drawn: there is no gloss, shimmer or tip glow.
        if (fillWidth <= 0) return;

        canvas.gradient(startX + 1, y + 1, fillWidth, barHeight - 2,
            ColorUtil.opaque(GOLD_DARK), ColorUtil.opaque(GOLD),
            ColorUtil.opaque(GOLD), ColorUtil.opaque(GOLD_DARK));

        // Thin top gloss line so the fill reads as a lit bar against the inset track.
        canvas.fill(startX + 1, y + 1, fillWidth, 1, 0xFFFFFF, 0.35f);

        // Travelling shimmer: a bright pixel column sweeps the filled span on a steady timer.
        long period = Math.max(1, fillWidth + SHIMMER_GAP_PIXELS);
        // The column moves 40 px per second and wraps every fill width plus 16 px. For example,
        // fill 25 gives period 41, and now = 10000 ms gives 400 % 41 = 31.
        long shimmerX = now * SHIMMER_PIXELS_PER_SECOND / 1000L % period;
        // Positions past the fill fall in the 16 px gap, so the sweep disappears briefly between
        // passes; in the example above, 31 >= 25 and nothing is drawn.
        if (shimmerX < fillWidth) {
            canvas.fill(startX + 1 + shimmerX, y + 1, 1, barHeight - 2, 0xFFFFFF, 0.6f);
        }

        // Warm leading-edge glow at the fill's tip — brighter on a pop, faint at rest.
        var glow = new BoardDrawing.Glow(startX + 1 + fillWidth, y + barHeight / 2f,
            TIP_GLOW_RADIUS, GOLD, 0.35f + pop * 0.4f, "renown_tip");
        // The tip glow is centred on the fill end at mid height (y + 3.5 for a 7 px bar). Its
        // alpha goes from 0.35 at rest to 0.75 at full pop, and it is drawn additively with the
        // canvas opacity.
        glowDrawing.drawGlowsAdditive(canvas.pose(), List.of(glow), canvas.opacity());
    }

    /**
     * Draws a painted HUD bar (fill on a rimmed frame) spanning {@code startX}..{@code endX}; the
     * leading-edge glint brightens on a gain pop.
     */
    public void drawPaintedBar(float startX, float endX, float y,
        float fraction, float pop, HudBarKind kind) {
        int width = Math.round(endX - startX);
        HudBarArt.drawFrameSpan(canvas.pose(), startX, y, width, canvas.opacity());
        // As in drawBar, the fill sits inside a 1 px rim; the width is rounded first so the frame
        // and the fill use the same integer span.
        int fillWidth = Math.round((width - 2) * fraction);
        if (fillWidth <= 0) return;
        HudBarArt.drawBarFillSpan(canvas.pose(), kind, startX, y, fillWidth, canvas.opacity());
        // The glint is at most 4 px wide and shrinks with a short fill; for example, a 3 px fill
        // is brightened entirely.
        int end = Math.min(PAINTED_BAR_END_WIDTH, fillWidth);
        // The glint is aligned to the right end of the fill. Its white alpha runs from 0.22 when
        // settled to 0.52 at full pop.
        canvas.fill(startX + 1 + fillWidth - end, y + 1, end, FONT_HEIGHT,
            0xFFFFFF, PAINTED_BAR_END_BRIGHTEN + pop * PAINTED_BAR_END_POP_BRIGHTEN);
    }

    /** Draws the faint full-frame ready-to-level pulse over the strip band at the current time. */
    public void drawReadyPulse(float x, float y, float width, float height) {
        float pulse = BoardAnimations.breathe(READY_PULSE_MS, 0);
        // The wash stays 1 px inside the band edges. Its alpha is 0.08 plus 0.15 times the breathe
        // value, so 0.23 when that value is 1.
        canvas.fill(x + 1, y + 1, width - 2, height - 2,
            GOLD, 0.08f + 0.15f * pulse);
    }
}

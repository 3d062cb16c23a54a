package selnenor.vault.client.gui.screen.canvas;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

/**
 * The "Inventory migrated" pop: two centred lines telling the player their items were moved
 * to the Vault Stash. The label rises, shrinks from a larger size into place, holds, and
 * fades at the end; with {@link GuiMotion} off it neither rises nor scales.
 */
public final class CanvasMigrationPop {
    public static final long DURATION_MS = 2600L;
    /** How far the label rises over the pop. */
    private static final float RISE = 10f;
    /** The label's starting scale, easing down to 1. */
    private static final float SCALE_FROM = 1.6f;
    /** The scale settles by {@code t = 1 / SCALE_SPEED}. */
    private static final float SCALE_SPEED = 3.5f;
    /** Fraction of the pop after which the label fades out. */
    private static final float FADE_FROM = 0.7f;
    private static final int LINE_HEIGHT = 11;
    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int YELLOW_RGB = 0xFFFF55;

    private CanvasMigrationPop() {
    }

    /** Whether a pop started at {@code startedAtMs} should still be drawn at {@code now};
     * {@link Long#MIN_VALUE} means no pop was started. */
    public static boolean isPlaying(long startedAtMs, long now) {
        long elapsed = now - startedAtMs;
        // The sentinel is checked explicitly, since now minus Long.MIN_VALUE overflows. A negative
        // elapsed (start in the future) is also not playing.
        return startedAtMs != Long.MIN_VALUE && elapsed >= 0 && elapsed < DURATION_MS;
    }

    public static void draw(OptionsCanvas canvas, long startedAtMs, long now, float centerX, float baseY) {
        if (!isPlaying(startedAtMs, now)) {
            return;
        }

        // t runs over [0, 1) for as long as the pop plays.
        float t = (now - startedAtMs) / (float) DURATION_MS;
        // The scale settles by t ≈ 0.29, about 740 ms into the 2600 ms pop.
        float scale = GuiMotion.isOff() ? 1f : Mth.m_14179_(
                Easing.EASE_OUT_BACK.calc(Mth.m_14036_(t * SCALE_SPEED, 0f, 1f)), SCALE_FROM, 1f);
        // A linear fade from t 0.7 (1820 ms) to 0 at the end. At t 0.85 alpha is 0.5.
        float alpha = t > FADE_FROM ? 1f - (t - FADE_FROM) / (1f - FADE_FROM) : 1f;
        float rise = GuiMotion.isOff() ? 0f : RISE * Easing.EASE_OUT_CUBIC.calc(t);
        float centerY = baseY - rise;

        canvas.pushOpacity(alpha);
        drawLine(canvas, new TextComponent("Inventory migrated")
                .m_130938_(style -> style.m_178520_(WHITE_RGB)), centerX, centerY, scale);
        drawLine(canvas, new TextComponent("and moved to ")
                .m_130938_(style -> style.m_178520_(WHITE_RGB))
                .m_7220_(new TextComponent("Vault Stash").m_130938_(style -> style.m_178520_(YELLOW_RGB))),
                centerX, centerY + LINE_HEIGHT * scale, scale);
        canvas.popOpacity();
    }

    /** Draws one label centred on its anchor, scaled about that centre. */
    private static void drawLine(OptionsCanvas canvas, Component line, float centerX, float centerY, float scale) {
        // Measured unscaled. The pose scale below applies to the -width / 2 offset too, so the
        // label stays centred.
        float width = canvas.font().m_92852_(line);
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        pose.m_85837_(centerX, centerY, 0);
        pose.m_85841_(scale, scale, 1f);
        // y -4 lifts the label so its middle sits near centerY.
        canvas.text(line, -width / 2f, -4, WHITE_RGB, true);
        pose.m_85849_();
    }
}

package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.util.TextUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * A count readout under a button: dark grey above zero, lighter grey at zero, the infinity sign for
 * creative players; a pulse pops the number from 1.5x back to 1.
 */
public final class CanvasButtonCount {

    private CanvasButtonCount() {
    }

    /** The pop animation length, ms. */
    public static final long POP_MS = 260L;

    /** The scale the number pops from. */
    public static final float POP_FROM = 1.5F;

    /** Color for a count above zero. */
    private static final int COUNT_RGB = 0x3F3F3F;
    /** Color for a zero count. */
    private static final int COUNT_ZERO_RGB = 0x8B8B8B;
    /** Compact labels longer than this drop their decimals. */
    private static final int MAX_LENGTH = 4;
    /** The label shown to creative players. */
    private static final String UNLIMITED_LABEL = "\u221E";

    public static boolean isUnlimited() {
        // With no local player the count is shown as a number.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_7500_();
    }

    public static String label(long count) {
        if (isUnlimited()) {
            return UNLIMITED_LABEL;
        }
        String compact = TextUtil.compactNumber(count);
        int decimal = compact.indexOf('.');
        // Only labels longer than 4 chars with a decimal are shortened: the part before '.' plus
        // the last char. A label "12.5K" would become "12K".
        if (compact.length() > MAX_LENGTH && decimal >= 0) {
            return compact.substring(0, decimal) + compact.charAt(compact.length() - 1);
        }
        return compact;
    }

    /** The count centered at {@code centerX}, scaling from {@code POP_FROM} down to 1 over
     * {@code POP_MS} after a pulse on {@code pulseKey}; idle it holds at 1. */
    public static void draw(OptionsCanvas canvas, OptionsInput input, String pulseKey, long count, float centerX,
            float y) {
        String label = label(count);
        float pop = input.pulseProgress(pulseKey, POP_MS);
        float scale = pop >= 0.0F ? Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(pop), POP_FROM, 1.0F) : 1.0F;
        // The color follows the count, not the label, so a creative player's zero still gets the
        // zero grey.
        int rgb = count > 0 ? COUNT_RGB : COUNT_ZERO_RGB;
        // Idle draws plain text with no pose change.
        if (scale == 1.0F) {
            canvas.textCentered(label, centerX, y, rgb, false);
            return;
        }
        // Scale about a point 4px below the label's top.
        canvas.pose().m_85836_();
        // Scaling about y + 4, with the text at -4, keeps the label's top aligned with y at rest
        // while it shrinks from 1.5x.
        canvas.pose().m_85837_(centerX, y + 4.0F, 0.0);
        canvas.pose().m_85841_(scale, scale, 1.0F);
        canvas.textCentered(label, 0.0F, -4.0F, rgb, false);
        canvas.pose().m_85849_();
    }
}

package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared label + thin bar layout for the Greed Rush HUD status blocks. Each block reports a
 * 0..1 value; only color and label vary with the caller.
 */
@OnlyIn(Dist.CLIENT)
public final class GreedHudStatusBlock {
    /** Total height of a status block. */
    public static final float HEIGHT = 19f;

    /** Offset below the block's top at which the label's vertical center sits. */
    public static final float LABEL_CENTER_BELOW_TOP = 3f;

    /** Offset below the block's top at which the detail's vertical center sits. */
    public static final float DETAIL_CENTER_BELOW_TOP = 15f;

    /** Horizontal extent of a thin bar, each way from the block's center. */
    public static final int LINE_HALF_WIDTH = 50;

    /** Thickness of a thin bar. */
    public static final int LINE_HEIGHT = 3;

    /**
     * The label is drawn at half scale so it fits above the line at offset 3.
     */
    private static final float LABEL_SCALE = .5f;
    private static final int LINE_TOP_BELOW_TOP = 7;
    private static final int LINE_BACK_ALPHA = 128;
    private static final int LINE_FILL_ALPHA = 200;

    private GreedHudStatusBlock() {}

    /** The small uppercase status label, tinted with {@code rgb}. */
    public static void drawLabel(PoseStack poseStack, Font font, String text, int rgb, float topY, float alpha) {
        // Locale.ROOT keeps the uppercasing the same in every client locale.
        TextComponent label = new TextComponent(text.toUpperCase(Locale.ROOT));
        label.m_6270_(Style.f_131099_.m_178520_(rgb));
        GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, label, 0f, topY + LABEL_CENTER_BELOW_TOP,
                LABEL_SCALE, alpha);
    }

    /**
     * The fixed-position mini line: back line and filled share. Returns the line's top y.
     */
    public static int drawLine(PoseStack poseStack, float topY, float filledShare, int fillRgb, float alpha) {
        // The line covers offsets 7..10 below the top, between the label center (3) and the detail
        // center (15).
        int lineTopY = Math.round(topY) + LINE_TOP_BELOW_TOP;
        // Only the alpha byte is set here, so the back line is black at half opacity times the
        // fade.
        GuiComponent.m_93172_(poseStack, -LINE_HALF_WIDTH, lineTopY, LINE_HALF_WIDTH, lineTopY + LINE_HEIGHT,
                Math.round(LINE_BACK_ALPHA * alpha) << 24);
        // Example: share 0.25 gives -50 + 25 = -25; the clamp keeps the fill within the back line.
        int fillEndX = -LINE_HALF_WIDTH + Math.round(LINE_HALF_WIDTH * 2f
                * Mth.m_14036_(filledShare, 0f, 1f));
        // An empty share draws no fill.
        if (fillEndX > -LINE_HALF_WIDTH) {
            // The caller's high byte is masked off so it cannot combine with the computed alpha.
            GuiComponent.m_93172_(poseStack, -LINE_HALF_WIDTH, lineTopY, fillEndX, lineTopY + LINE_HEIGHT,
                    Math.round(LINE_FILL_ALPHA * alpha) << 24 | (fillRgb & 0x00FFFFFF));
        }
        return lineTopY;
    }
}

/*
 * Draws a chat component as one line of text centred on a point, at a given scale and colour, with
 * fullbright light coordinates from LightmapHelper. The overload without a colour passes opaque
 * white to the full overload, which does all the work.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.LightmapHelper;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws text centred on a point, so call sites need no baseline math.
 */
@OnlyIn(Dist.CLIENT)
public final class HudCenteredText {

    /** Cap height of the vanilla font at scale 1. */
    public static final float FONT_CAP_HEIGHT = 7f;

    /**
     * Default colour for the shorter overload, with every channel at its maximum.
     */
    private static final int OPAQUE_WHITE = 0xFFFFFFFF;

    /**
     * The class only has static methods, so it is never instantiated.
     */
    private HudCenteredText() {
    }

    public static void draw(PoseStack matrix, Font font, MultiBufferSource buffers,
                            Component text, float centreX, float centreY, float scale) {
        draw(matrix, font, buffers, text, centreX, centreY, scale, OPAQUE_WHITE);
    }

    public static void draw(PoseStack matrix, Font font, MultiBufferSource buffers,
                            Component text, float centreX, float centreY, float scale, int argb) {
        FormattedCharSequence line = text.m_7532_();
        matrix.m_85836_();
        matrix.m_85837_(centreX, centreY, 0);
        matrix.m_85841_(scale, scale, 1f);
        // The text starts half of what font.m_92724_ returns for the line to the left and half of
        // FONT_CAP_HEIGHT above. For example, a value of 40 gives an x of -20, and y is always
        // -3.5.
        font.m_92733_(line, -font.m_92724_(line) / 2f, -FONT_CAP_HEIGHT / 2f, argb, true,
                matrix.m_85850_().m_85861_(), buffers, false, 0,
                LightmapHelper.getPackedFullbrightCoords());
        matrix.m_85849_();
    }
}

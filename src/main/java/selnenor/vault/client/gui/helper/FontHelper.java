package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text drawing helpers.
 */
public class FontHelper {

    /**
     * White text at the given opacity (0..1). The alpha never drops below 4, because the font
     * treats an alpha under 4 as opaque.
     */
    public static int fadedTextColor(float alpha) {
        int a = Math.max(4, Math.min(255, Math.round(alpha * 255.0F)));
        return (a << 24) | 0xFFFFFF;
    }

    /**
     * Draws the text with a one pixel border: the text in the border colour shifted one pixel in
     * each of the four directions, then the text itself on top.
     */
    public static void drawStringWithBorder(PoseStack poseStack, String text, float x, float y, int color, int borderColor) {
        Font font = Minecraft.m_91087_().f_91062_;
        font.m_92883_(poseStack, text, x - 1.0F, y, borderColor);
        font.m_92883_(poseStack, text, x + 1.0F, y, borderColor);
        font.m_92883_(poseStack, text, x, y - 1.0F, borderColor);
        font.m_92883_(poseStack, text, x, y + 1.0F, borderColor);
        font.m_92883_(poseStack, text, x, y, color);
    }

    public static void drawStringWithBorder(PoseStack poseStack, Component text, float x, float y, int color, int borderColor) {
        drawStringWithBorder(poseStack, text.m_7532_(), x, y, color, borderColor);
    }

    public static void drawStringWithBorder(PoseStack poseStack, FormattedCharSequence text, float x, float y, int color, int borderColor) {
        Font font = Minecraft.m_91087_().f_91062_;
        font.m_92877_(poseStack, text, x - 1.0F, y, borderColor);
        font.m_92877_(poseStack, text, x + 1.0F, y, borderColor);
        font.m_92877_(poseStack, text, x, y - 1.0F, borderColor);
        font.m_92877_(poseStack, text, x, y + 1.0F, borderColor);
        font.m_92877_(poseStack, text, x, y, color);
    }

    /**
     * The same border drawing into a buffer source, at full brightness.
     */
    public static void drawStringWithBorder(float x, float y, int color, int borderColor, FormattedCharSequence text, Minecraft minecraft, PoseStack poseStack, MultiBufferSource buffer) {
        Font font = minecraft.f_91062_;
        int light = LightmapHelper.getPackedFullbrightCoords();
        float[][] offsets = {{-1.0F, 0.0F}, {1.0F, 0.0F}, {0.0F, -1.0F}, {0.0F, 1.0F}};
        for (float[] offset : offsets) {
            font.m_92733_(text, x + offset[0], y + offset[1], borderColor, false, poseStack.m_85850_().m_85861_(), buffer, false, 0, light);
        }
        font.m_92733_(text, x, y, color, false, poseStack.m_85850_().m_85861_(), buffer, false, 0, light);
    }

    /**
     * Draws the text at the pose's origin, with or without the game's drop shadow.
     */
    public static void drawTextComponent(PoseStack poseStack, Component text, boolean shadow) {
        Font font = Minecraft.m_91087_().f_91062_;
        if (shadow) {
            font.m_92763_(poseStack, text, 0.0F, 0.0F, 0xFFFFFF);
        } else {
            font.m_92889_(poseStack, text, 0.0F, 0.0F, 0xFFFFFF);
        }
    }

}

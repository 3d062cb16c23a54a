// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.GuiComponent (only what the mod uses).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class GuiComponent {
    public static final ResourceLocation f_93096_ = new ResourceLocation("textures/gui/options_background.png");
    public static final ResourceLocation f_93098_ = new ResourceLocation("textures/gui/icons.png");
    private int blitOffset;

    /**
     * Minecraft fills this rectangle with the colour; this empty body, like the gradient fill
     * below, draws nothing.
     */
    public static void m_93172_(PoseStack poseStack, int minX, int minY, int maxX, int maxY, int color) {
    }

    protected void m_93179_(PoseStack poseStack, int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public static void m_93215_(PoseStack poseStack, Font font, Component text, int x, int y, int color) {
        font.m_92763_(poseStack, text, (float) (x - font.m_92852_(text) / 2), (float) y, color);
    }

    public static void m_93208_(PoseStack poseStack, Font font, String text, int x, int y, int color) {
        font.m_92750_(poseStack, text, (float) (x - font.m_92895_(text) / 2), (float) y, color);
    }

    public static void m_93236_(PoseStack poseStack, Font font, String text, int x, int y, int color) {
        font.m_92750_(poseStack, text, (float) x, (float) y, color);
    }

    public void m_93228_(PoseStack poseStack, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
        m_93143_(poseStack, x, y, this.blitOffset, (float) uOffset, (float) vOffset, uWidth, vHeight, 256, 256);
    }

    public static void m_93200_(PoseStack poseStack, int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    /**
     * Minecraft draws a textured quad here; this and the other blit bodies are empty, so nothing
     * is drawn.
     */
    public static void m_93143_(PoseStack poseStack, int x, int y, int blitOffset, float uOffset, float vOffset,
                                int uWidth, int vHeight, int textureHeight, int textureWidth) {
    }

    public static void m_93160_(PoseStack poseStack, int x, int y, int width, int height, float uOffset, float vOffset,
                                int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public static void m_93133_(PoseStack poseStack, int x, int y, float uOffset, float vOffset, int width, int height,
                                int textureWidth, int textureHeight) {
        m_93160_(poseStack, x, y, width, height, uOffset, vOffset, width, height, textureWidth, textureHeight);
    }

    public int m_93252_() {
        return this.blitOffset;
    }

}

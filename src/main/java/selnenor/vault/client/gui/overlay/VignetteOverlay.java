package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.VaultMod;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a tinted vignette over the whole screen: one screen-sized quad of a vignette texture,
 * coloured by a packed 0xRRGGBB value at the given alpha. The render state it changes is put back
 * afterwards, so HUD drawing that follows starts from the usual state.
 */
public final class VignetteOverlay {
    public static final ResourceLocation DEFAULT_VIGNETTE = VaultMod.id("textures/gui/vignette.png");

    private VignetteOverlay() {
    }

    public static void drawVignette(int rgb, float alpha, int width, int height) {
        drawVignette(rgb, alpha, width, height, DEFAULT_VIGNETTE);
    }

    /**
     * Nothing is drawn at an alpha of zero or less; alphas above one are drawn as one.
     */
    public static void drawVignette(int rgb, float alpha, int width, int height, ResourceLocation texture) {
        if (alpha <= 0.0F) {
            return;
        }
        RenderSystem.m_69458_(false);
        RenderSystem.m_69465_();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();

        float r = ((rgb >> 16) & 255) / 255.0F;
        float g = ((rgb >> 8) & 255) / 255.0F;
        float b = (rgb & 255) / 255.0F;
        RenderSystem.m_157429_(r, g, b, Math.min(1.0F, alpha));
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, texture);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buffer.m_5483_(0, height, -90.0).m_7421_(0.0F, 1.0F).m_5752_();
        buffer.m_5483_(width, height, -90.0).m_7421_(1.0F, 1.0F).m_5752_();
        buffer.m_5483_(width, 0, -90.0).m_7421_(1.0F, 0.0F).m_5752_();
        buffer.m_5483_(0, 0, -90.0).m_7421_(0.0F, 0.0F).m_5752_();
        tesselator.m_85914_();

        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();
        RenderSystem.m_69461_();
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
    }
}

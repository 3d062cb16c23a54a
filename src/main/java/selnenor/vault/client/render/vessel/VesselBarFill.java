package selnenor.vault.client.render.vessel;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * The Vessel's boss-bar fill: the greyscale {@code boss_bar_fill.png} body,
 * multiplied by a colour. The colour channels are divided by the art's body
 * grey so that the body comes out in the requested colour.
 */
public final class VesselBarFill {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/gui/vessel/boss_bar_fill.png");
    /**
     * The art's body grey as a share of 255. Dividing by it makes a body pixel come out at the
     * requested channel.
     */
    private static final float ART_BODY_GREY = 0.5019608f;

    /** Height of the fill art, in pixels. */
    public static final int HEIGHT = 6;
    /** The ghost band's colour. */
    public static final int GHOST_RGB = 0xfff3a1;
    /** The ghost band's alpha. */
    public static final float GHOST_ALPHA = 0.54901963f;

    /**
     * Static helpers only.
     */
    private VesselBarFill() {}

    /** The body over [fromX, toX) at (barLeft, y) - the fill's own left edge is barLeft. */
    public static void draw(PoseStack poseStack, int barLeft, int barWidth, int fromX, int toX, int y,
                            int rgb, float alpha) {
        // Bits 16, 8 and 0 give red, green and blue; anything above bit 23 is ignored.
        drawStretched(poseStack, TEXTURE, HEIGHT, barLeft, barWidth, fromX, toX, y,
                channel(rgb, 16), channel(rgb, 8), channel(rgb, 0), alpha);
    }

    /** The given art untinted at the given brightness, anchored at the bar's
     *  left edge and drawn up to toX. */
    public static void drawArt(PoseStack poseStack, ResourceLocation texture, int height, int barLeft, int barWidth,
                               int toX, int y, float brightness) {
        // Starting at barLeft makes the art sample from its left edge, at u = 0.
        drawStretched(poseStack, texture, height, barLeft, barWidth, barLeft, toX, y,
                brightness, brightness, brightness, 1.0f);
    }

    private static void drawStretched(PoseStack poseStack, ResourceLocation texture, int height, int barLeft,
                                      int barWidth, int fromX, int toX, int y, float red, float green, float blue,
                                      float alpha) {
        // An empty or reversed span, or a bar with no width, draws nothing.
        if (toX <= fromX || barWidth <= 0) {
            return;
        }

        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, texture);
        RenderSystem.m_157429_(red, green, blue, alpha);
        // The texture width is given as barWidth, so the art spans the whole bar and a partial
        // span samples its own slice. For example, barLeft 10, width 100 and a span from 40 to 70
        // draws 30 px starting at u = 30.
        GuiComponent.m_93133_(poseStack, fromX, y, (float) (fromX - barLeft), 0.0f, toX - fromX, height, barWidth, height);
        // The shader colour is shared state; setting it back to white keeps later draws untinted.
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /** The ghost band, with GHOST_ALPHA scaled by {@code alpha}. */
    public static void drawGhost(PoseStack poseStack, int barLeft, int barWidth, int fromX, int toX, int y, float alpha) {
        draw(poseStack, barLeft, barWidth, fromX, toX, y, VesselBarFill.GHOST_RGB, GHOST_ALPHA * alpha);
    }

    private static float channel(int rgb, int shift) {
        // A channel of 128 gives 1.0 and 255 gives about 1.99, so tints can exceed 1.
        return ((rgb >> shift) & 0xFF) / 255.0f / ART_BODY_GREY;
    }
}

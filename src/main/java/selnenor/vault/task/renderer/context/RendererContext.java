package selnenor.vault.task.renderer.context;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * What a renderer draws with: the pose stack, the partial tick, the buffers and the font.
 */
@OnlyIn(Dist.CLIENT)
public class RendererContext {
    /** Full sky and block light, so text in the world is not darkened. */
    protected static final int FULL_BRIGHT = 0xF000F0;

    private final PoseStack matrices;
    private final float tickDelta;
    private final MultiBufferSource.BufferSource bufferSource;
    private final Font font;

    public RendererContext(PoseStack matrices, float tickDelta, MultiBufferSource.BufferSource bufferSource, Font font) {
        this.matrices = matrices;
        this.tickDelta = tickDelta;
        this.bufferSource = bufferSource;
        this.font = font;
    }

    public PoseStack getMatrices() {
        return this.matrices;
    }

    public float getTickDelta() {
        return this.tickDelta;
    }

    public MultiBufferSource.BufferSource getBufferSource() {
        return this.bufferSource;
    }

    public Font getFont() {
        return this.font;
    }

    public void push() {
        this.matrices.m_85836_();
    }

    public void pop() {
        this.matrices.m_85849_();
    }

    public void translate(double x, double y, double z) {
        this.matrices.m_85837_(x, y, z);
    }

    /**
     * Draws the text at (x, y), its colour taken from its style (white without one).
     *
     * @param centered whether x is the middle of the text rather than its left edge
     * @param seeThrough whether the text shows through blocks in front of it
     */
    public void renderText(Component text, float x, float y, boolean centered, boolean seeThrough) {
        float left = centered ? x - this.font.m_92852_(text) / 2.0F : x;
        int color = text.m_7383_().m_131135_() == null ? 0xFFFFFF : text.m_7383_().m_131135_().m_131265_();
        this.font.m_92841_(text, left, y, color, false, this.matrices.m_85850_().m_85861_(),
                this.bufferSource, seeThrough, 0, FULL_BRIGHT);
    }
}

/*
 * Maps each glint blending style to a fixed pair of source and destination blend factors for
 * RenderSystem. Callers wrap a glint draw with setup and then clear, because setup changes blend
 * state and tint color that later draws would otherwise inherit.
 */
package selnenor.vault.item.render.glint;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

public enum GlintBlendMode {
    ADDITIVE(
            GlStateManager.SourceFactor.SRC_COLOR,
            GlStateManager.DestFactor.ONE
    ),
    TRANSLUCENT(
            GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
    ),
    MULTIPLY(
            GlStateManager.SourceFactor.DST_COLOR,
            GlStateManager.DestFactor.ZERO
    ),
    SCREEN(
            GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
            GlStateManager.DestFactor.ONE
    ),
    OVERLAY(
            GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE
    ),
    SOFT_LIGHT(
            GlStateManager.SourceFactor.DST_COLOR,
            GlStateManager.DestFactor.SRC_COLOR
    );

    private final GlStateManager.SourceFactor src;
    private final GlStateManager.DestFactor dst;

    GlintBlendMode(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        this.src = src;
        this.dst = dst;
    }

    /**
     * Turns blending on, applies this constant's factors, and sets the color to 1,1,1 with opacity
     * as its fourth component, which is how opacity reaches the draw.
     */
    public void setup(float opacity) {
        RenderSystem.m_69478_();
        RenderSystem.m_69408_(src, dst);
        RenderSystem.m_157429_(1, 1, 1, opacity);
    }

    /**
     * Undoes setup. The color goes back to 1,1,1,1, so the next draw is not faded by the glint's
     * opacity.
     */
    public void clear() {
        RenderSystem.m_69453_();
        RenderSystem.m_69461_();
        RenderSystem.m_157429_(1, 1, 1, 1);
    }
}

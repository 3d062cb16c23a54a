/*
 * Pairs of blend factors for drawing a glint layer: setup enables blending with the mode's factors
 * and applies the given opacity as alpha, and clear must follow it to restore default blending and
 * full opacity.
 */
package selnenor.vault.item.render.core;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

public enum GlintBlendMode {

    /**
     * ADDITIVE adds the source colour onto what is already drawn; TRANSLUCENT mixes by source
     * alpha.
     */
    ADDITIVE(GlStateManager.SourceFactor.SRC_COLOR, GlStateManager.DestFactor.ONE),
    TRANSLUCENT(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

    private final GlStateManager.SourceFactor src;
    private final GlStateManager.DestFactor dst;

    GlintBlendMode(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        this.src = src;
        this.dst = dst;
    }

    public void setup(float opacity) {
        RenderSystem.m_69478_();
        RenderSystem.m_69408_(this.src, this.dst);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, opacity);
    }

    public void clear() {
        RenderSystem.m_69453_();
        RenderSystem.m_69461_();
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
    }
}

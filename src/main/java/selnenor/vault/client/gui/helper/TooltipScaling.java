/*
 * Works out a tooltip scale relative to the current GUI scale from a mod option. It also provides
 * helpers that apply this scale to the shared model-view stack and that convert screen values into
 * the scaled space. Callers read currentFactor once, push the scale, draw, map coordinates with
 * the same factor and then pop.
 */
package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.init.ModOptions;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The scale factor applied to Vault tooltips, derived from the {@link ModOptions#TOOLTIP_GUI_SCALE}
 * option. The factor is relative to the current GUI scale. Consumers render at the factor and map
 * screen values into tooltip space via {@link #toTooltipSpace}.
 */
@OnlyIn(Dist.CLIENT)
public final class TooltipScaling {

    /** The option value meaning "match the GUI scale". */
    public static final int SAME_AS_GUI = 0;

    private TooltipScaling() {}

    /** The largest GUI scale available on the current display. */
    public static int largestGuiScale() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.m_91268_().m_85385_(0, minecraft.m_91390_());
    }

    /**
     * The factor to render tooltips at: the option value divided by the current GUI scale. {@link
     * #SAME_AS_GUI} or any value above the largest GUI scale resolves to 1.
     */
    public static float currentFactor() {
        int tooltipGuiScale = ModOptions.TOOLTIP_GUI_SCALE.getValue().intValue();
        // An option larger than the display can fit is not used and falls back to 1, just as
        // SAME_AS_GUI does.
        if (tooltipGuiScale == SAME_AS_GUI || tooltipGuiScale > largestGuiScale()) {
            return 1.0F;
        }
        Window window = Minecraft.m_91087_().m_91268_();
        // For example, an option of 2 at a current GUI scale of 4 gives 0.5, which draws tooltips
        // at half size.
        return (float) (tooltipGuiScale / window.m_85449_());
    }

    /** Whether the factor differs from 1. */
    public static boolean isScaled(float factor) {
        // An exact comparison works because both fallback paths return the literal 1.0F.
        return factor != 1.0F;
    }

    /**
     * Pushes a scale of {@code factor} around the origin onto the model-view stack; the caller must
     * pop it with {@link #popScale()} once rendering is done.
     */
    public static void pushScale(float factor) {
        PoseStack modelView = RenderSystem.m_157191_();
        modelView.m_85836_();
        // Z stays at 1, so depth is not scaled.
        modelView.m_85841_(factor, factor, 1.0F);
        RenderSystem.m_157182_();
    }

    public static void popScale() {
        // Must match exactly one earlier pushScale, because an unmatched pop would remove a matrix
        // that some other code pushed.
        RenderSystem.m_157191_().m_85849_();
        RenderSystem.m_157182_();
    }

    /**
     * Maps a screen-space value into tooltip space. Identity when the factor is 1.
     */
    public static int toTooltipSpace(int screenValue, float factor) {
        // Dividing by the factor undoes the scale: at a factor of 0.5, a screen value of 100 maps
        // to 200 in tooltip space.
        return isScaled(factor) ? Math.round(screenValue / factor) : screenValue;
    }
}

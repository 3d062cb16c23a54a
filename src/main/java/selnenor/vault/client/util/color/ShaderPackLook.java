/*
 * Recolours RGB channels and alpha for use while a shader pack is in use, as reported by the
 * Oculus integration. Each channel is pushed away from the colour's weighted luma by a saturation
 * factor, scaled by a brightness factor and clamped to 0..255. Alpha is scaled by OPACITY and
 * clamped.
 */
package selnenor.vault.client.util.color;

import selnenor.vault.integration.IntegrationOculus;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ShaderPackLook {
    private static final float BRIGHTNESS = 0.5F;
    private static final float SATURATION = 1.4F;
    private static final float OPACITY = 1.15F;
    private static final float LUMA_RED = 0.299F;
    private static final float LUMA_GREEN = 0.587F;
    private static final float LUMA_BLUE = 0.114F;

    private ShaderPackLook() {
    }

    public static boolean isActive() {
        return IntegrationOculus.isShaderPackInUse();
    }

    /**
     * channel must be the value of one of the three components, not an index. For example, 200,
     * 100, 50 with channel 200 gives luma 124.2 and saturated 230.32, which times 0.5 rounds to
     * 115.
     */
    public static int shadeChannel(int red, int green, int blue, int channel) {
        return shade(red, green, blue, channel, BRIGHTNESS, SATURATION);
    }

    public static int shadeRgb(int rgb, float brightness, float saturation) {
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        // Each channel is shaded and clamped separately, so no value spills into a neighbouring
        // byte; the top byte of the result is always zero, dropping any input alpha.
        return (shade(red, green, blue, red, brightness, saturation) << 16)
                | (shade(red, green, blue, green, brightness, saturation) << 8)
                | shade(red, green, blue, blue, brightness, saturation);
    }

    // scales the channel's distance from the luma, then applies brightness
    private static int shade(int red, int green, int blue, int channel, float brightness, float saturation) {
        float luma = LUMA_RED * red + LUMA_GREEN * green + LUMA_BLUE * blue;
        float saturated = luma + (channel - luma) * saturation;
        return Mth.m_14045_(Math.round(saturated * brightness), 0, 255);
    }

    public static int shadeAlpha(int alpha) {
        // For example, 240 becomes 276 and is clamped to 255.
        return Mth.m_14045_(Math.round(alpha * OPACITY), 0, 255);
    }

    public static float shadeAlpha(float alpha) {
        return Mth.m_14036_(alpha * OPACITY, 0.0F, 1.0F);
    }
}

package selnenor.vault.client.util.color;

/**
 * Colour arithmetic on packed ints. RGB values are 0xRRGGBB; ARGB values carry alpha in the top
 * byte. Unless a method says otherwise, results are plain RGB with the alpha byte cleared.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    private static int channel(int color, int shift) {
        return (color >> shift) & 0xFF;
    }

    private static int clampChannel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Linear mix from {@code from} (t = 0) to {@code to} (t = 1), channel by channel.
     */
    public static int mixRgb(int from, int to, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int r = clampChannel(channel(from, 16) + (channel(to, 16) - channel(from, 16)) * t);
        int g = clampChannel(channel(from, 8) + (channel(to, 8) - channel(from, 8)) * t);
        int b = clampChannel(channel(from, 0) + (channel(to, 0) - channel(from, 0)) * t);
        return rgb(r, g, b);
    }

    /**
     * Weighted blend: {@code ratio} of the first colour and the rest of the second, so ratio 1
     * gives {@code first} and ratio 0 gives {@code second}. The alpha bytes blend the same way.
     */
    public static int blendColors(int first, int second, float ratio) {
        ratio = Math.max(0f, Math.min(1f, ratio));
        float inverse = 1f - ratio;
        int a = clampChannel(channel(first, 24) * ratio + channel(second, 24) * inverse);
        int r = clampChannel(channel(first, 16) * ratio + channel(second, 16) * inverse);
        int g = clampChannel(channel(first, 8) * ratio + channel(second, 8) * inverse);
        int b = clampChannel(channel(first, 0) * ratio + channel(second, 0) * inverse);
        return (a << 24) | rgb(r, g, b);
    }

    /**
     * The RGB colour with the given alpha (0..1, clamped) in the top byte.
     */
    public static int withAlpha(int rgb, float alpha) {
        return (clampChannel(alpha * 255f) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * The RGB colour with full alpha.
     */
    public static int opaque(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /**
     * Moves the colour {@code share} of the way toward white.
     */
    public static int liftTowardWhite(int rgb, float share) {
        return mixRgb(rgb, 0xFFFFFF, share);
    }

    /**
     * Multiplies each RGB channel by {@code factor}, clamped to 0..255.
     */
    public static int scaleRgb(int rgb, double factor) {
        return rgb(clampChannel((float) (channel(rgb, 16) * factor)), clampChannel((float) (channel(rgb, 8) * factor)), clampChannel((float) (channel(rgb, 0) * factor)));
    }

    /**
     * Swaps the red and blue bytes, keeping alpha and green (image pixels are stored ABGR).
     */
    public static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
    }

    public static int abgrToArgb(int abgr) {
        return argbToAbgr(abgr);
    }

    /**
     * Relative luminance (sRGB, 0..1) of an RGB colour.
     */
    public static double luminance(int rgb) {
        return 0.2126 * linear(channel(rgb, 16)) + 0.7152 * linear(channel(rgb, 8)) + 0.0722 * linear(channel(rgb, 0));
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * The contrast ratio of two colours, from 1 (same) to 21 (black on white).
     */
    public static double contrast(int first, int second) {
        double l1 = luminance(first);
        double l2 = luminance(second);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    /**
     * Whether dark text reads better than light text on this background: true when its contrast
     * with black beats its contrast with white.
     */
    public static boolean isLightBackground(int rgb) {
        return contrast(rgb, 0x000000) > contrast(rgb, 0xFFFFFF);
    }

    /**
     * The colour, moved toward black on a light background or toward white on a dark one in
     * small steps, until it reaches {@code minimumContrast} against the background. A colour that
     * already reads is returned unchanged (as RGB).
     */
    public static int readableOn(int rgb, int background, double minimumContrast) {
        rgb &= 0xFFFFFF;
        int target = isLightBackground(background) ? 0x000000 : 0xFFFFFF;
        int result = rgb;
        for (int step = 1; step <= 20 && contrast(result, background) < minimumContrast; step++) {
            result = mixRgb(rgb, target, step / 20f);
        }
        return result;
    }

    /**
     * RGB to {hue, saturation, lightness}, each 0..1.
     */
    public static float[] rgbToHsl(int rgb) {
        float r = channel(rgb, 16) / 255f;
        float g = channel(rgb, 8) / 255f;
        float b = channel(rgb, 0) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2f;
        float h = 0f;
        float s = 0f;
        if (max != min) {
            float d = max - min;
            s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
            if (max == r) {
                h = (g - b) / d + (g < b ? 6f : 0f);
            } else if (max == g) {
                h = (b - r) / d + 2f;
            } else {
                h = (r - g) / d + 4f;
            }
            h /= 6f;
        }
        return new float[] {h, s, l};
    }

    /**
     * {hue, saturation, lightness} (each 0..1) to RGB.
     */
    public static int hslToRgb(float h, float s, float l) {
        if (s <= 0f) {
            int v = clampChannel(l * 255f);
            return rgb(v, v, v);
        }
        float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
        float p = 2f * l - q;
        return rgb(clampChannel(hue(p, q, h + 1f / 3f) * 255f), clampChannel(hue(p, q, h) * 255f), clampChannel(hue(p, q, h - 1f / 3f) * 255f));
    }

    private static float hue(float p, float q, float t) {
        if (t < 0f) t += 1f;
        if (t > 1f) t -= 1f;
        if (t < 1f / 6f) return p + (q - p) * 6f * t;
        if (t < 1f / 2f) return q;
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f;
        return p;
    }

}

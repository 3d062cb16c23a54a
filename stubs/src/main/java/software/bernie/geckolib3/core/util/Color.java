// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.util.Color (only what the mod uses).
package software.bernie.geckolib3.core.util;

/** A packed ARGB colour. */
public final class Color {
    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color ofRGBA(int r, int g, int b, int a) {
        return new Color((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    public int getRed() {
        return this.argb >> 16 & 0xFF;
    }

    public int getGreen() {
        return this.argb >> 8 & 0xFF;
    }

    public int getBlue() {
        return this.argb & 0xFF;
    }

    public int getAlpha() {
        return this.argb >>> 24;
    }
}

/*
 * Names three heat tiers of the brazier and gives each a display name and two RGB colours, which
 * feed a shifting tint and a set of ember colours.
 */
package selnenor.vault.core.vault.objective.brazier;

import selnenor.vault.client.util.color.ColorUtil;

public enum BrazierHeatTier {

    WARM("Warm", 0xFFAA33, 0xFFAA33),
    HOT("Hot", 0xFF5533, 0xFF5533),
    BLAZING("Blazing", 0xFF2A1A, 0xFF8C1A);

    public static final long SHIFT_PERIOD_MS = 1200L;

    private static final BrazierHeatTier[] TIERS = values();

    private final String displayName;
    private final int firstRgb;
    private final int secondRgb;

    BrazierHeatTier(String displayName, int firstRgb, int secondRgb) {
        this.displayName = displayName;
        this.firstRgb = firstRgb;
        this.secondRgb = secondRgb;
    }

    public String displayName() {
        return this.displayName;
    }

    /**
     * When both colours are the same, returns that colour directly and never calls the mix, so a
     * shift value has no effect.
     */
    public int rgbAtShift(float shift) {
        if (this.firstRgb == this.secondRgb) {
            return this.firstRgb;
        }

        return ColorUtil.mixRgb(this.firstRgb, this.secondRgb, shift);
    }

    public int[] emberColors() {
        return new int[] { this.firstRgb, this.secondRgb, ColorUtil.mixRgb(this.firstRgb, 0xFFFFFF, 0.3f) };
    }

    public static BrazierHeatTier byOrdinal(int ordinal) {
        // An ordinal outside the range, such as -1 or 3, falls back to WARM instead of throwing.
        return ordinal >= 0 && ordinal < TIERS.length ? TIERS[ordinal] : WARM;
    }
}

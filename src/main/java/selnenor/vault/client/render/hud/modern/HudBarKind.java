package selnenor.vault.client.render.hud.modern;

/**
 * Every bar the modern hud draws, with its fill tint, number color, border color and the
 * colors of its pixel shards. The ordinal picks the bar's row in the atlas.
 */
public enum HudBarKind {

    /**
     * Arguments are the tint, number color and rim color, then one or more shard colors. The
     * ordinal sets the atlas rows, which are painted from values(), so reordering constants moves
     * rows consistently.
     */
    HEALTH(0xD62A2E, 0xFFD5CF, 0x4A0A0E, 0xFF6E64, 0xD62A2E, 0xFFFFFF),
    HEALTH_TRAIL(0xF0A69E, 0xFFD5CF, 0x4A0A0E, 0xFFD5CF),
    POISON(0x8EB82E, 0xE8F8B4, 0x2B3A06, 0xC2E35A, 0x8EB82E, 0xFFFFFF),
    WITHER(0x585858, 0xDADADA, 0x1A1A1A, 0x8A8A8A, 0x4C4C4C),
    ABSORPTION(0xF0C02E, 0xFFE36C, 0x3E3000, 0xFFE680, 0xF0C02E, 0xFFFFFF),
    CORRUPTION(0x8034B4, 0xE6C8FF, 0x2A0A3E, 0xB27AE0, 0x8034B4),
    MANA_SHIELD(0x50C8E6, 0xD2F4FF, 0x0A2E3A, 0x9AE4F4, 0x50C8E6),
    MANA(0x3480EC, 0xD8ECFF, 0x0C2558, 0x7FB8FF, 0x3480EC, 0xFFFFFF),
    MANA_TRAIL(0xA6D4FF, 0xD8ECFF, 0x0C2558, 0xD8ECFF),
    VAULT(0xF4D234, 0xFFE637, 0x3C3400, 0xFFF29A, 0xFFE637, 0xFFFFFF),
    VANILLA(0x74D22C, 0x80FF20, 0x173A00, 0xB8F57A, 0x74D22C, 0xFFFFFF),
    REPUTATION(0xEEA60A, 0xFCBA03, 0x3A2A00, 0xFFD45A, 0xF0A80A, 0xFFFFFF);

    private final int tintRgb;
    private final int textRgb;
    private final int borderRgb;
    private final int[] shardRgbs;

    /**
     * Shard colors are picked by index modulo their count, so every kind needs at least one.
     */
    HudBarKind(int tintRgb, int textRgb, int borderRgb, int ...shardRgbs) {
        this.tintRgb = tintRgb;
        this.textRgb = textRgb;
        this.borderRgb = borderRgb;
        this.shardRgbs = shardRgbs;
    }

    /** Color the art's face grey maps to when the fill is tinted. */
    public int tintRgb() {
        return this.tintRgb;
    }

    /** Color of the bar's centered number. */
    public int textRgb() {
        return this.textRgb;
    }

    /** The bar's rim color. */
    public int borderRgb() {
        return this.borderRgb;
    }

    /** Colors the bar's pixel shards cycle through. */
    public int[] shardRgbs() {
        return this.shardRgbs;
    }
}

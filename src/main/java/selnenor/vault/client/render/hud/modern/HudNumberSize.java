package selnenor.vault.client.render.hud.modern;

/**
 * Size of the numbers drawn on the hud bars; HIDDEN draws none.
 */
public enum HudNumberSize {
    NORMAL(1f), SMALL(0.6f), HIDDEN(0f);

    private final float scale;

    HudNumberSize(float scale) {
        this.scale = scale;
    }

    public float scale() {
        return this.scale;
    }

    /**
     * Judged by the constant, not by its scale; only HIDDEN has scale 0.
     */
    public boolean isShown() {
        return this != HIDDEN;
    }
}

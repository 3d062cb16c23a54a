package selnenor.vault.client.gui.screen.summary.element;

/**
 * How far a stat title is pushed right, in pixels.
 */
public enum IndentLevel {
    NONE(0);

    private final int pixels;

    IndentLevel(int pixels) {
        this.pixels = pixels;
    }

    public int getPixels() {
        return this.pixels;
    }
}

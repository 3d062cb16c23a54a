package selnenor.vault.client.gui.framework.text;

/**
 * Where each line sits across the width it is given.
 */
public enum TextAlign {
    LEFT,
    CENTER,
    RIGHT;

    /**
     * The x of a line of the given width inside the available width, from its left edge.
     */
    public int offset(int lineWidth, int availableWidth) {
        return switch (this) {
            case LEFT -> 0;
            case CENTER -> (availableWidth - lineWidth) / 2;
            case RIGHT -> availableWidth - lineWidth;
        };
    }
}

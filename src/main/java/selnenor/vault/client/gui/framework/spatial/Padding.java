package selnenor.vault.client.gui.framework.spatial;

/**
 * Space kept free inside an element's edges, in GUI pixels.
 */
public record Padding(int left, int right, int top, int bottom) {

    public static final Padding ZERO = new Padding(0, 0, 0, 0);

    /**
     * The same padding on the left and right, and the same on the top and bottom.
     */
    public static Padding of(int horizontal, int vertical) {
        return new Padding(horizontal, horizontal, vertical, vertical);
    }

    public static Padding of(int left, int right, int top, int bottom) {
        return new Padding(left, right, top, bottom);
    }

    public int horizontal() {
        return this.left + this.right;
    }

    public int vertical() {
        return this.top + this.bottom;
    }

}

/*
 * Links a HUD element's pin point to an Alignment pair through nine constants. Each constant
 * stores a display label plus a horizontal and a vertical alignment. shareX and shareY turn those
 * into screen fractions of 0, 0.5 or 1, and nearest snaps a point to the anchor for its third of
 * the screen. The two of lookups go the other way, from an alignment pair back to its constant.
 */
package selnenor.vault.client.hud;

import selnenor.vault.util.Alignment;

/**
 * One of nine screen points a HUD element can be pinned to, as a horizontal and vertical alignment.
 */
public enum HudAnchor {
    /**
     * Each horizontal and vertical pair appears exactly once, which is why of finds at most one
     * constant for a pair.
     */
    TOP_LEFT("Top left", Alignment.Horizontal.LEFT, Alignment.Vertical.TOP),
    TOP("Top", Alignment.Horizontal.CENTER, Alignment.Vertical.TOP),
    TOP_RIGHT("Top right", Alignment.Horizontal.RIGHT, Alignment.Vertical.TOP),
    LEFT("Left", Alignment.Horizontal.LEFT, Alignment.Vertical.MIDDLE),
    CENTRE("Centre", Alignment.Horizontal.CENTER, Alignment.Vertical.MIDDLE),
    RIGHT("Right", Alignment.Horizontal.RIGHT, Alignment.Vertical.MIDDLE),
    BOTTOM_LEFT("Bottom left", Alignment.Horizontal.LEFT, Alignment.Vertical.BOTTOM),
    BOTTOM("Bottom", Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM),
    BOTTOM_RIGHT("Bottom right", Alignment.Horizontal.RIGHT, Alignment.Vertical.BOTTOM);

    private final String label;
    private final Alignment.Horizontal horizontal;
    private final Alignment.Vertical vertical;

    HudAnchor(String label, Alignment.Horizontal horizontal, Alignment.Vertical vertical) {
        this.label = label;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public String label() {
        return this.label;
    }

    public Alignment.Horizontal horizontal() {
        return this.horizontal;
    }

    public Alignment.Vertical vertical() {
        return this.vertical;
    }

    /** The fraction along the screen's x axis this anchor sits at. */
    public float shareX() {
        // For example, RIGHT gives 1.0, which puts the anchor at x 320 on a 320-wide screen.
        return switch (this.horizontal) {
            case LEFT -> 0.0F;
            case CENTER -> 0.5F;
            case RIGHT -> 1.0F;
        };
    }

    /** The fraction down the screen's y axis this anchor sits at. */
    public float shareY() {
        return switch (this.vertical) {
            case TOP -> 0.0F;
            case MIDDLE -> 0.5F;
            case BOTTOM -> 1.0F;
        };
    }

    public Alignment toAlignment() {
        return new Alignment(this.horizontal, this.vertical);
    }

    public static HudAnchor of(Alignment alignment) {
        return of(alignment.getHorizontal(), alignment.getVertical());
    }

    public static HudAnchor of(Alignment.Horizontal horizontal, Alignment.Vertical vertical) {
        // A linear scan over the nine constants; because each pair is unique, the first match is
        // the only one.
        for (HudAnchor anchor : values()) {
            if (anchor.horizontal == horizontal && anchor.vertical == vertical) {
                return anchor;
            }
        }

        // Reached only for a pair that none of the nine constants uses.
        throw new IllegalArgumentException("No HUD anchor for " + horizontal + " " + vertical);
    }

    /**
     * The anchor nearest a point on the screen, splitting each axis into thirds — so a point near the middle of the
     * top edge maps to {@link #TOP}.
     */
    public static HudAnchor nearest(float centreX, float centreY, int screenWidth, int screenHeight) {
        // Values that land exactly on a boundary go to CENTER: on a 300-wide screen, x 100 is not
        // below 100 and x 200 is not above 200, so both give CENTER, while x 201 gives RIGHT.
        Alignment.Horizontal horizontal = centreX < screenWidth / 3.0F
                ? Alignment.Horizontal.LEFT
                : centreX > screenWidth * 2.0F / 3.0F ? Alignment.Horizontal.RIGHT : Alignment.Horizontal.CENTER;
        // Uses the same thirds rule vertically, so the boundary rows fall into MIDDLE.
        Alignment.Vertical vertical = centreY < screenHeight / 3.0F
                ? Alignment.Vertical.TOP
                : centreY > screenHeight * 2.0F / 3.0F ? Alignment.Vertical.BOTTOM : Alignment.Vertical.MIDDLE;
        return of(horizontal, vertical);
    }
}

/*
 * Turns a stored anchor, pivot and offset into a top-left corner for a given element and screen
 * size, and turns a corner back into an anchor-plus-offset position.
 */
package selnenor.vault.client.hud;

import selnenor.vault.client.render.HudPosition;

/**
 * A resting place for a piece. The first point is where it relates to the
 * screen, the second is the part of the piece that sits there. With equal
 * anchors the maths reduces to {@code left = ax * (screenW - width) + x}.
 */
public record HudSpot(HudAnchor screenAnchor, HudAnchor pivot, float offsetX, float offsetY) {

    /** A spot anchored and pivoted at the same point. */
    public static HudSpot at(HudAnchor anchor, float offsetX, float offsetY) {
        return new HudSpot(anchor, anchor, offsetX, offsetY);
    }

    /** Stacks above the hotbar, with {@code pivot} picking which part of the piece hangs off it. */
    public static HudSpot aboveHotbar(HudAnchor pivot, float offsetX, float offsetY) {
        return new HudSpot(HudAnchor.BOTTOM, pivot, offsetX, offsetY);
    }

    public static HudSpot of(HudPosition position) {
        // Uses one anchor for both points, matching the equal-anchor formula PieceEntry applies to
        // saved positions.
        return at(HudAnchor.of(position.getScreenAnchor()), position.getOffsetX(), position.getOffsetY());
    }

    public float left(int width, int screenWidth) {
        // For example, with both shares 0.5, screenWidth 400, width 100 and offsetX 10, this gives
        // 200 + 10 - 50 = 160.
        return screenAnchor.shareX() * screenWidth + offsetX - pivot.shareX() * width;
    }

    public float top(int height, int screenHeight) {
        return screenAnchor.shareY() * screenHeight + offsetY - pivot.shareY() * height;
    }

    /**
     * Converts a concrete top-left position back into the stored anchor and offset.
     */
    public static HudPosition positionForTopLeft(float left, float top, int width, int height,
                                                 int screenWidth, int screenHeight, HudAnchor anchor) {
        // Inverse of the equal-anchor formula, rounded to whole pixels: with share 0.5, left 160,
        // width 100 and screenWidth 400 the offset is 160 + 50 - 200 = 10.
        float offsetX = Math.round(left + anchor.shareX() * width - anchor.shareX() * screenWidth);
        float offsetY = Math.round(top + anchor.shareY() * height - anchor.shareY() * screenHeight);
        return new HudPosition(anchor.toAlignment(), offsetX, offsetY);
    }
}

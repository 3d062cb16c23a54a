package selnenor.vault.client.gui.framework.spatial.spi;

import selnenor.vault.client.gui.framework.spatial.Spatials;

/**
 * A rectangle placed on screen: a position plus a size.
 */
public interface ISpatial extends IPosition, ISize {

    /**
     * A new mutable spatial with this one's position and size.
     */
    default IMutableSpatial copy() {
        return Spatials.copy(this);
    }

    default int left() {
        return this.x();
    }

    default int top() {
        return this.y();
    }

    /**
     * The x just past the right edge.
     */
    default int right() {
        return this.x() + this.width();
    }

    /**
     * The y just past the bottom edge.
     */
    default int bottom() {
        return this.y() + this.height();
    }

    /**
     * Whether the point lies inside; the left and top edges are inside, the right and bottom
     * edges are not.
     */
    default boolean contains(double x, double y) {
        return x >= this.x() && x < this.right() && y >= this.y() && y < this.bottom();
    }

}

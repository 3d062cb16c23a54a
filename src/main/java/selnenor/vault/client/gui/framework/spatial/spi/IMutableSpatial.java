/*
 * Implementations supply five setters (positionX, positionY, positionZ, width and height) plus the
 * getters from ISpatial. Every default method here is built from those, so an implementation only
 * has to store values. Relative methods read the current value, add to it and set the sum. Every
 * method changes the receiver in place and returns it, so calls chain on one object.
 */
package selnenor.vault.client.gui.framework.spatial.spi;

/**
 * A spatial whose position and size can be set in place. Every setter returns this spatial so
 * calls chain: {@code Spatials.positionXY(4, 8).size(16, 16)}.
 */
public interface IMutableSpatial extends ISpatial {

    IMutableSpatial positionX(int x);

    IMutableSpatial positionY(int y);

    IMutableSpatial positionZ(int z);

    /**
     * Leaves the current z as it is.
     */
    default IMutableSpatial positionXY(int x, int y) {
        return this.positionX(x).positionY(y);
    }

    default IMutableSpatial positionXYZ(int x, int y, int z) {
        return this.positionX(x).positionY(y).positionZ(z);
    }

    default IMutableSpatial positionXY(IPosition position) {
        return this.positionXY(position.x(), position.y());
    }

    default IMutableSpatial positionXYZ(IPosition position) {
        return this.positionXYZ(position.x(), position.y(), position.z());
    }

    IMutableSpatial width(int width);

    IMutableSpatial height(int height);

    /**
     * Takes the other size's width.
     */
    default IMutableSpatial width(ISize size) {
        return this.width(size.width());
    }

    /**
     * Takes the other size's height.
     */
    default IMutableSpatial height(ISize size) {
        return this.height(size.height());
    }

    default IMutableSpatial size(int width, int height) {
        return this.width(width).height(height);
    }

    default IMutableSpatial size(ISize size) {
        return this.size(size.width(), size.height());
    }

    /**
     * A relative move: x 10 with translateX(5) becomes 15. The sum wraps on int overflow, as Java
     * int addition does.
     */
    default IMutableSpatial translateX(int x) {
        return this.positionX(this.x() + x);
    }

    default IMutableSpatial translateY(int y) {
        return this.positionY(this.y() + y);
    }

    default IMutableSpatial translateZ(int z) {
        return this.positionZ(this.z() + z);
    }

    default IMutableSpatial translateX(IPosition position) {
        return this.translateX(position.x());
    }

    default IMutableSpatial translateY(IPosition position) {
        return this.translateY(position.y());
    }

    default IMutableSpatial translateXY(int x, int y) {
        return this.translateX(x).translateY(y);
    }

    default IMutableSpatial translateXYZ(int x, int y, int z) {
        return this.translateX(x).translateY(y).translateZ(z);
    }

    /**
     * Ignores the position's z. A spatial at (4, 8) with translateXY applied to a GUI rectangle at
     * (100, 50) ends at (104, 58), which is how AbstractElementScreen places elements relative to
     * the GUI.
     */
    default IMutableSpatial translateXY(IPosition position) {
        return this.translateXY(position.x(), position.y());
    }

    default IMutableSpatial translateXYZ(IPosition position) {
        return this.translateXYZ(position.x(), position.y(), position.z());
    }

    /**
     * Adds the other spatial's position and size to this one, field by field.
     */
    default IMutableSpatial add(ISpatial spatial) {
        // Translation runs first but leaves the width and height alone, so the size sum reads the
        // original size: (1, 2, 0, 10, 10) plus (3, 4, 1, 5, 6) gives (4, 6, 1, 15, 16).
        return this.translateXYZ(spatial.x(), spatial.y(), spatial.z()).size(this.width() + spatial.width(), this.height() + spatial.height());
    }

    /**
     * Copies the other spatial's position and size into this one.
     */
    default IMutableSpatial set(ISpatial spatial) {
        // Afterwards every field equals the other's, but the two remain separate objects.
        return this.positionXYZ(spatial.x(), spatial.y(), spatial.z()).size(spatial.width(), spatial.height());
    }

}

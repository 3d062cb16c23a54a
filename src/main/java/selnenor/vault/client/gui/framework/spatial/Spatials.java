/*
 * Lets callers get fresh mutable rectangles without seeing the implementing class: MutableSpatial
 * is private, so callers only ever hold an IMutableSpatial. zero, copy and copySize construct it
 * directly, and the other factories start from zero() or copySize() and then apply the interface's
 * default setters. The positioning and sizing rules therefore live in IMutableSpatial, and this
 * class only stores five ints.
 */
package selnenor.vault.client.gui.framework.spatial;

import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

/**
 * Factories for mutable spatials. Each call returns a new spatial; unnamed fields start at zero.
 */
public final class Spatials {

    private Spatials() {
    }

    /**
     * Base for the positionX, positionY, positionXY, positionXYZ and size(int, int) factories,
     * with all five fields set to 0.
     */
    public static IMutableSpatial zero() {
        return new MutableSpatial(0, 0, 0, 0, 0);
    }

    /**
     * Copies all five ints, including z, so the two spatials share nothing afterwards: copying (4,
     * 8, 0, 16, 16) and translating the copy by 2 leaves the source at x 4.
     */
    public static IMutableSpatial copy(ISpatial spatial) {
        return new MutableSpatial(spatial.x(), spatial.y(), spatial.z(), spatial.width(), spatial.height());
    }

    public static IMutableSpatial copySize(ISize size) {
        return new MutableSpatial(0, 0, 0, size.width(), size.height());
    }

    public static IMutableSpatial positionX(int x) {
        return zero().positionX(x);
    }

    public static IMutableSpatial positionY(int y) {
        return zero().positionY(y);
    }

    public static IMutableSpatial positionXY(int x, int y) {
        return zero().positionXY(x, y);
    }

    public static IMutableSpatial positionXYZ(int x, int y, int z) {
        return zero().positionXYZ(x, y, z);
    }

    /**
     * Takes only x and y from the position, so z stays 0 even when the position has a depth,
     * unlike positionXYZ(IPosition).
     */
    public static IMutableSpatial positionXY(IPosition position) {
        return zero().positionXY(position);
    }

    public static IMutableSpatial positionXYZ(IPosition position) {
        return zero().positionXYZ(position);
    }

    public static IMutableSpatial size(int width, int height) {
        return zero().size(width, height);
    }

    /**
     * Gives the same result as size(int, int): the position and depth are 0.
     */
    public static IMutableSpatial size(ISize size) {
        return copySize(size);
    }

    /**
     * Stores values exactly as given, with no check for a negative width or height. Translations
     * computed in the interface wrap around on int overflow.
     */
    private static final class MutableSpatial implements IMutableSpatial {

        private int x;
        private int y;
        private int z;
        private int width;
        private int height;

        private MutableSpatial(int x, int y, int z, int width, int height) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.width = width;
            this.height = height;
        }

        @Override
        public int x() {
            return this.x;
        }

        @Override
        public int y() {
            return this.y;
        }

        @Override
        public int z() {
            return this.z;
        }

        @Override
        public int width() {
            return this.width;
        }

        @Override
        public int height() {
            return this.height;
        }

        /**
         * Every setter returns this rather than a copy, so a chain such as positionXY(4,
         * 8).size(16, 16) changes one object.
         */
        @Override
        public IMutableSpatial positionX(int x) {
            this.x = x;
            return this;
        }

        @Override
        public IMutableSpatial positionY(int y) {
            this.y = y;
            return this;
        }

        @Override
        public IMutableSpatial positionZ(int z) {
            this.z = z;
            return this;
        }

        @Override
        public IMutableSpatial width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IMutableSpatial height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public String toString() {
            return "Spatial[x=" + this.x + ", y=" + this.y + ", z=" + this.z + ", width=" + this.width + ", height=" + this.height + "]";
        }

    }

}

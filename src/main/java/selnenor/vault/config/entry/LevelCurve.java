/*
 * A piecewise-linear curve of (level, value) points, stored as a list, that gives a value for any
 * level. valueAt walks the points in order and expects levels to rise. requireValid enforces that
 * order, along with finite values at or above a floor.
 */
package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;

public class LevelCurve extends ArrayList<LevelCurve.Point> {
    private static final long serialVersionUID = 1L;

    public static LevelCurve of(Point ... points) {
        var curve = new LevelCurve();
        Collections.addAll(curve, points);
        return curve;
    }

    /**
     * Example with points (10, 1.0) and (20, 3.0): level 15 gives share 5/10 = 0.5 and value 1.0 +
     * 2.0 * 0.5 = 2.0; level 5 gives 1.0, and level 25 falls past the loop and gives 3.0.
     */
    public double valueAt(int level) {
        Point before = null;
        for (var point : this) {
            if (level <= point.level) {
                if (before == null) {
                    return point.value;
                }

                // The cast applies to the numerator, so the division is done in double, not
                // integer, arithmetic.
                var sharePassed = (double) (level - before.level) / (point.level - before.level);
                return before.value + (point.value - before.value) * sharePassed;
            }
            before = point;
        }

        if (before == null) {
            throw new IllegalStateException("A level curve needs at least one point");
        }

        return before.value;
    }

    public void requireValid(String owner, double lowestAllowedValue) {
        if (isEmpty()) {
            throw new IllegalStateException("%s needs at least one level point".formatted(owner));
        }

        for (int i = 0; i < size(); i++) {
            var point = get(i);
            // NaN and infinite values are rejected along with values below the floor.
            if (!Double.isFinite(point.value) || point.value < lowestAllowedValue) {
                throw new IllegalStateException("%s value at level %d must be at least %s".formatted(owner, point.level, lowestAllowedValue));
            }
            // Equal levels fail too, which also keeps the interpolation divisor in valueAt from
            // being zero.
            if (i > 0 && point.level <= get(i - 1).level) {
                throw new IllegalStateException("%s levels must go up: level %d comes after level %d".formatted(owner, point.level, get(i - 1).level));
            }
        }
    }

    public static class Point {
        @Expose
        private int level;

        @Expose
        private double value;

        public Point(int level, double value) {
            this.level = level;
            this.value = value;
        }
    }
}

// Stand-in for Minecraft 1.18.2: net.minecraft.world.phys.shapes.Shapes (only what the mod uses): shape building and boolean joins, computed on the grid of
// every box edge the two shapes have.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    /** INFINITY */
    public static final VoxelShape f_83036_ = new VoxelShape(List.of(new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));

    private Shapes() {
    }

    /** empty */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** block */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** box */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return m_166049_(x1, y1, z1, x2, y2, z2);
    }

    /** create(6 doubles) */
    public static VoxelShape m_166049_(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) {
            return EMPTY;
        }
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    /** or */
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        return m_83113_(a, b, BooleanOp.f_82695_);
    }

    /** or(first, others...) */
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) {
        VoxelShape result = first;
        for (VoxelShape other : others) {
            result = m_83110_(result, other);
        }
        return result;
    }

    /** join */
    public static VoxelShape m_83113_(VoxelShape a, VoxelShape b, BooleanOp op) {
        // Here this returns the unoptimized join unchanged, while Minecraft's join also optimizes
        // the result.
        return m_83148_(a, b, op);
    }

    /** joinUnoptimized */
    public static VoxelShape m_83148_(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.m_82701_(false, false)) {
            throw new IllegalArgumentException("Operation would produce an infinite shape");
        }
        double[] xs = coords(a, b, Direction.Axis.X);
        double[] ys = coords(a, b, Direction.Axis.Y);
        double[] zs = coords(a, b, Direction.Axis.Z);
        List<AABB> result = new ArrayList<>();
        // Each x,y cell gives one box for each run of filled cells along z, while Minecraft keeps
        // a joined shape as a voxel grid.
        for (int i = 0; i + 1 < xs.length; i++) {
            for (int j = 0; j + 1 < ys.length; j++) {
                int start = -1;
                for (int k = 0; k + 1 <= zs.length; k++) {
                    boolean filled = false;
                    if (k + 1 < zs.length) {
                        double cx = (xs[i] + xs[i + 1]) / 2, cy = (ys[j] + ys[j + 1]) / 2, cz = (zs[k] + zs[k + 1]) / 2;
                        filled = op.m_82701_(contains(a, cx, cy, cz), contains(b, cx, cy, cz));
                    }
                    if (filled && start < 0) {
                        start = k;
                    } else if (!filled && start >= 0) {
                        result.add(new AABB(xs[i], ys[j], zs[start], xs[i + 1], ys[j + 1], zs[k]));
                        start = -1;
                    }
                }
            }
        }
        return new VoxelShape(result);
    }

    /** joinIsNotEmpty */
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        return !m_83148_(a, b, op).m_83281_();
    }

    /** collide: how far a box may move along an axis before it meets one of the shapes */
    public static double m_193135_(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double distance) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(distance) < 1.0E-7) {
                return 0.0;
            }
            for (AABB other : shape.m_83299_()) {
                distance = collideAlong(axis, box, other, distance);
            }
        }
        return distance;
    }

    private static double collideAlong(Direction.Axis axis, AABB box, AABB other, double distance) {
        for (Direction.Axis a : Direction.Axis.values()) {
            if (a != axis && (box.m_82374_(a) <= other.m_82340_(a) + 1.0E-7 || box.m_82340_(a) >= other.m_82374_(a) - 1.0E-7)) {
                return distance;
            }
        }
        if (distance > 0.0 && box.m_82374_(axis) <= other.m_82340_(axis) + 1.0E-7) {
            return Math.min(distance, other.m_82340_(axis) - box.m_82374_(axis));
        }
        if (distance < 0.0 && box.m_82340_(axis) >= other.m_82374_(axis) - 1.0E-7) {
            return Math.max(distance, other.m_82374_(axis) - box.m_82340_(axis));
        }
        return distance;
    }

    private static boolean contains(VoxelShape shape, double x, double y, double z) {
        for (AABB box : shape.m_83299_()) {
            if (box.m_82393_(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    private static double[] coords(VoxelShape a, VoxelShape b, Direction.Axis axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (VoxelShape s : new VoxelShape[]{a, b}) {
            for (AABB box : s.m_83299_()) {
                set.add(box.m_82340_(axis));
                set.add(box.m_82374_(axis));
            }
        }
        double[] result = new double[set.size()];
        int i = 0;
        for (double d : set) {
            result[i++] = d;
        }
        return result;
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        /** consume */
        void m_83161_(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}

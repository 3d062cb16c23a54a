// Stand-in for Minecraft 1.18.2: net.minecraft.world.phys.shapes.VoxelShape (only what the mod uses): a union of boxes.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    /** isEmpty */
    public boolean m_83281_() {
        return this.boxes.isEmpty();
    }

    /** min(Axis) */
    public double m_83288_(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : this.boxes) {
            min = Math.min(min, box.m_82340_(axis));
        }
        return min;
    }

    /** max(Axis) */
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : this.boxes) {
            max = Math.max(max, box.m_82374_(axis));
        }
        return max;
    }

    /** bounds */
    public AABB m_83215_() {
        if (this.m_83281_()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB result = this.boxes.get(0);
        for (AABB box : this.boxes) {
            result = result.m_82367_(box);
        }
        return result;
    }

    /** optimize: the same space with duplicate and contained boxes dropped. */
    public VoxelShape m_83296_() {
        // Only drops boxes that another box covers, keeping the earlier of two equal boxes, while
        // Minecraft's optimize rebuilds the shape by joining all its boxes into one grid.
        List<AABB> kept = new ArrayList<>();
        for (AABB box : this.boxes) {
            boolean covered = false;
            for (AABB other : this.boxes) {
                if (other != box && other.f_82288_ <= box.f_82288_ && other.f_82289_ <= box.f_82289_ && other.f_82290_ <= box.f_82290_
                        && other.f_82291_ >= box.f_82291_ && other.f_82292_ >= box.f_82292_ && other.f_82293_ >= box.f_82293_
                        && (!other.equals(box) || this.boxes.indexOf(other) < this.boxes.indexOf(box))) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                kept.add(box);
            }
        }
        return new VoxelShape(kept);
    }

    /** move */
    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>(this.boxes.size());
        for (AABB box : this.boxes) {
            moved.add(box.m_82386_(x, y, z));
        }
        return new VoxelShape(moved);
    }

    /** getFaceShape: the part of the shape lying on the block face on that side, as a slice on the face */
    public VoxelShape m_83263_(Direction side) {
        Direction.Axis axis = side.m_122434_();
        double face = side.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
        List<AABB> result = new ArrayList<>();
        for (AABB box : this.boxes) {
            double edge = side.m_122421_() == Direction.AxisDirection.POSITIVE ? box.m_82374_(axis) : box.m_82340_(axis);
            if (Math.abs(edge - face) < 1.0E-7) {
                double lo = face == 1.0 ? 0.0 : 0.0;
                double hi = 1.0;
                result.add(new AABB(axis == Direction.Axis.X ? lo : box.f_82288_, axis == Direction.Axis.Y ? lo : box.f_82289_, axis == Direction.Axis.Z ? lo : box.f_82290_,
                        axis == Direction.Axis.X ? hi : box.f_82291_, axis == Direction.Axis.Y ? hi : box.f_82292_, axis == Direction.Axis.Z ? hi : box.f_82293_));
            }
        }
        return new VoxelShape(result);
    }

    /** toAabbs */
    public List<AABB> m_83299_() {
        return this.boxes;
    }

    /** forAllEdges: the twelve edges of every box */
    public void m_83224_(Shapes.DoubleLineConsumer consumer) {
        // Gives all twelve edges of each stored box, so edges shared or hidden between boxes come
        // out too, while Minecraft gives the edges of the merged grid's outline.
        for (AABB b : this.boxes) {
            double x0 = b.f_82288_, y0 = b.f_82289_, z0 = b.f_82290_, x1 = b.f_82291_, y1 = b.f_82292_, z1 = b.f_82293_;
            consumer.m_83161_(x0, y0, z0, x1, y0, z0);
            consumer.m_83161_(x0, y1, z0, x1, y1, z0);
            consumer.m_83161_(x0, y0, z1, x1, y0, z1);
            consumer.m_83161_(x0, y1, z1, x1, y1, z1);
            consumer.m_83161_(x0, y0, z0, x0, y1, z0);
            consumer.m_83161_(x1, y0, z0, x1, y1, z0);
            consumer.m_83161_(x0, y0, z1, x0, y1, z1);
            consumer.m_83161_(x1, y0, z1, x1, y1, z1);
            consumer.m_83161_(x0, y0, z0, x0, y0, z1);
            consumer.m_83161_(x1, y0, z0, x1, y0, z1);
            consumer.m_83161_(x0, y1, z0, x0, y1, z1);
            consumer.m_83161_(x1, y1, z0, x1, y1, z1);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two shapes are equal when they cover the same space, while Minecraft's VoxelShape keeps
        // the identity equality of Object.
        return this == o || o instanceof VoxelShape other && !Shapes.m_83157_(this, other, BooleanOp.f_82687_);
    }

    @Override
    public int hashCode() {
        return this.m_83281_() ? 0 : this.m_83215_().hashCode();
    }

    @Override
    public String toString() {
        return "VoxelShape" + this.boxes;
    }

    /** clip: the nearest hit of the segment with this shape placed at pos, or null */
    @javax.annotation.Nullable
    public net.minecraft.world.phys.BlockHitResult m_83220_(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB part : this.m_83299_()) {
            AABB box = part.m_82338_(pos);
            // Tests the start point itself and reports it as the hit. Minecraft tests a point a
            // thousandth of the segment past the start, and returns null for an empty shape or a
            // near-zero segment.
            if (box.m_82390_(from)) {
                net.minecraft.world.phys.Vec3 d = to.m_82546_(from);
                return new net.minecraft.world.phys.BlockHitResult(from, net.minecraft.core.Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_).m_122424_(), pos, true);
            }
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = box.m_82371_(from, to);
            if (hit.isPresent()) {
                net.minecraft.world.phys.Vec3 at = hit.get();
                double distance = at.m_82557_(from);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new net.minecraft.world.phys.BlockHitResult(at, faceOf(box, at), pos, false);
                }
            }
        }
        return best;
    }

    private static net.minecraft.core.Direction faceOf(AABB box, net.minecraft.world.phys.Vec3 at) {
        double e = 1.0E-7D;
        if (Math.abs(at.f_82479_ - box.f_82288_) < e) {
            return net.minecraft.core.Direction.WEST;
        }
        if (Math.abs(at.f_82479_ - box.f_82291_) < e) {
            return net.minecraft.core.Direction.EAST;
        }
        if (Math.abs(at.f_82480_ - box.f_82289_) < e) {
            return net.minecraft.core.Direction.DOWN;
        }
        if (Math.abs(at.f_82480_ - box.f_82292_) < e) {
            return net.minecraft.core.Direction.UP;
        }
        if (Math.abs(at.f_82481_ - box.f_82290_) < e) {
            return net.minecraft.core.Direction.NORTH;
        }
        return net.minecraft.core.Direction.SOUTH;
    }
}

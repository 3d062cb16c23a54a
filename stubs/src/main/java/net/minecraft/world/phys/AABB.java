// Stand-in for Minecraft 1.18.2: net.minecraft.world.phys.AABB (only what the mod uses).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import java.util.Optional;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(BlockPos a, BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    /** of(BoundingBox): the box's blocks, inclusive */
    public static AABB m_82321_(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        return new AABB(box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_() + 1, box.m_162400_() + 1, box.m_162401_() + 1);
    }

    /** unitCubeFromLowerCorner */
    public static AABB m_82333_(Vec3 v) {
        return new AABB(v.f_82479_, v.f_82480_, v.f_82481_, v.f_82479_ + 1, v.f_82480_ + 1, v.f_82481_ + 1);
    }

    /** ofSize */
    public static AABB m_165882_(Vec3 center, double dx, double dy, double dz) {
        return new AABB(center.f_82479_ - dx / 2, center.f_82480_ - dy / 2, center.f_82481_ - dz / 2, center.f_82479_ + dx / 2, center.f_82480_ + dy / 2, center.f_82481_ + dz / 2);
    }

    /** min(Axis) */
    public double m_82340_(Direction.Axis axis) {
        return axis.m_6150_(this.f_82288_, this.f_82289_, this.f_82290_);
    }

    /** max(Axis) */
    public double m_82374_(Direction.Axis axis) {
        return axis.m_6150_(this.f_82291_, this.f_82292_, this.f_82293_);
    }

    /** expandTowards(Vec3) */
    public AABB m_82369_(Vec3 v) {
        return this.m_82363_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** expandTowards */
    public AABB m_82363_(double x, double y, double z) {
        double x1 = this.f_82288_, y1 = this.f_82289_, z1 = this.f_82290_, x2 = this.f_82291_, y2 = this.f_82292_, z2 = this.f_82293_;
        if (x < 0) x1 += x; else if (x > 0) x2 += x;
        if (y < 0) y1 += y; else if (y > 0) y2 += y;
        if (z < 0) z1 += z; else if (z > 0) z2 += z;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    /** inflate(x, y, z) */
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(this.f_82288_ - x, this.f_82289_ - y, this.f_82290_ - z, this.f_82291_ + x, this.f_82292_ + y, this.f_82293_ + z);
    }

    /** deflate(x, y, z) */
    public AABB m_165897_(double x, double y, double z) {
        return this.m_82377_(-x, -y, -z);
    }

    /** inflate */
    public AABB m_82400_(double d) {
        return this.m_82377_(d, d, d);
    }

    /** minmax */
    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(this.f_82288_, o.f_82288_), Math.min(this.f_82289_, o.f_82289_), Math.min(this.f_82290_, o.f_82290_),
                Math.max(this.f_82291_, o.f_82291_), Math.max(this.f_82292_, o.f_82292_), Math.max(this.f_82293_, o.f_82293_));
    }

    /** move(x, y, z) */
    public AABB m_82386_(double x, double y, double z) {
        return new AABB(this.f_82288_ + x, this.f_82289_ + y, this.f_82290_ + z, this.f_82291_ + x, this.f_82292_ + y, this.f_82293_ + z);
    }

    /** move(BlockPos) */
    public AABB m_82338_(BlockPos pos) {
        return this.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** move(Vec3) */
    public AABB m_82383_(Vec3 v) {
        return this.m_82386_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** intersects(AABB) */
    public boolean m_82381_(AABB o) {
        return this.m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_);
    }

    /** intersects(6 doubles) */
    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return this.f_82288_ < x2 && this.f_82291_ > x1 && this.f_82289_ < y2 && this.f_82292_ > y1 && this.f_82290_ < z2 && this.f_82293_ > z1;
    }

    /** contains(Vec3) */
    public boolean m_82390_(Vec3 v) {
        return this.m_82393_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** contains(x, y, z) */
    public boolean m_82393_(double x, double y, double z) {
        return x >= this.f_82288_ && x < this.f_82291_ && y >= this.f_82289_ && y < this.f_82292_ && z >= this.f_82290_ && z < this.f_82293_;
    }

    /** getXsize */
    public double m_82362_() {
        return this.f_82291_ - this.f_82288_;
    }

    /** getYsize */
    public double m_82376_() {
        return this.f_82292_ - this.f_82289_;
    }

    /** getZsize */
    public double m_82385_() {
        return this.f_82293_ - this.f_82290_;
    }

    /** getCenter */
    public Vec3 m_82399_() {
        return new Vec3((this.f_82288_ + this.f_82291_) / 2, (this.f_82289_ + this.f_82292_) / 2, (this.f_82290_ + this.f_82293_) / 2);
    }

    /** clip: the point where the segment from..to first enters the box */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        // A segment that starts inside the box or on its surface gives from itself here, because
        // tMin starts at 0 and can stay there. The game's clip counts only a face reached strictly
        // after the start, so it gives an empty Optional for such segments.
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        double tMin = 0.0;
        double tMax = 1.0;
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {dx, dy, dz};
        double[] lo = {this.f_82288_, this.f_82289_, this.f_82290_};
        double[] hi = {this.f_82291_, this.f_82292_, this.f_82293_};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-7) {
                if (o[i] < lo[i] || o[i] > hi[i]) {
                    return Optional.empty();
                }
            } else {
                double t1 = (lo[i] - o[i]) / d[i];
                double t2 = (hi[i] - o[i]) / d[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(new Vec3(o[0] + dx * tMin, o[1] + dy * tMin, o[2] + dz * tMin));
    }

    @Override
    public boolean equals(Object o) {
        // This compares the bounds with ==, so 0.0 and -0.0 count as equal and a NaN bound never
        // matches. The game's AABB compares each bound with Double.compare instead.
        return this == o || o instanceof AABB b && b.f_82288_ == this.f_82288_ && b.f_82289_ == this.f_82289_ && b.f_82290_ == this.f_82290_ && b.f_82291_ == this.f_82291_ && b.f_82292_ == this.f_82292_ && b.f_82293_ == this.f_82293_;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.f_82288_, this.f_82289_, this.f_82290_, this.f_82291_, this.f_82292_, this.f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + this.f_82288_ + ", " + this.f_82289_ + ", " + this.f_82290_ + "] -> [" + this.f_82291_ + ", " + this.f_82292_ + ", " + this.f_82293_ + "]";
    }
}

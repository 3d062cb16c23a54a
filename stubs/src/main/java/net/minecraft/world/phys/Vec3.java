// Stand-in for Minecraft 1.18.2: net.minecraft.world.phys.Vec3 (only what the mod uses).
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0, 0.0, 0.0);
    public static final Vec3 ZERO = f_82478_;

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }


    public Vec3(com.mojang.math.Vector3f v) {
        this(v.m_122239_(), v.m_122260_(), v.m_122269_());
    }

    /** atLowerCornerOf */
    public static Vec3 m_82528_(Vec3i pos) {
        return new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** atCenterOf */
    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    /** atBottomCenterOf */
    public static Vec3 m_82539_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    /** directionFromRotation(xRot, yRot) */
    public static Vec3 m_82498_(float xRot, float yRot) {
        // This uses exact Math.sin and Math.cos. The game goes through Mth.sin and Mth.cos, which
        // read a lookup table, so the results here can differ slightly from the game's.
        float cosYaw = (float) Math.cos(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float sinYaw = (float) Math.sin(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float negCosPitch = (float) -Math.cos(-xRot * ((float) Math.PI / 180F));
        float sinPitch = (float) Math.sin(-xRot * ((float) Math.PI / 180F));
        return new Vec3(sinYaw * negCosPitch, sinPitch, cosYaw * negCosPitch);
    }

    /** normalize */
    public Vec3 m_82541_() {
        double d = Math.sqrt(this.f_82479_ * this.f_82479_ + this.f_82480_ * this.f_82480_ + this.f_82481_ * this.f_82481_);
        return d < 1.0E-4 ? f_82478_ : new Vec3(this.f_82479_ / d, this.f_82480_ / d, this.f_82481_ / d);
    }

    /** dot */
    public double m_82526_(Vec3 o) {
        return this.f_82479_ * o.f_82479_ + this.f_82480_ * o.f_82480_ + this.f_82481_ * o.f_82481_;
    }

    /** cross */
    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(this.f_82480_ * o.f_82481_ - this.f_82481_ * o.f_82480_, this.f_82481_ * o.f_82479_ - this.f_82479_ * o.f_82481_, this.f_82479_ * o.f_82480_ - this.f_82480_ * o.f_82479_);
    }

    /** subtract(Vec3) */
    public Vec3 m_82546_(Vec3 o) {
        return this.m_82492_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    /** subtract(x, y, z) */
    public Vec3 m_82492_(double x, double y, double z) {
        return this.m_82520_(-x, -y, -z);
    }

    /** add(Vec3) */
    public Vec3 m_82549_(Vec3 o) {
        return this.m_82520_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    /** add(x, y, z) */
    public Vec3 m_82520_(double x, double y, double z) {
        return new Vec3(this.f_82479_ + x, this.f_82480_ + y, this.f_82481_ + z);
    }

    /** closerThan */
    public boolean m_82509_(Position pos, double distance) {
        return this.m_82531_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_()) < distance * distance;
    }

    /** distanceTo */
    public double m_82554_(Vec3 o) {
        return Math.sqrt(this.m_82557_(o));
    }

    /** distanceToSqr(Vec3) */
    public double m_82557_(Vec3 o) {
        return this.m_82531_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    /** distanceToSqr(x, y, z) */
    public double m_82531_(double x, double y, double z) {
        double dx = x - this.f_82479_;
        double dy = y - this.f_82480_;
        double dz = z - this.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** scale */
    public Vec3 m_82490_(double f) {
        return this.m_82542_(f, f, f);
    }

    /** multiply(x, y, z) */
    public Vec3 m_82542_(double x, double y, double z) {
        return new Vec3(this.f_82479_ * x, this.f_82480_ * y, this.f_82481_ * z);
    }

    /** length */
    public double m_82553_() {
        return Math.sqrt(this.m_82556_());
    }

    /** lengthSqr */
    public double m_82556_() {
        return this.f_82479_ * this.f_82479_ + this.f_82480_ * this.f_82480_ + this.f_82481_ * this.f_82481_;
    }

    /** horizontalDistance */
    public double m_165924_() {
        return Math.sqrt(this.f_82479_ * this.f_82479_ + this.f_82481_ * this.f_82481_);
    }

    /** horizontalDistanceSqr */
    public double m_165925_() {
        return this.f_82479_ * this.f_82479_ + this.f_82481_ * this.f_82481_;
    }

    /** lerp */
    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(this.f_82479_ + (to.f_82479_ - this.f_82479_) * delta, this.f_82480_ + (to.f_82480_ - this.f_82480_) * delta, this.f_82481_ + (to.f_82481_ - this.f_82481_) * delta);
    }

    /** xRot */
    public Vec3 m_82496_(float angle) {
        // Exact Math.cos and Math.sin are used here and in yRot and zRot, where the game uses its
        // Mth lookup table, so the rotated values can differ slightly.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vec3(this.f_82479_, this.f_82480_ * c + this.f_82481_ * s, this.f_82481_ * c - this.f_82480_ * s);
    }

    /** yRot */
    public Vec3 m_82524_(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vec3(this.f_82479_ * c + this.f_82481_ * s, this.f_82480_, this.f_82481_ * c - this.f_82479_ * s);
    }

    /** zRot */
    public Vec3 m_82535_(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vec3(this.f_82479_ * c + this.f_82480_ * s, this.f_82480_ * c - this.f_82479_ * s, this.f_82481_);
    }

    @Override
    public double m_7096_() {
        return this.f_82479_;
    }

    @Override
    public double m_7098_() {
        return this.f_82480_;
    }

    @Override
    public double m_7094_() {
        return this.f_82481_;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3 v && Double.compare(v.f_82479_, this.f_82479_) == 0 && Double.compare(v.f_82480_, this.f_82480_) == 0 && Double.compare(v.f_82481_, this.f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        long j = Double.doubleToLongBits(this.f_82479_);
        int i = (int) (j ^ j >>> 32);
        j = Double.doubleToLongBits(this.f_82480_);
        i = 31 * i + (int) (j ^ j >>> 32);
        j = Double.doubleToLongBits(this.f_82481_);
        return 31 * i + (int) (j ^ j >>> 32);
    }

    @Override
    public String toString() {
        return "(" + this.f_82479_ + ", " + this.f_82480_ + ", " + this.f_82481_ + ")";
    }
}

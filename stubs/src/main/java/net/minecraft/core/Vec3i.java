// Stand-in for Minecraft 1.18.2: net.minecraft.core.Vec3i (only what the mod uses).
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3i(double x, double y, double z) {
        this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && this.x == v.x && this.y == v.y && this.z == v.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (this.y != other.y) {
            return Integer.compare(this.y, other.y);
        }
        if (this.z != other.z) {
            return Integer.compare(this.z, other.z);
        }
        return Integer.compare(this.x, other.x);
    }

    public int m_123341_() {
        return this.x;
    }

    public int m_123342_() {
        return this.y;
    }

    public int m_123343_() {
        return this.z;
    }

    /** getX, as some callers name it */
    public int getX() {
        return this.x;
    }

    /** getY, as some callers name it */
    public int getY() {
        return this.y;
    }

    /** getZ, as some callers name it */
    public int getZ() {
        return this.z;
    }

    protected Vec3i m_142451_(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i m_142448_(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i m_142443_(int z) {
        this.z = z;
        return this;
    }

    /** offset(x, y, z) */
    public Vec3i m_142082_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(this.x + dx, this.y + dy, this.z + dz);
    }

    /** offset(Vec3i) */
    public Vec3i m_141952_(Vec3i other) {
        return this.m_142082_(other.x, other.y, other.z);
    }

    /** subtract */
    public Vec3i m_141950_(Vec3i other) {
        return this.m_142082_(-other.x, -other.y, -other.z);
    }

    /** multiply */
    public Vec3i m_142393_(int factor) {
        // This always builds a new vector, while the game's multiply returns this for a factor of
        // 1 and the shared zero vector for a factor of 0, so identity checks on the result can
        // differ.
        return new Vec3i(this.x * factor, this.y * factor, this.z * factor);
    }

    /** above */
    public Vec3i m_7494_() {
        return this.m_6630_(1);
    }

    public Vec3i m_6630_(int n) {
        return this.m_5484_(Direction.UP, n);
    }

    /** below */
    public Vec3i m_7495_() {
        return this.m_6625_(1);
    }

    public Vec3i m_6625_(int n) {
        return this.m_5484_(Direction.DOWN, n);
    }

    /** relative(Direction, int) */
    public Vec3i m_5484_(Direction dir, int n) {
        return n == 0 ? this : new Vec3i(this.x + dir.m_122429_() * n, this.y + dir.m_122430_() * n, this.z + dir.m_122431_() * n);
    }

    /** cross */
    public Vec3i m_123324_(Vec3i o) {
        return new Vec3i(this.y * o.z - this.z * o.y, this.z * o.x - this.x * o.z, this.x * o.y - this.y * o.x);
    }

    /** closerThan */
    public boolean m_123314_(Vec3i other, double distance) {
        return this.m_123331_(other) < distance * distance;
    }

    /** distSqr */
    public double m_123331_(Vec3i other) {
        double dx = this.x - other.x;
        double dy = this.y - other.y;
        double dz = this.z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distToCenterSqr(Position) */
    public double m_203193_(Position pos) {
        return this.m_203198_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_());
    }

    /** distToCenterSqr(x, y, z) */
    public double m_203198_(double px, double py, double pz) {
        double dx = this.x + 0.5 - px;
        double dy = this.y + 0.5 - py;
        double dz = this.z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** toShortString */
    public String m_123344_() {
        return this.x + ", " + this.y + ", " + this.z;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
    }
}

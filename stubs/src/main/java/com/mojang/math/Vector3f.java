// Stand-in for Minecraft 1.18.2: com.mojang.math.Vector3f (only what the mod uses).
package com.mojang.math;

import net.minecraft.world.phys.Vec3;

public final class Vector3f {
    public static final Vector3f f_122222_ = new Vector3f(-1.0F, 0.0F, 0.0F);
    public static final Vector3f f_122223_ = new Vector3f(1.0F, 0.0F, 0.0F);
    public static final Vector3f f_122224_ = new Vector3f(0.0F, -1.0F, 0.0F);
    public static final Vector3f f_122225_ = new Vector3f(0.0F, 1.0F, 0.0F);
    public static final Vector3f f_122226_ = new Vector3f(0.0F, 0.0F, -1.0F);
    public static final Vector3f f_122227_ = new Vector3f(0.0F, 0.0F, 1.0F);
    public static final Vector3f f_176763_ = new Vector3f(0.0F, 0.0F, 0.0F);

    private float x;
    private float y;
    private float z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3f(Vec3 v) {
        this((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_);
    }

    public float m_122239_() {
        return this.x;
    }

    public float m_122260_() {
        return this.y;
    }

    public float m_122269_() {
        return this.z;
    }

    /** mul(float) */
    public void m_122261_(float f) {
        this.x *= f;
        this.y *= f;
        this.z *= f;
    }

    /** mul(x, y, z) */
    public void m_122263_(float fx, float fy, float fz) {
        this.x *= fx;
        this.y *= fy;
        this.z *= fz;
    }

    /** set */
    public void m_122245_(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** add(x, y, z) */
    public void m_122272_(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    /** add(Vector3f) */
    public void m_122253_(Vector3f o) {
        this.m_122272_(o.x, o.y, o.z);
    }

    /** sub */
    public void m_122267_(Vector3f o) {
        this.x -= o.x;
        this.y -= o.y;
        this.z -= o.z;
    }

    /** dot */
    public float m_122276_(Vector3f o) {
        return this.x * o.x + this.y * o.y + this.z * o.z;
    }

    /** normalize */
    public boolean m_122278_() {
        float d = this.x * this.x + this.y * this.y + this.z * this.z;
        if (d < 1.0E-5F) {
            return false;
        }
        float inv = (float) (1.0 / Math.sqrt(d));
        this.x *= inv;
        this.y *= inv;
        this.z *= inv;
        return true;
    }

    /** cross */
    public void m_122279_(Vector3f o) {
        float nx = this.y * o.z - this.z * o.y;
        float ny = this.z * o.x - this.x * o.z;
        float nz = this.x * o.y - this.y * o.x;
        this.m_122245_(nx, ny, nz);
    }

    /** transform(Matrix3f) */
    public void m_122249_(Matrix3f m) {
        float nx = m.m[0][0] * this.x + m.m[0][1] * this.y + m.m[0][2] * this.z;
        float ny = m.m[1][0] * this.x + m.m[1][1] * this.y + m.m[1][2] * this.z;
        float nz = m.m[2][0] * this.x + m.m[2][1] * this.y + m.m[2][2] * this.z;
        this.m_122245_(nx, ny, nz);
    }

    /** transform(Quaternion) */
    public void m_122251_(Quaternion q) {
        Quaternion r = new Quaternion(q);
        r.m_80148_(new Quaternion(this.x, this.y, this.z, 0.0F));
        Quaternion c = new Quaternion(q);
        c.m_80157_();
        r.m_80148_(c);
        this.m_122245_(r.m_80140_(), r.m_80150_(), r.m_80153_());
    }

    /** rotation(radians) */
    public Quaternion m_122270_(float radians) {
        return new Quaternion(this, radians, false);
    }

    /** rotationDegrees */
    public Quaternion m_122240_(float degrees) {
        return new Quaternion(this, degrees, true);
    }

    /** copy */
    public Vector3f m_122281_() {
        return new Vector3f(this.x, this.y, this.z);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vector3f v && Float.compare(v.x, this.x) == 0 && Float.compare(v.y, this.y) == 0 && Float.compare(v.z, this.z) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Float.floatToIntBits(this.x) + Float.floatToIntBits(this.y)) + Float.floatToIntBits(this.z);
    }

    @Override
    public String toString() {
        return "[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}

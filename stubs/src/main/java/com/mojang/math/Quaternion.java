// Stand-in for Minecraft 1.18.2: com.mojang.math.Quaternion (only what the mod uses).
package com.mojang.math;

public final class Quaternion {
    public static final Quaternion f_80118_ = new Quaternion(0.0F, 0.0F, 0.0F, 1.0F);

    private float i;
    private float j;
    private float k;
    private float r;

    public Quaternion(float i, float j, float k, float r) {
        this.i = i;
        this.j = j;
        this.k = k;
        this.r = r;
    }

    public Quaternion(Vector3f axis, float angle, boolean degrees) {
        if (degrees) {
            angle *= (float) Math.PI / 180F;
        }
        float s = (float) Math.sin(angle / 2.0F);
        this.i = axis.m_122239_() * s;
        this.j = axis.m_122260_() * s;
        this.k = axis.m_122269_() * s;
        this.r = (float) Math.cos(angle / 2.0F);
    }

    public Quaternion(float xRot, float yRot, float zRot, boolean degrees) {
        if (degrees) {
            xRot *= (float) Math.PI / 180F;
            yRot *= (float) Math.PI / 180F;
            zRot *= (float) Math.PI / 180F;
        }
        float sx = (float) Math.sin(0.5F * xRot), cx = (float) Math.cos(0.5F * xRot);
        float sy = (float) Math.sin(0.5F * yRot), cy = (float) Math.cos(0.5F * yRot);
        float sz = (float) Math.sin(0.5F * zRot), cz = (float) Math.cos(0.5F * zRot);
        this.i = sx * cy * cz + cx * sy * sz;
        this.j = cx * sy * cz - sx * cy * sz;
        this.k = sx * sy * cz + cx * cy * sz;
        this.r = cx * cy * cz - sx * sy * sz;
    }

    public Quaternion(Quaternion q) {
        this(q.i, q.j, q.k, q.r);
    }

    /** fromXYZ(radians): rotation about X, then Y, then Z */
    public static Quaternion m_175228_(float x, float y, float z) {
        Quaternion q = f_80118_.m_80161_();
        q.m_80148_(new Quaternion((float) Math.sin(x / 2.0F), 0.0F, 0.0F, (float) Math.cos(x / 2.0F)));
        q.m_80148_(new Quaternion(0.0F, (float) Math.sin(y / 2.0F), 0.0F, (float) Math.cos(y / 2.0F)));
        q.m_80148_(new Quaternion(0.0F, 0.0F, (float) Math.sin(z / 2.0F), (float) Math.cos(z / 2.0F)));
        return q;
    }

    public float m_80140_() {
        return this.i;
    }

    public float m_80150_() {
        return this.j;
    }

    public float m_80153_() {
        return this.k;
    }

    public float m_80156_() {
        return this.r;
    }

    /** mul(Quaternion) */
    public void m_80148_(Quaternion o) {
        float ni = this.r * o.i + this.i * o.r + this.j * o.k - this.k * o.j;
        float nj = this.r * o.j - this.i * o.k + this.j * o.r + this.k * o.i;
        float nk = this.r * o.k + this.i * o.j - this.j * o.i + this.k * o.r;
        float nr = this.r * o.r - this.i * o.i - this.j * o.j - this.k * o.k;
        this.i = ni;
        this.j = nj;
        this.k = nk;
        this.r = nr;
    }

    /** mul(float) */
    public void m_80141_(float f) {
        this.i *= f;
        this.j *= f;
        this.k *= f;
        this.r *= f;
    }

    /** conj */
    public void m_80157_() {
        this.i = -this.i;
        this.j = -this.j;
        this.k = -this.k;
    }

    /** set */
    public void m_80143_(float i, float j, float k, float r) {
        this.i = i;
        this.j = j;
        this.k = k;
        this.r = r;
    }

    /** copy */
    public Quaternion m_80161_() {
        return new Quaternion(this);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Quaternion q && Float.compare(q.i, this.i) == 0 && Float.compare(q.j, this.j) == 0 && Float.compare(q.k, this.k) == 0 && Float.compare(q.r, this.r) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.i, this.j, this.k, this.r);
    }

    @Override
    public String toString() {
        return "Quaternion[" + this.r + " + " + this.i + "i + " + this.j + "j + " + this.k + "k]";
    }
}

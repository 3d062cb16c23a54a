// Stand-in for Minecraft 1.18.2: com.mojang.math.Vector4f (only what the mod uses).
package com.mojang.math;

/**
 * Holds a four-component float vector that can be transformed by a Matrix4f. Unlike Minecraft's
 * Vector4f, whose equals and hashCode compare components, this stub keeps Object's identity equals
 * and hashCode.
 */
public class Vector4f {
    private float x;
    private float y;
    private float z;
    private float w;

    public Vector4f() {
    }

    public Vector4f(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Vector4f(Vector3f v) {
        this(v.m_122239_(), v.m_122260_(), v.m_122269_(), 1.0F);
    }

    public float m_123601_() {
        return this.x;
    }

    public float m_123615_() {
        return this.y;
    }

    public float m_123616_() {
        return this.z;
    }

    public float m_123617_() {
        return this.w;
    }

    /** set */
    public void m_123602_(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** transform(Matrix4f) */
    public void m_123607_(Matrix4f m) {
        float nx = m.get(0, 0) * this.x + m.get(0, 1) * this.y + m.get(0, 2) * this.z + m.get(0, 3) * this.w;
        float ny = m.get(1, 0) * this.x + m.get(1, 1) * this.y + m.get(1, 2) * this.z + m.get(1, 3) * this.w;
        float nz = m.get(2, 0) * this.x + m.get(2, 1) * this.y + m.get(2, 2) * this.z + m.get(2, 3) * this.w;
        float nw = m.get(3, 0) * this.x + m.get(3, 1) * this.y + m.get(3, 2) * this.z + m.get(3, 3) * this.w;
        this.m_123602_(nx, ny, nz, nw);
    }

}

// Stand-in for Minecraft 1.18.2: com.mojang.math.Matrix4f (only what the mod uses).
package com.mojang.math;

/**
 * Holds a 4x4 float matrix as m[row][col]. Unlike Minecraft's Matrix4f, whose equals and hashCode
 * compare all sixteen entries, this stub keeps Object's identity equals and hashCode, so two
 * equal-valued matrices compare unequal here.
 */
public final class Matrix4f {
    final float[][] m = new float[4][4];

    public Matrix4f() {
    }

    public Matrix4f(Matrix4f o) {
        for (int r = 0; r < 4; r++) {
            System.arraycopy(o.m[r], 0, this.m[r], 0, 4);
        }
    }

    public Matrix4f(Quaternion q) {
        Matrix3f m3 = new Matrix3f(q);
        for (int r = 0; r < 3; r++) {
            System.arraycopy(m3.m[r], 0, this.m[r], 0, 3);
        }
        this.m[3][3] = 1.0F;
    }

    /** load */
    public void m_162210_(Matrix4f other) {
        for (int r = 0; r < 4; r++) {
            System.arraycopy(other.m[r], 0, this.m[r], 0, 4);
        }
    }

    /** setIdentity */
    public void m_27624_() {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                this.m[r][c] = r == c ? 1.0F : 0.0F;
            }
        }
    }

    /** multiply(Matrix4f) */
    public void m_27644_(Matrix4f o) {
        float[][] res = new float[4][4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                float s = 0.0F;
                for (int k = 0; k < 4; k++) {
                    s += this.m[r][k] * o.m[k][c];
                }
                res[r][c] = s;
            }
        }
        for (int r = 0; r < 4; r++) {
            System.arraycopy(res[r], 0, this.m[r], 0, 4);
        }
    }

    /** multiply(Quaternion) */
    public void m_27646_(Quaternion q) {
        this.m_27644_(new Matrix4f(q));
    }

    /** createScaleMatrix */
    public static Matrix4f m_27632_(float x, float y, float z) {
        Matrix4f res = new Matrix4f();
        res.m[0][0] = x;
        res.m[1][1] = y;
        res.m[2][2] = z;
        res.m[3][3] = 1.0F;
        return res;
    }

    /** createTranslateMatrix */
    public static Matrix4f m_27653_(float x, float y, float z) {
        Matrix4f res = new Matrix4f();
        res.m_27624_();
        res.m[0][3] = x;
        res.m[1][3] = y;
        res.m[2][3] = z;
        return res;
    }

    /** copy */
    public Matrix4f m_27658_() {
        return new Matrix4f(this);
    }

    float get(int r, int c) {
        return this.m[r][c];
    }
}

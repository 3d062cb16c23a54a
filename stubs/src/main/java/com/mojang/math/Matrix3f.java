// Stand-in for Minecraft 1.18.2: com.mojang.math.Matrix3f (only what the mod uses).
package com.mojang.math;

/**
 * Holds a 3x3 float matrix as m[row][col]. Unlike Minecraft's Matrix3f, whose equals and hashCode
 * compare the entries, this stub keeps Object's identity equals and hashCode, so two matrices with
 * equal entries are not equal here.
 */
public final class Matrix3f {
    final float[][] m = new float[3][3];

    public Matrix3f() {
    }

    public Matrix3f(Quaternion q) {
        float i = q.m_80140_(), j = q.m_80150_(), k = q.m_80153_(), r = q.m_80156_();
        float ii = 2.0F * i * i, jj = 2.0F * j * j, kk = 2.0F * k * k;
        float ij = i * j, jk = j * k, ki = k * i, ir = i * r, jr = j * r, kr = k * r;
        this.m[0][0] = 1.0F - jj - kk;
        this.m[1][1] = 1.0F - kk - ii;
        this.m[2][2] = 1.0F - ii - jj;
        this.m[1][0] = 2.0F * (ij + kr);
        this.m[0][1] = 2.0F * (ij - kr);
        this.m[2][0] = 2.0F * (ki - jr);
        this.m[0][2] = 2.0F * (ki + jr);
        this.m[2][1] = 2.0F * (jk + ir);
        this.m[1][2] = 2.0F * (jk - ir);
    }

    public Matrix3f(Matrix4f m4) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                this.m[r][c] = m4.m[r][c];
            }
        }
    }

    public Matrix3f(Matrix3f o) {
        for (int r = 0; r < 3; r++) {
            System.arraycopy(o.m[r], 0, this.m[r], 0, 3);
        }
    }

    /** setIdentity */
    public void m_8180_() {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                this.m[r][c] = r == c ? 1.0F : 0.0F;
            }
        }
    }

    /** mul(Matrix3f) */
    public void m_8178_(Matrix3f o) {
        float[][] res = new float[3][3];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                res[r][c] = this.m[r][0] * o.m[0][c] + this.m[r][1] * o.m[1][c] + this.m[r][2] * o.m[2][c];
            }
        }
        for (int r = 0; r < 3; r++) {
            System.arraycopy(res[r], 0, this.m[r], 0, 3);
        }
    }

    /** mul(Quaternion) */
    public void m_8171_(Quaternion q) {
        this.m_8178_(new Matrix3f(q));
    }

    /** copy */
    public Matrix3f m_8183_() {
        return new Matrix3f(this);
    }
}

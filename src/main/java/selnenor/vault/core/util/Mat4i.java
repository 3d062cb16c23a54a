/*
 * Integer 4x4 matrix whose vectors a to d act as columns, because Vec4i.mul(Mat4i) forms x·a + y·b
 * + z·c + w·d.
 */
package selnenor.vault.core.util;

public record Mat4i(Vec4i a, Vec4i b, Vec4i c, Vec4i d) {

    /**
     * Returns this × m: each column of m is transformed by this, so identity().mul(m) equals m.
     */
    public Mat4i mul(Mat4i m) {
        return new Mat4i(
            m.a().mul(this).add(new Vec4i(0, 0, 0, 0)),
            m.b().mul(this).add(new Vec4i(0, 0, 0, 0)),
            m.c().mul(this).add(new Vec4i(0, 0, 0, 0)),
            m.d().mul(this).add(new Vec4i(0, 0, 0, 0))
        );
    }

    public Vec4i transform(Vec4i v) {
        return v.mul(this);
    }

    public static Mat4i identity() {
        return new Mat4i(
            new Vec4i(1, 0, 0, 0),
            new Vec4i(0, 1, 0, 0),
            new Vec4i(0, 0, 1, 0),
            new Vec4i(0, 0, 0, 1)
        );
    }
}

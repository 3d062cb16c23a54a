/*
 * Integer four-component vector with component-wise add and scaling.
 */
package selnenor.vault.core.util;

public record Vec4i(int x, int y, int z, int w) {

    public Vec4i add(Vec4i o) {
        return new Vec4i(this.x + o.x, this.y + o.y, this.z + o.z, this.w + o.w);
    }

    public Vec4i mul(int k) {
        return new Vec4i(this.x * k, this.y * k, this.z * k, this.w * k);
    }

    /**
     * Computes x·a + y·b + z·c + w·d from the matrix's vectors; for example, (1,2,0,0) times
     * identity gives (1,2,0,0).
     */
    public Vec4i mul(Mat4i m) {
        return m.a().mul(this.x).add(m.b().mul(this.y)).add(m.c().mul(this.z)).add(m.d().mul(this.w));
    }
}

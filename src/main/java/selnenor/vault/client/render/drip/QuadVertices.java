/*
 * Reads float positions and texture coordinates straight from a baked quad's packed int array,
 * giving each vertex an equal share of the array and reading each field as raw float bits at a
 * fixed offset within its vertex.
 */
package selnenor.vault.client.render.drip;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Reads the position and texture fields from a baked quad.
 */
@OnlyIn(Dist.CLIENT)
final class QuadVertices {

    static final int VERTICES_PER_QUAD = 4;

    private static final int X_OFFSET = 0;
    private static final int Y_OFFSET = 1;
    private static final int Z_OFFSET = 2;
    /**
     * Position uses offsets 0 to 2 and texture coordinates offsets 4 and 5; offset 3 is not read
     * here.
     */
    private static final int U_OFFSET = 4;
    private static final int V_OFFSET = 5;

    private QuadVertices() {
    }

    static float x(BakedQuad quad, int vertex) {
        return read(quad, vertex, X_OFFSET);
    }

    static float y(BakedQuad quad, int vertex) {
        return read(quad, vertex, Y_OFFSET);
    }

    static float z(BakedQuad quad, int vertex) {
        return read(quad, vertex, Z_OFFSET);
    }

    static float u(BakedQuad quad, int vertex) {
        return read(quad, vertex, U_OFFSET);
    }

    static float v(BakedQuad quad, int vertex) {
        return read(quad, vertex, V_OFFSET);
    }

    private static float read(BakedQuad quad, int vertex, int fieldOffset) {
        int[] data = quad.m_111303_();
        // The stride comes from the array length: a 32-int array gives 8 ints per vertex, so
        // vertex 2's U is at 2 * 8 + 4 = 20.
        int intsPerVertex = data.length / VERTICES_PER_QUAD;
        return Float.intBitsToFloat(data[vertex * intsPerVertex + fieldOffset]);
    }
}

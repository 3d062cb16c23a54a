/*
 * Holds a batch of quads as parallel flat float arrays, filled through Builder and then frozen by
 * build. Quad i owns positions 12i to 12i+11 as four x, y, z corners, normals 3i to 3i+2,
 * alongBlade i and, when textured, uvs 8i to 8i+7; untextured sets keep uvs empty.
 */
package selnenor.vault.client.render.drip;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Quads as flat arrays: 12 floats of corners, optionally 8 of texture, 3 of normal, and an
 * along-the-blade position each.
 */
@OnlyIn(Dist.CLIENT)
final class GlowQuads {

    static final int POSITION_FLOATS = 12;
    static final int UV_FLOATS = 8;
    static final int NORMAL_FLOATS = 3;

    /** An empty, untextured set of quads. */
    static final GlowQuads NONE = new Builder(false).build();

    final float[] positions;
    final float[] uvs;
    final float[] normals;
    final float[] alongBlade;
    final boolean textured;

    private GlowQuads(float[] positions, float[] uvs, float[] normals, float[] alongBlade, boolean textured) {
        this.positions = positions;
        this.uvs = uvs;
        this.normals = normals;
        this.alongBlade = alongBlade;
        this.textured = textured;
    }

    int count() {
        // Normals always hold three floats per quad, so they give the count even when uvs is
        // empty.
        return normals.length / NORMAL_FLOATS;
    }

    GlowQuads withAlongBlade(float[] alongBlade) {
        // Reuses the same position, UV and normal array instances, replacing only the along-blade
        // values.
        return new GlowQuads(positions, uvs, normals, alongBlade, textured);
    }

    static final class Builder {

        private final FloatArrayList positions = new FloatArrayList();
        private final FloatArrayList uvs = new FloatArrayList();
        private final FloatArrayList normals = new FloatArrayList();
        private final FloatArrayList alongBlade = new FloatArrayList();
        private final boolean textured;

        Builder(boolean textured) {
            this.textured = textured;
        }

        void add(float[] corners, float[] cornerUvs, float normalX, float normalY, float normalZ, float positionAlongBlade) {
            // Only the first 12 floats of corners are appended, and cornerUvs is read only when
            // textured, so untextured callers may pass null.
            positions.addElements(positions.size(), corners, 0, POSITION_FLOATS);
            if (textured) uvs.addElements(uvs.size(), cornerUvs, 0, UV_FLOATS);
            normals.add(normalX);
            normals.add(normalY);
            normals.add(normalZ);
            alongBlade.add(positionAlongBlade);
        }

        GlowQuads build() {
            return new GlowQuads(positions.toFloatArray(), uvs.toFloatArray(), normals.toFloatArray(), alongBlade.toFloatArray(), textured);
        }
    }
}

/*
 * Turns baked quads into drip geometry. build reads each quad's corners, texture coordinates and
 * texels, and pieces walks those faces to collect halo faces, pixel-sized surface cells and, for
 * mask-texture input, sheen strips and a textured copy of each face. Each cell and strip records a
 * raw position along the drip axis, taken from the supplied CellAxis at its centre. The halo keeps
 * the faces and builds inflated, inside-out rings on demand, caching them per ring index and
 * width. Corners are packed as four xyz triples and UVs as four uv pairs in the same vertex order,
 * and the helpers for splitting, interpolating and reversing all rely on that layout.
 */
package selnenor.vault.client.render.drip;

import com.mojang.math.Vector3f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The geometry the model shell renders, derived from the quads of a baked model: which
 * texels are opaque, the halo rings around the faces, and the cells carrying a height
 * along the drip axis.
 */
@OnlyIn(Dist.CLIENT)
final class ModelShellShape {

    /** Caps one model face at a 32x32 grid of cells. */
    private static final int MAX_CELLS_PER_EDGE = 32;
    /**
     * Squared-length threshold below which a cross product or an edge direction counts as zero, in
     * normalOf and direction.
     */
    private static final float DEGENERATE_LENGTH = 1e-6f;
    /**
     * Nudges a UV edge inward so an edge lying exactly on a pixel boundary does not pull in the
     * neighbouring pixel.
     */
    private static final float HAIR_INSIDE_PIXEL = 0.01f;
    /**
     * Largest change in raw along value across a whole face edge for that direction to count as
     * flat and stay one strip.
     */
    private static final float SAME_ALONG = 1e-3f;

    private ModelShellShape() {
    }

    static DripModelShape build(List<BakedQuad> quads) {
        List<SourceFace> sources = new ArrayList<>();
        for (BakedQuad quad : quads) {
            sources.add(new SourceFace(
                    cornersOf(quad),
                    uvsOf(quad),
                    DripTexels.of(quad.m_173410_())
            ));
        }
        // The axis reads only the first two coordinates of each cell centre, and false means no
        // sheen strips or textured faces are added.
        Pieces pieces = pieces(sources, quadCentre -> DripModelShape.diagonalOf(quadCentre[0], quadCentre[1]), false);
        return DripModelShape.finish(quads, pieces.halo(), pieces.cellsWithRawAlong());
    }

    /** The shell pieces that need different treatment once they have a height along the drip axis. */
    static Pieces pieces(List<SourceFace> sources, CellAxis axis, boolean drawnOnMaskTexture) {
        // Only quads with a usable normal reach the halo.
        List<ShellFace> faces = new ArrayList<>();
        GlowQuads.Builder surfaceCells = new GlowQuads.Builder(drawnOnMaskTexture);
        GlowQuads.Builder sheenStrips = new GlowQuads.Builder(true);
        GlowQuads.Builder texturedFaces = new GlowQuads.Builder(true);

        for (SourceFace source : sources) {
            Vector3f normal = normalOf(source.corners());
            if (normal == null) {
                continue; // a degenerate quad carries no surface to wrap or paint.
            }
            // Opacity is decided once per face from the texels under its UV bounds, and later
            // picks which halo builder the face goes to.
            faces.add(new ShellFace(source.corners(), source.cornerUvs(), normal,
                    showsOnlyOpaquePixels(source.texels(), source.cornerUvs())));
            addSurfaceCells(surfaceCells, source.texels(), source.corners(), source.cornerUvs(), normal, axis);
            if (drawnOnMaskTexture) {
                // only strips that show at least one opaque mask pixel.
                addSheenStrips(sheenStrips, source, normal, axis);
                // the whole face once more, textured, with no height along the axis.
                texturedFaces.add(source.corners(), source.cornerUvs(),
                        normal.m_122239_(), normal.m_122260_(), normal.m_122269_(), 0f);
            }
        }
        // The halo textures every ring exactly when the input was drawn on the mask texture.
        return new Pieces(new ShellHalo(faces, drawnOnMaskTexture), surfaceCells.build(),
                sheenStrips.build(), texturedFaces.build());
    }

    /**
     * corners holds 12 floats (xyz per vertex) and cornerUvs 8 (uv per vertex), in matching vertex
     * order.
     */
    record SourceFace(float[] corners, float[] cornerUvs, DripTexels texels) {
    }

    /**
     * @param cellsWithRawAlong surface cells carrying their raw position along the drip axis,
     *                          not yet mapped to a final value.
     */
    record Pieces(DripHalo halo,
                  GlowQuads cellsWithRawAlong,
                  GlowQuads sheenStripsWithRawAlong,
                  GlowQuads texturedFaces) {
    }

    /** Maps a point on the model to its raw position along the drip's axis. */
    @FunctionalInterface
    interface CellAxis {
        float rawAlong(float[] quadCentre);
    }

    private record ShellFace(float[] corners, float[] cornerUvs, Vector3f normal, boolean opaque) {
    }

    /**
     * The model halo as rings around the shell faces. Ring widths are in one-sixteenth-block
     * pixels, and geometry is memoised per ring and width.
     */
    private static final class ShellHalo implements DripHalo {

        /**
         * Scales a width to hundredths of a pixel for the cache key, and spaces ring indices apart
         * within it.
         */
        private static final int WIDTH_KEY_STEPS = 100;

        private final List<ShellFace> faces;

        /** When set, opaque faces are drawn textured as well instead of in flat colour. */
        private final boolean everyRingTextured;

        /**
         * Index 0 of each entry holds the flat-colour ring and index 1 the textured ring; entries
         * are added on first request and never removed.
         */
        private final Map<Long, GlowQuads[]> ringsByWidth = new HashMap<>();

        private ShellHalo(List<ShellFace> faces, boolean everyRingTextured) {
            this.faces = faces;
            this.everyRingTextured = everyRingTextured;
        }

        @Override
        public GlowQuads flatColourRing(int ring, float widthPixels) {
            return ringsFor(ring, widthPixels)[0];
        }

        @Override
        public GlowQuads texturedRing(int ring, float widthPixels) {
            return ringsFor(ring, widthPixels)[1];
        }

        private GlowQuads[] ringsFor(int ring, float widthPixels) {
            // Ring 2 at 1.5 pixels gives 2 * 10000 + 150 = 20150, so widths that round to the same
            // hundredth share an entry.
            long key = ring * (long) WIDTH_KEY_STEPS * WIDTH_KEY_STEPS + Math.round(widthPixels * WIDTH_KEY_STEPS);
            // The world width grows with the ring index: ring 2 at 1.5 pixels becomes 3 * 1.5 / 16
            // = 0.28125 blocks.
            return this.ringsByWidth.computeIfAbsent(key, unused ->
                    buildRings((ring + 1) * widthPixels * 0.0625f));
        }

        private GlowQuads[] buildRings(float width) {
            GlowQuads.Builder flatColour = new GlowQuads.Builder(false);
            GlowQuads.Builder textured = new GlowQuads.Builder(true);
            for (ShellFace face : this.faces) {
                // Inflates first, then reverses the vertex order so the enlarged shell is seen
                // from inside.
                float[] shell = insideOut(inflated(face.corners(), face.normal(), width));
                // A face with any transparent texel always goes to the textured builder; an opaque
                // one goes flat-colour unless every ring is textured.
                GlowQuads.Builder builder = face.opaque() && !this.everyRingTextured ? flatColour : textured;
                // drawn inside out, so the normal is flipped to match.
                builder.add(shell, insideOut2d(face.cornerUvs()),
                        -face.normal().m_122239_(), -face.normal().m_122260_(), -face.normal().m_122269_(), 0f);
            }
            return new GlowQuads[]{flatColour.build(), textured.build()};
        }
    }

    /** Pushes each corner out along the normal and away from both neighbouring corners, scaled by width. */
    private static float[] inflated(float[] corners, Vector3f normal, float width) {
        float[] grown = new float[12];
        for (int i = 0; i < QuadVertices.VERTICES_PER_QUAD; i++) {
            Vector3f corner = corner(corners, i);
            // Each direction points from a neighbour towards this corner, so adding both moves the
            // corner away from the face's interior; a neighbour on the same spot adds nothing.
            Vector3f awayFromNext = direction(corner, corner(corners, (i + 1) % QuadVertices.VERTICES_PER_QUAD));
            Vector3f awayFromPrevious = direction(corner,
                    corner(corners, (i + QuadVertices.VERTICES_PER_QUAD - 1) % QuadVertices.VERTICES_PER_QUAD));
            Vector3f outward = normal.m_122281_();
            outward.m_122253_(awayFromNext);
            outward.m_122253_(awayFromPrevious);
            // The sum is not renormalised, so at a square corner the corner moves by about sqrt(3)
            // times width.
            outward.m_122261_(width);
            corner.m_122253_(outward);
            grown[i * 3] = corner.m_122239_();
            grown[i * 3 + 1] = corner.m_122260_();
            grown[i * 3 + 2] = corner.m_122269_();
        }
        return grown;
    }

    /**
     * Splits a face into roughly pixel-sized cells and adds those whose centre texel is not
     * transparent.
     */
    private static void addSurfaceCells(GlowQuads.Builder cells,
                                        DripTexels texels,
                                        float[] corners,
                                        float[] cornerUvs,
                                        Vector3f normal,
                                        CellAxis axis) {
        // A one-block face gives 16 by 16 cells, and no edge gets more than 32.
        int alongU = cellsAlong(corner(corners, 0), corner(corners, 3));
        int alongV = cellsAlong(corner(corners, 0), corner(corners, 1));
        for (int u = 0; u < alongU; u++) {
            for (int v = 0; v < alongV; v++) {
                float u0 = (float) u / alongU;
                float u1 = (float) (u + 1) / alongU;
                float v0 = (float) v / alongV;
                float v1 = (float) (v + 1) / alongV;
                float centreU = (u0 + u1) / 2f;
                float centreV = (v0 + v1) / 2f;
                // a transparent region stays bare.
                float[] centreUv = bilinear(cornerUvs, 2, centreU, centreV);
                if (isTransparentAt(texels, centreUv[0], centreUv[1])) {
                    continue;
                }
                // The cell's value along the axis is taken at its world-space centre.
                float[] centre = bilinear(corners, 3, centreU, centreV);
                cells.add(subQuad(corners, 3, u0, u1, v0, v1), subQuad(cornerUvs, 2, u0, u1, v0, v1),
                        normal.m_122239_(), normal.m_122260_(), normal.m_122269_(), axis.rawAlong(centre));
            }
        }
    }

    /**
     * Splits a face into strips along the drip axis. A direction in which the axis value does
     * not change stays one strip; otherwise it is split into cells. Only strips showing an
     * opaque texel are added.
     */
    private static void addSheenStrips(GlowQuads.Builder strips,
                                       SourceFace source,
                                       Vector3f normal,
                                       CellAxis axis) {
        float[] corners = source.corners();
        // Strips reuse the surface-cell grid so their opacity test samples the same cell centres.
        int alongU = cellsAlong(corner(corners, 0), corner(corners, 3));
        int alongV = cellsAlong(corner(corners, 0), corner(corners, 1));
        // Compares the axis value at corner 0 with corner 3 (u = 1) and corner 1 (v = 1) to find
        // the flat directions.
        float start = axis.rawAlong(bilinear(corners, 3, 0f, 0f));
        boolean sameAlongU = Math.abs(
                axis.rawAlong(bilinear(corners, 3, 1f, 0f)) - start) <= SAME_ALONG;
        boolean sameAlongV = Math.abs(
                axis.rawAlong(bilinear(corners, 3, 0f, 1f)) - start) <= SAME_ALONG;
        // A 16 by 16 face whose axis value changes only along u yields 16 strips, each spanning
        // the full v range.
        int stripsAlongU = sameAlongU ? 1 : alongU;
        int stripsAlongV = sameAlongV ? 1 : alongV;
        for (int i = 0; i < stripsAlongU; i++) {
            for (int j = 0; j < stripsAlongV; j++) {
                float u0 = (float) i / stripsAlongU;
                float u1 = (float) (i + 1) / stripsAlongU;
                float v0 = (float) j / stripsAlongV;
                float v1 = (float) (j + 1) / stripsAlongV;
                if (!showsAnyOpaquePixel(source, alongU, alongV, u0, u1, v0, v1)) {
                    continue;
                }
                float[] centre = bilinear(corners, 3, (u0 + u1) / 2f, (v0 + v1) / 2f);
                strips.add(subQuad(corners, 3, u0, u1, v0, v1), subQuad(source.cornerUvs(), 2, u0, u1, v0, v1),
                        normal.m_122239_(), normal.m_122260_(), normal.m_122269_(), axis.rawAlong(centre));
            }
        }
    }

    private static boolean showsAnyOpaquePixel(SourceFace source,
                                               int wrapperCellsAlongU,
                                               int wrapperCellsAlongV,
                                               float u0,
                                               float u1,
                                               float v0,
                                               float v1) {
        // Tests only the cell centres that fall inside the strip, so a strip is kept exactly when
        // one of its surface cells would be.
        for (int u = 0; u < wrapperCellsAlongU; u++) {
            float sampleU = (u + 0.5f) / wrapperCellsAlongU;
            if (sampleU < u0 || sampleU > u1) {
                continue;
            }
            for (int v = 0; v < wrapperCellsAlongV; v++) {
                float sampleV = (v + 0.5f) / wrapperCellsAlongV;
                if (sampleV < v0 || sampleV > v1) {
                    continue;
                }
                float[] sampleUv = bilinear(source.cornerUvs(), 2, sampleU, sampleV);
                if (!isTransparentAt(source.texels(), sampleUv[0], sampleUv[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Emits the sub-rectangle in the order (u0,v0), (u0,v1), (u1,v1), (u1,v0), matching corners 0
     * to 3 so the winding and normal are kept.
     */
    private static float[] subQuad(float[] values, int width, float u0, float u1, float v0, float v1) {
        float[] quad = new float[width * QuadVertices.VERTICES_PER_QUAD];
        System.arraycopy(bilinear(values, width, u0, v0), 0, quad, 0, width);
        System.arraycopy(bilinear(values, width, u0, v1), 0, quad, width, width);
        System.arraycopy(bilinear(values, width, u1, v1), 0, quad, width * 2, width);
        System.arraycopy(bilinear(values, width, u1, v0), 0, quad, width * 3, width);
        return quad;
    }

    private static int cellsAlong(Vector3f from, Vector3f to) {
        Vector3f edge = to.m_122281_();
        edge.m_122267_(from);
        float length = Mth.m_14116_(edge.m_122276_(edge));
        // Rounds the edge length to sixteenths of a block and keeps it between 1 and 32: 0.5
        // blocks gives 8 cells, a zero-length edge still gives 1, and 3 blocks is held at 32.
        return Mth.m_14045_(Math.round(length / 0.0625f), 1, MAX_CELLS_PER_EDGE);
    }

    /**
     * Interpolates by v along the 0-1 and 3-2 edges, then by u between them; width is floats per
     * vertex, 3 for positions and 2 for UVs.
     */
    private static float[] bilinear(float[] values, int width, float u, float v) {
        float[] point = new float[width];
        for (int i = 0; i < width; i++) {
            float lowEdge = Mth.m_14179_(v, values[i], values[width + i]);
            float highEdge = Mth.m_14179_(v, values[3 * width + i], values[2 * width + i]);
            point[i] = Mth.m_14179_(u, lowEdge, highEdge);
        }
        return point;
    }

    /**
     * Tests every texel in the face's axis-aligned UV bounds, so a rotated or skewed face is
     * checked over its whole bounding box, stopping at the first transparent texel.
     */
    private static boolean showsOnlyOpaquePixels(DripTexels texels, float[] cornerUvs) {
        float minU = Float.POSITIVE_INFINITY, minV = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
        for (int vertex = 0; vertex < QuadVertices.VERTICES_PER_QUAD; vertex++) {
            minU = Math.min(minU, cornerUvs[vertex * 2]);
            maxU = Math.max(maxU, cornerUvs[vertex * 2]);
            minV = Math.min(minV, cornerUvs[vertex * 2 + 1]);
            maxV = Math.max(maxV, cornerUvs[vertex * 2 + 1]);
        }
        int left = edgePixel(texels.pixelsAcross(minU), texels.width(), true);
        int right = edgePixel(texels.pixelsAcross(maxU), texels.width(), false);
        int top = edgePixel(texels.pixelsDown(minV), texels.height(), true);
        int bottom = edgePixel(texels.pixelsDown(maxV), texels.height(), false);
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (texels.isTransparent(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isTransparentAt(DripTexels texels, float u, float v) {
        // Truncates to a pixel index and clamps it into the texture, so a coordinate at or past
        // the far edge reads the last column or row.
        int x = Mth.m_14045_((int) texels.pixelsAcross(u), 0, texels.width() - 1);
        int y = Mth.m_14045_((int) texels.pixelsDown(v), 0, texels.height() - 1);
        return texels.isTransparent(x, y);
    }

    private static int edgePixel(float pixels, int extent, boolean leadingEdge) {
        // A face spanning pixels 4.0 to 8.0 gives leading pixel floor(4.01) = 4 and trailing pixel
        // ceil(7.99) - 1 = 7, so pixels 4 to 7; a leading edge at 3.999 still lands on 4.
        int pixel = leadingEdge ? Mth.m_14143_(pixels + HAIR_INSIDE_PIXEL) : Mth.m_14167_(pixels - HAIR_INSIDE_PIXEL) - 1;
        return Mth.m_14045_(pixel, 0, extent - 1);
    }

    /** Returns the face normal, or {@code null} for a degenerate quad. */
    static Vector3f normalOf(float[] corners) {
        // Cross product of edges 0-1 and 0-2, so only the first three corners decide the plane.
        Vector3f side = corner(corners, 1);
        side.m_122267_(corner(corners, 0));
        Vector3f other = corner(corners, 2);
        other.m_122267_(corner(corners, 0));
        side.m_122279_(other);
        // The squared-length test means a cross product shorter than 0.001 counts as degenerate.
        if (side.m_122276_(side) < DEGENERATE_LENGTH) {
            return null;
        }
        side.m_122278_();
        return side;
    }

    private static Vector3f direction(Vector3f from, Vector3f to) {
        Vector3f direction = from.m_122281_();
        direction.m_122267_(to);
        if (direction.m_122276_(direction) < DEGENERATE_LENGTH) {
            // Coincident points give a zero vector instead of being normalised, so such a
            // neighbour adds nothing in inflated.
            return new Vector3f();
        }
        direction.m_122278_();
        return direction;
    }

    /** Reverses the order of vertices 0-3, turning the face inside out. */
    static float[] insideOut(float[] corners) {
        float[] reversed = new float[corners.length];
        for (int i = 0; i < QuadVertices.VERTICES_PER_QUAD; i++) {
            // Vertex i takes vertex 3 - i, turning 0,1,2,3 into 3,2,1,0; insideOut2d must reverse
            // the same way to keep each corner with its UV.
            System.arraycopy(corners, (3 - i) * 3, reversed, i * 3, 3);
        }
        return reversed;
    }

    /** Keeps every vertex paired with the same texel it had before inside-out rendering. */
    static float[] insideOut2d(float[] cornerUvs) {
        float[] reversed = new float[cornerUvs.length];
        for (int i = 0; i < QuadVertices.VERTICES_PER_QUAD; i++) {
            System.arraycopy(cornerUvs, (3 - i) * 2, reversed, i * 2, 2);
        }
        return reversed;
    }

    private static float[] cornersOf(BakedQuad quad) {
        // Fills the 12-float layout, three floats per vertex, that every helper here indexes.
        float[] corners = new float[12];
        for (int i = 0; i < QuadVertices.VERTICES_PER_QUAD; i++) {
            corners[i * 3] = QuadVertices.x(quad, i);
            corners[i * 3 + 1] = QuadVertices.y(quad, i);
            corners[i * 3 + 2] = QuadVertices.z(quad, i);
        }
        return corners;
    }

    private static float[] uvsOf(BakedQuad quad) {
        float[] uvs = new float[2 * QuadVertices.VERTICES_PER_QUAD];
        for (int i = 0; i < QuadVertices.VERTICES_PER_QUAD; i++) {
            uvs[i * 2] = QuadVertices.u(quad, i);
            uvs[i * 2 + 1] = QuadVertices.v(quad, i);
        }
        return uvs;
    }

    private static Vector3f corner(float[] corners, int vertex) {
        // Returns a new vector, so callers may change it in place as normalOf and inflated do.
        return new Vector3f(corners[vertex * 3], corners[vertex * 3 + 1], corners[vertex * 3 + 2]);
    }
}

/*
 * Turns a generated item's baked quads into a drip shape built from pixel-sized slabs. It picks
 * the south-facing quads that show a whole, unrotated sprite across the unit square at the front
 * depth, merges their opaque pixels into one mask, and takes the back depth from north-facing
 * quads. Around the mask it grows two halo rings, turns each ring's horizontal runs into quads,
 * and emits a front-and-back pair per covered cell for the surface; a shared MaskGrid keeps every
 * part on the same cell-to-model mapping.
 */
package selnenor.vault.client.render.drip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Builds a drip shape from a generated item's front sprites: a surface from their opaque pixels and
 * halo rings around them.
 */
@OnlyIn(Dist.CLIENT)
final class FlatItemShape {

    /** The depth of a generated item's front face: half a pixel forward of centre. */
    private static final float GENERATED_FRONT_Z = 0.53125f;

    /** Largest mask side, in cells. */
    private static final int MAX_MASK_SIZE = 64;

    /**
     * Two coordinates closer than this count as equal when matching a quad against the unit square
     * and the front depth.
     */
    private static final float SAME_POSITION_TOLERANCE = 0.001f;

    /**
     * Marks a cell that has no ring yet and, in ringQuads, a row with no open run.
     */
    private static final int UNREACHED = -1;

    private static final float FRONT_NORMAL_Z = 1f;
    private static final float BACK_NORMAL_Z = -1f;

    private FlatItemShape() {}

    static Optional<DripModelShape> build(List<BakedQuad> quads) {
        List<SpriteFace> fronts = findGeneratedFrontFaces(quads);
        // Without a recognisable front sprite there is no mask to build from, so the caller gets
        // no shape.
        if (fronts.isEmpty()) return Optional.empty();

        float frontZ = fronts.get(0).z;
        // The fallback sits one pixel, 1/16 of a block, behind the front for models that have no
        // north-facing quad.
        float backZ = backFaceZ(quads, frontZ - 0.0625f);
        int maskWidth = 0;
        int maskHeight = 0;
        for (SpriteFace front : fronts) {
            // The mask side is the largest sprite side, capped at 64: fronts of 16 and 32 pixels
            // give a 32-cell mask, and a 128-pixel sprite is sampled down to 64.
            maskWidth = Math.max(maskWidth, Math.min(front.sprite.m_118405_(), MAX_MASK_SIZE));
            maskHeight = Math.max(maskHeight, Math.min(front.sprite.m_118408_(), MAX_MASK_SIZE));
        }

        boolean[][] covered = pixelMask(fronts, maskWidth, maskHeight);
        MaskGrid grid = new MaskGrid(maskWidth, maskHeight, frontZ, backZ);

        int[][] ringOfCell = ringDistances(covered, maskWidth, maskHeight);
        GlowQuads[] haloPixelRings = new GlowQuads[2];
        for (int ring = 1; ring <= 2; ring++) {
            haloPixelRings[ring - 1] = ringQuads(ringOfCell, ring, grid);
        }

        GlowQuads.Builder surfaceCells = new GlowQuads.Builder(false);
        for (int y = 0; y < maskHeight; y++) {
            for (int x = 0; x < maskWidth; x++) {
                // Each covered cell gets its own pair of quads; surface cells are not merged into
                // runs the way halo rings are.
                if (covered[y][x]) grid.addFrontAndBack(surfaceCells, x, y, x + 1, y + 1);
            }
        }
        return Optional.of(DripModelShape.finish(quads, DripHalo.fixed(haloPixelRings), surfaceCells.build()));
    }

    /** Which cells any front sprite covers with a non-transparent pixel. */
    private static boolean[][] pixelMask(List<SpriteFace> fronts, int width, int height) {
        boolean[][] covered = new boolean[height][width];
        for (SpriteFace front : fronts) {
            int spriteWidth = front.sprite.m_118405_();
            int spriteHeight = front.sprite.m_118408_();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Nearest-texel sampling; exact at 1:1.
                    covered[y][x] |= !front.sprite.m_118371_(0, x * spriteWidth / width, y * spriteHeight / height);
                }
            }
        }
        return covered;
    }

    /** Ring distance of every cell out from the art, up to two rings, on a grid padded by two cells. */
    private static int[][] ringDistances(boolean[][] covered, int width, int height) {
        int reach = 2;
        // Two cells of padding on every side leave room for both rings beyond the art's edges;
        // mask cell (x, y) sits at (x + 2, y + 2).
        int[][] ringOfCell = new int[height + reach * 2][width + reach * 2];
        for (int[] row : ringOfCell) Arrays.fill(row, UNREACHED);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (covered[y][x]) ringOfCell[y + reach][x + reach] = 0;
            }
        }
        for (int ring = 1; ring <= 2; ring++) {
            // Ring 1 grows into all eight neighbours of the art, but ring 2 grows only into the
            // four edge neighbours of ring 1, so the outer ring does not step out diagonally at
            // corners.
            boolean countDiagonal = ring == 1;
            for (int y = 0; y < ringOfCell.length; y++) {
                for (int x = 0; x < ringOfCell[y].length; x++) {
                    // Each pass matches only the previous ring's value, so cells marked earlier in
                    // the same pass cannot spread again and the scan order has no effect.
                    if (ringOfCell[y][x] == UNREACHED && touchesRing(ringOfCell, y, x, ring - 1, countDiagonal)) {
                        ringOfCell[y][x] = ring;
                    }
                }
            }
        }
        return ringOfCell;
    }

    private static boolean touchesRing(int[][] ringOfCell, int y, int x, int ring, boolean countDiagonal) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                boolean diagonal = dy != 0 && dx != 0;
                if ((dx == 0 && dy == 0) || (diagonal && !countDiagonal)) continue;
                int ny = y + dy;
                int nx = x + dx;
                if (ny >= 0 && ny < ringOfCell.length && nx >= 0 && nx < ringOfCell[ny].length
                        && ringOfCell[ny][nx] == ring) return true;
            }
        }
        return false;
    }

    /** One pixel-tall front and back quad per horizontal run of cells in the ring. */
    private static GlowQuads ringQuads(int[][] ringOfCell, int ring, MaskGrid grid) {
        int reach = 2;
        GlowQuads.Builder quads = new GlowQuads.Builder(false);
        for (int y = 0; y < ringOfCell.length; y++) {
            int runStart = UNREACHED;
            // The loop runs one column past the row end so that a run reaching the last column is
            // still closed and emitted.
            for (int x = 0; x <= ringOfCell[y].length; x++) {
                boolean inRing = x < ringOfCell[y].length && ringOfCell[y][x] == ring;
                if (inRing && runStart == UNREACHED) {
                    runStart = x;
                } else if (!inRing && runStart != UNREACHED) {
                    // Subtracting the padding turns grid columns back into mask cells, so a ring
                    // run can start at -2 or end at width + 2 and produce positions outside 0 to
                    // 1.
                    grid.addFrontAndBack(quads, runStart - reach, y - reach, x - reach, y - reach + 1);
                    runStart = UNREACHED;
                }
            }
        }
        return quads.build();
    }

    /** South-facing quads that look like a generated item's whole front sprite. */
    private static List<SpriteFace> findGeneratedFrontFaces(List<BakedQuad> quads) {
        List<SpriteFace> fronts = new ArrayList<>();
        for (BakedQuad quad : quads) {
            if (quad.m_111306_() == Direction.SOUTH) SpriteFace.of(quad).ifPresent(fronts::add);
        }
        return fronts;
    }

    /** The lowest depth of any north-facing quad, or the fallback when there is none. */
    private static float backFaceZ(List<BakedQuad> quads, float fallback) {
        float backZ = Float.POSITIVE_INFINITY;
        for (BakedQuad quad : quads) {
            // Only vertex 0's depth is read, treating each north-facing quad as flat in Z.
            if (quad.m_111306_() == Direction.NORTH) backZ = Math.min(backZ, QuadVertices.z(quad, 0));
        }
        return backZ == Float.POSITIVE_INFINITY ? fallback : backZ;
    }

    private record SpriteFace(TextureAtlasSprite sprite, float z) {

        static Optional<SpriteFace> of(BakedQuad quad) {
            TextureAtlasSprite sprite = quad.m_173410_();
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float minU = Float.POSITIVE_INFINITY;
            float minV = Float.POSITIVE_INFINITY;
            float maxU = Float.NEGATIVE_INFINITY;
            float maxV = Float.NEGATIVE_INFINITY;
            int uvOfLeftmost = 0;
            int uvOfUppermost = 0;
            for (int vertex = 0; vertex < 4; vertex++) {
                float u = QuadVertices.u(quad, vertex);
                float v = QuadVertices.v(quad, vertex);
                minX = Math.min(minX, QuadVertices.x(quad, vertex));
                minY = Math.min(minY, QuadVertices.y(quad, vertex));
                maxX = Math.max(maxX, QuadVertices.x(quad, vertex));
                maxY = Math.max(maxY, QuadVertices.y(quad, vertex));
                if (u < minU) {
                    minU = u;
                    uvOfLeftmost = vertex;
                }
                if (v < minV) {
                    minV = v;
                    uvOfUppermost = vertex;
                }
                maxU = Math.max(maxU, u);
                maxV = Math.max(maxV, v);
            }
            float z = QuadVertices.z(quad, 0);
            // Half a texel in UV units: a 16-pixel sprite spanning U 0.5 to 0.53125 gives 0.03125
            // / 16 / 2, about 0.001.
            float halfTexelU = (sprite.m_118410_() - sprite.m_118409_()) / sprite.m_118405_() / 2f;
            float halfTexelV = (sprite.m_118412_() - sprite.m_118411_()) / sprite.m_118408_() / 2f;
            boolean coversUnitSquare = near(minX, 0f) && near(minY, 0f) && near(maxX, 1f) && near(maxY, 1f)
                    && near(z, GENERATED_FRONT_Z);
            // The quad must show the sprite's whole UV range, to within half a texel.
            boolean showsWholeSprite = Math.abs(minU - sprite.m_118409_()) < halfTexelU
                    && Math.abs(maxU - sprite.m_118410_()) < halfTexelU
                    && Math.abs(minV - sprite.m_118411_()) < halfTexelV
                    && Math.abs(maxV - sprite.m_118412_()) < halfTexelV;
            // The UVs must not be rotated: the lowest U at the left edge, the lowest V at the top.
            boolean unrotated = near(QuadVertices.x(quad, uvOfLeftmost), minX)
                    && near(QuadVertices.y(quad, uvOfUppermost), maxY);
            // The rotation check uses maxY because model Y grows upward, so the lowest V, the
            // sprite's top row, belongs at the top edge.
            return coversUnitSquare && showsWholeSprite && unrotated
                    ? Optional.of(new SpriteFace(sprite, z)) : Optional.empty();
        }

        private static boolean near(float value, float target) {
            return Math.abs(value - target) < SAME_POSITION_TOLERANCE;
        }
    }

    /** The art's depth and its grid, so every part of the shape cuts the slab the same way. */
    private record MaskGrid(int width, int height, float frontZ, float backZ) {

        void addFrontAndBack(GlowQuads.Builder quads, int fromX, int fromY, int toX, int toY) {
            // Converts cell bounds to unit-square positions, flipping Y because mask rows run
            // downward while model Y runs up: on a 16-cell grid, cells (3, 0) to (4, 1) give X
            // 0.1875 to 0.25 and Y 0.9375 to 1.
            float minU = (float) fromX / width;
            float maxU = (float) toX / width;
            float maxV = 1f - (float) fromY / height;
            float minV = 1f - (float) toY / height;
            // Both faces of a cell take the along-blade value computed from the cell's centre.
            float stagger = DripModelShape.diagonalOf((minU + maxU) / 2f, (minV + maxV) / 2f);
            quads.add(new float[] {
                minU, maxV, frontZ,
                minU, minV, frontZ,
                maxU, minV, frontZ,
                maxU, maxV, frontZ
            }, null, 0f, 0f, FRONT_NORMAL_Z, stagger);
            // The back face lists the front's corners in reverse order, so it winds the opposite
            // way to match its backward normal.
            quads.add(new float[] {
                maxU, maxV, backZ,
                maxU, minV, backZ,
                minU, minV, backZ,
                minU, maxV, backZ
            }, null, 0f, 0f, BACK_NORMAL_Z, stagger);
        }
    }
}

package selnenor.vault.client.render.drip;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.init.ModRenderTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.EmptyModelData;

/**
 * The glow geometry of one item model: its quads, halo, surface cells, masked faces and sheen
 * strips, plus the anchor points the sheen and tip effects start from. Shapes are cached by the
 * model's first quad.
 */
@OnlyIn(Dist.CLIENT)
final class DripModelShape {

    /**
     * How many rings the halo lays around the silhouette.
     */
    static final int HALO_RINGS = 2;

    /** One model pixel (1/16): the unit the halo steps outward in. */
    static final float MODEL_PIXEL = 1.0F / 16.0F;

    /** Blade points start this fraction of the way along the blade. */
    private static final float BLADE_START_ALONG_BLADE = 0.4F;

    /**
     * Fixed seed for getQuads, so the collected quads are the same on every call.
     */
    private static final long VANILLA_QUAD_SEED = 42L;
    private static final int CACHED_SHAPES = 256;
    /** Park–Miller minimal-standard generator (seed · 16807 mod 2³¹−1) for the per-cell seeds. */
    private static final long CELL_SEED_MULTIPLIER = 16807L;
    private static final long CELL_SEED_MODULUS = 2147483647L;
    private static final long FIRST_CELL_SEED = 7L;

    /**
     * Shapes keyed by the first quad of their model.
     */
    private static final Cache<BakedQuad, DripModelShape> SHAPES_BY_FIRST_QUAD = CacheBuilder.newBuilder()
            .weakKeys().maximumSize(CACHED_SHAPES).build();
    /**
     * This is reseeded before every getQuads call, so its earlier state never affects the result.
     */
    private static final Random QUAD_RANDOM = new Random();

    final List<BakedQuad> quads;
    final RenderType texturedRingType;
    final DripHalo halo;
    /** The glow cells, with their share along the blade. */
    final GlowQuads surfaceCells;
    /** Faces drawn with the textured ring type; {@link GlowQuads#NONE} when there are none. */
    final GlowQuads maskedFaces;
    /** The sheen strips; else {@link GlowQuads#NONE}. */
    final GlowQuads sheenStrips;
    /**
     * Fixed per-cell pseudo-random values in [0, 1).
     */
    final float[] cellSeeds;
    /**
     * Smoothstep weight of each surface cell toward the blade's tip: 0 up to 78% of the way, then
     * easing to 1 at the top.
     */
    final float[] cellTipWeights;
    /** How many cells lie 78% or more along the blade. */
    final int tipCellCount;
    /**
     * Centres of the surface cells {@link #BLADE_START_ALONG_BLADE} or more of the way up the blade,
     * falling back to all cells, then to the given fallback points.
     */
    final float[] bladePoints;
    /**
     * Centres of the cells 78%+ along the blade, or {@link #bladePoints} when there are none.
     */
    final float[] tipPoints;

    private DripModelShape(List<BakedQuad> quads, RenderType texturedRingType, DripHalo halo,
                           GlowQuads surfaceCells, GlowQuads maskedFaces,
                           GlowQuads sheenStrips, float[] sheenPoints) {
        this.quads = quads;
        this.texturedRingType = texturedRingType;
        this.halo = halo;
        this.surfaceCells = surfaceCells;
        this.maskedFaces = maskedFaces;
        this.sheenStrips = sheenStrips;
        // Seeds depend only on the cell count, so shapes with equal counts get identical seeds.
        this.cellSeeds = cellSeeds(surfaceCells.count());
        this.cellTipWeights = tipWeights(surfaceCells);
        // The 0.78 threshold must match tipWeights, or tipCellCount and the tip weights disagree.
        var lightCells = cellCenters(surfaceCells, 0.78F);
        this.tipCellCount = lightCells.length / 3;
        // tipCellCount stays 0 when this falls back, even though tipPoints is then non-empty.
        this.tipPoints = lightCells.length > 0 ? lightCells : sheenPoints;

        // The points passed in are the blade points chosen in finishWithin, with their fallbacks
        // already applied.
        this.bladePoints = sheenPoints;
    }

    /** Tip weight of every cell: 0 up to 78% of the way up, smoothstepping to 1 at the top. */
    private static float[] tipWeights(GlowQuads cells) {
        var weights = new float[cells.count()];
        for (var cell = 0; cell < weights.length; cell++) {
            // This maps 0.78..1.0 onto 0..1. For example, along 0.89 gives 0.5, which smoothsteps
            // to 0.5. Values past the top are clamped to 1.
            var intoTip = (cells.alongBlade[cell] - 0.78F) / 0.22F;
            weights[cell] = intoTip <= 0.0F ? 0.0F
                    : Easing.SMOOTHSTEP.getFunction().apply(Math.min(1.0F, intoTip));
        }
        return weights;
    }

    /** One Park–Miller step per cell, scaled into [0, 1). */
    private static float[] cellSeeds(int count) {
        var seeds = new float[count];
        var state = FIRST_CELL_SEED;
        for (var cell = 0; cell < count; cell++) {
            // state stays below 2³¹−1, so state × 16807 fits in a long. Starting from 7, state
            // never becomes 0. The first seed is 117649 / 2147483647 ≈ 0.0000548.
            state = state * CELL_SEED_MULTIPLIER % CELL_SEED_MODULUS;
            seeds[cell] = (float) state / CELL_SEED_MODULUS;
        }
        return seeds;
    }

    static Optional<DripModelShape> of(BakedModel model, ItemStack stack) {
        // The first pass takes only the first quad, as a cheap cache key. The full collection runs
        // only on a miss. A model with no quads at all has no shape.
        var layers = collectQuads(model, stack, true);
        var shared = layers.stream().findFirst();
        if (shared.isEmpty()) {
            return Optional.empty();
        }
        var shape = SHAPES_BY_FIRST_QUAD.getIfPresent(shared.get());

        if (shape == null) {
            shape = build(collectQuads(model, stack, false));
            SHAPES_BY_FIRST_QUAD.put(shared.get(), shape);
        }
        return Optional.of(shape);
    }

    int bladePointCount() {
        return bladePoints.length / 3;
    }

    int tipPointCount() {
        return tipPoints.length / 3;
    }

    /** Assemble a shape from a model's quads and its surface cells. */
    static DripModelShape finish(List<BakedQuad> flat, DripHalo halo, GlowQuads surfaceCells) {
        // A single group sets its own range. Quad centres are the last fallback for blade points.
        return finishWithin(flat, ModRenderTypes.DRIP_GLOW, halo, surfaceCells, GlowQuads.NONE,
                GlowQuads.NONE, AlongRange.of(List.of(surfaceCells)), quadCenters(flat));
    }

    /** Assemble a group of sibling shapes, measuring one along-blade range across ALL of them so
     *  every part's cells share the same scale. */
    static List<DripModelShape> finishTogether(List<ModelShellShape.Pieces> parts, RenderType texturedRingType) {
        // One range over every part, so equal raw positions get equal shares in each part.
        var range = AlongRange.of(parts.stream().map(ModelShellShape.Pieces::cellsWithRawAlong).toList());
        return parts.stream().map(part -> finishWithin(
                List.of(), texturedRingType, part.halo(),
                part.cellsWithRawAlong(), part.texturedFaces(), part.sheenStripsWithRawAlong(),
                range, new float[0])).toList();
    }

    private static DripModelShape finishWithin(List<BakedQuad> quads, RenderType texturedRingType, DripHalo halo,
                                               GlowQuads cellsWithRawAlong, GlowQuads maskedFaces,
                                               GlowQuads sheenStripsWithRawAlong, AlongRange range,
                                               float[] fallbackPoints) {
        var surfaceCells = cellsWithRawAlong.withAlongBlade(range.shareOf(cellsWithRawAlong.alongBlade));
        // Fallback order: cells from BLADE_START_ALONG_BLADE up, then every cell, then
        // fallbackPoints.
        var bladePoints = cellCenters(surfaceCells, BLADE_START_ALONG_BLADE);
        if (bladePoints.length == 0) {
            bladePoints = cellCenters(surfaceCells, 0.0F);
        }
        if (bladePoints.length == 0) {
            bladePoints = fallbackPoints;
        }
        var sheenStrips = sheenStripsWithRawAlong.withAlongBlade(range.shareOf(sheenStripsWithRawAlong.alongBlade));
        return new DripModelShape(List.copyOf(quads), texturedRingType, halo, surfaceCells, maskedFaces,
                sheenStrips, bladePoints);
    }

    /** The along-blade range a group of shapes shares: the span of their combined cells. */
    private record AlongRange(float lowest, float span) {

        float[] shareOf(float[] rawAlong) {
            var share = new float[rawAlong.length];
            for (var cell = 0; cell < share.length; cell++) {
                // Lowest maps to 0 and highest to 1. For example, lowest 0.2 and span 0.5 give raw
                // 0.45 a share of 0.5.
                share[cell] = (rawAlong[cell] - lowest) / span;
            }
            return share;
        }

        static AlongRange of(List<GlowQuads> cellGroups) {
            // With no cells at all, the span works out to -∞ and is floored to MODEL_PIXEL. There
            // are then no cells to scale.
            var lowest = Float.POSITIVE_INFINITY;
            var highest = Float.NEGATIVE_INFINITY;
            for (var cells : cellGroups) {
                for (var along : cells.alongBlade) {
                    lowest = Math.min(lowest, along);
                    highest = Math.max(highest, along);
                }
            }
            // floor: a degenerate group must never divide a part's cells to infinity
            return new AlongRange(lowest, Math.max(highest - lowest, MODEL_PIXEL));
        }
    }

    /** A position on the diagonal: the mean of x and y. */
    static float diagonalOf(float fromX, float toY) {
        return (fromX + toY) / 2.0F;
    }

    private static DripModelShape build(List<BakedQuad> quads) {
        try {
            // A flat item shape is tried first, and the model shell only when that yields nothing.
            return FlatItemShape.build(quads)
                    .orElseGet(() -> ModelShellShape.build(quads));
        } catch (IllegalStateException spritePixelsFreed) {
            // The sprite's pixels can't be read: draw the item without halo and flat glow
            // instead of failing the render.
            VaultMod.LOGGER.warn("Drip glow can't read an item model's sprite pixels, "
                    + "drawing it without halo and flat glow", spritePixelsFreed);
            // This bare shape is cached by of() like any other, so the item keeps drawing without
            // halo until its entry is evicted.
            return new DripModelShape(List.copyOf(quads), ModRenderTypes.DRIP_GLOW,
                    DripHalo.NONE, GlowQuads.NONE, GlowQuads.NONE, GlowQuads.NONE, quadCenters(quads));
        }
    }

    /** Centres of cells at least {@code fromAlongBlade} of the way up (0 = every cell). */
    private static float[] cellCenters(GlowQuads cells, float fromAlongBlade) {
        List<float[]> centers = new ArrayList<>();
        for (var cell = 0; cell < cells.count(); cell++) {
            if (cells.alongBlade[cell] < fromAlongBlade) {
                continue;
            }
            // A cell's centroid: the four corners, each a triple into the backing array.
            var center = new float[3];
            for (var corner = 0; corner < 4; corner++) {
                for (var axis = 0; axis < 3; axis++) {
                    // Each cell holds 12 floats, four corners of x, y, z. Dividing each by 4 sums
                    // to the mean.
                    center[axis] += cells.positions[cell * 12 + corner * 3 + axis] / 4.0F;
                }
            }
            centers.add(center);
        }
        // The result is flattened into consecutive x, y, z triples, three floats per centre.
        var points = new float[centers.size() * 3];
        for (var cell = 0; cell < centers.size(); cell++) {
            System.arraycopy(centers.get(cell), 0, points, cell * 3, 3);
        }
        return points;
    }

    private static float[] quadCenters(List<BakedQuad> quads) {
        var centers = new float[quads.size() * 3];
        for (var quad = 0; quad < quads.size(); quad++) {
            var model = quads.get(quad);
            for (var vertex = 0; vertex < 4; vertex++) {
                // This is the mean of the quad's four vertices on each axis.
                centers[quad * 3] += QuadVertices.x(model, vertex) / 4.0F;
                centers[quad * 3 + 1] += QuadVertices.y(model, vertex) / 4.0F;
                centers[quad * 3 + 2] += QuadVertices.z(model, vertex) / 4.0F;
            }
        }
        return centers;
    }

    private static List<BakedQuad> collectQuads(BakedModel model, ItemStack stack, boolean sharedHeadOnly) {
        var quads = new ArrayList<BakedQuad>();

        // addQuadsOf returns true only in head-only mode. So the loop stops at the first layer
        // with a quad there, and otherwise collects every layer.
        if (model.isLayered()) {
            for (var layer : model.getLayerModels(stack, true)) {
                if (addQuadsOf(layer.getFirst(), quads, sharedHeadOnly)) {
                    break;
                }
            }
        } else {
            addQuadsOf(model, quads, sharedHeadOnly);
        }
        return quads;
    }

    /**
     * Collects one model's quads, every side plus the unculled ones.
     *
     * @return true once the first quad was found in first-only mode
     */
    private static boolean addQuadsOf(BakedModel model, List<BakedQuad> quads, boolean sharedHeadOnly) {
        // Sides in Direction.values() order, then the unculled list. This order decides which quad
        // becomes the cache key.
        for (var side : Direction.values()) {
            if (addQuads(model, side, quads, sharedHeadOnly)) {
                return true;
            }
        }
        return addQuads(model, null, quads, sharedHeadOnly);
    }

    /** @return true when in first-only mode this side had a quad to take */
    private static boolean addQuads(BakedModel model, Direction side, List<BakedQuad> quads, boolean sharedHeadOnly) {
        // The same seed on every call makes the head-only pass and the full pass see the same
        // quads.
        QUAD_RANDOM.setSeed(VANILLA_QUAD_SEED);
        // There is no block state here, so the quads are fetched with a null state.
        var result = model.getQuads(null, side, QUAD_RANDOM, EmptyModelData.INSTANCE);
        if (sharedHeadOnly && !result.isEmpty()) {
            quads.add(result.get(0));
            return true;
        }
        quads.addAll(result);
        return false;
    }
}

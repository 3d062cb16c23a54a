/*
 * Computes the colour and alpha of one floor telegraph cell from its style, palette, fill
 * progress, time and a stable per-cell hash. shade layers several effects: a filling front, an
 * edge band, a warning ramp and flicker near impact, and hash-chosen holes. Striking styles then
 * get an impact flash and a fading scorch. The result is written to the outRgb and outAlpha fields
 * rather than returned, so each call overwrites the previous one. The tuning fields are plain
 * instance state that must be set before shading.
 */
package selnenor.vault.client.render.boss.floor;

import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.entity.boss.floor.FloorTelegraph;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shades floor telegraph cells: each {@link FloorTelegraph.Style} maps the fill progress and the
 * time onto a palette color and alpha.
 */
@OnlyIn(Dist.CLIENT)
public final class FloorTelegraphLook {
    /**
     * Render settings for floor telegraphs; extensions may supply their own.
     *
     * @param surfaceCeilingY top surfaces are followed up to this Y; NaN = floor only
     */
    public record Settings(
        double cellSize,
        double edgeCells,
        double warnShare,
        double fillAlpha,
        double armedAlpha,
        double holeShare,
        boolean scorch,
        boolean tintEdges,
        boolean phasePalette,
        int phaseColor,
        double floorY,
        double surfaceCeilingY
    ) {
        /** {@link #surfaceCeilingY} value that keeps telegraphs on the floor only. */
        public static final double HUG_ARENA_FLOOR = Double.NaN;

        /**
         * These defaults are used only by defaults(floorY).
         */
        private static final double DEFAULT_CELL_SIZE = 0.125;
        private static final double DEFAULT_EDGE_CELLS = 1.5;
        private static final double DEFAULT_WARN_SHARE = 0.22;
        private static final double DEFAULT_FILL_ALPHA = 0.34;
        private static final double DEFAULT_ARMED_ALPHA = 0.16;
        private static final double DEFAULT_HOLE_SHARE = 0.14;

        /** Default look at the given floor height, following the floor only. */
        public static Settings defaults(double floorY) {
            // Scorch is on, edge tint and phase palette are off, and the phase colour is the
            // DANGER edge colour.
            return new Settings(DEFAULT_CELL_SIZE, DEFAULT_EDGE_CELLS, DEFAULT_WARN_SHARE,
                DEFAULT_FILL_ALPHA, DEFAULT_ARMED_ALPHA, DEFAULT_HOLE_SHARE, true, false,
                false, DANGER.edge(), floorY, HUG_ARENA_FLOOR);
        }

        /** Copy that also follows top surfaces up to the given ceiling height. */
        public Settings onTopSurfacesBelow(double ceilingY) {
            // All values are copied except the ceiling, so passing NaN gives back a floor-only
            // copy.
            return new Settings(this.cellSize, this.edgeCells, this.warnShare, this.fillAlpha,
                this.armedAlpha, this.holeShare, this.scorch, this.tintEdges, this.phasePalette,
                this.phaseColor, this.floorY, ceilingY);
        }

        /** Whether a surface ceiling is set, so top surfaces are followed. */
        public boolean followsTopSurfaces() {
            // NaN never equals itself, so the check uses isNaN rather than a comparison with
            // HUG_ARENA_FLOOR.
            return !Double.isNaN(this.surfaceCeilingY);
        }
    }

    /** Colors of a style: edge, fill, warning heat, unfilled, impact flash and scorch. */
    public record Palette(int edge, int fill, int hot, int dim, int flash, int scorch) {
    }

    /**
     * shade receives both a palette and a separate edge colour, so the caller decides which
     * palette a telegraph uses.
     */
    public static final Palette DANGER = new Palette(0xFFD23F, 0xFF8A1F, 0xFFF3A1, 0xE0461F, 0xFFF3A1, 0x7A2410);
    public static final Palette HEAVY = new Palette(0xFF4D4D, 0xE11D2A, 0xFFD0C8, 0xA3101C, 0xFFE4DE, 0x3D0A0C);
    public static final Palette MARK = new Palette(0xFFF3A1, 0xF2C94C, 0xFFFFFF, 0xF2C94C, 0xFFFFFF, 0x6B4A12);
    public static final Palette SAFE = new Palette(0xE3F7FF, 0xA9E6FF, 0xFFFFFF, 0x62CBF2, 0xFFFFFF, 0x1E4A5C);
    public static final Palette ECHO = new Palette(0xD9F99D, 0xA3E635, 0xF7FEE7, 0x65A30D, 0xF7FEE7, 0x365314);
    public static final Palette POOL = new Palette(0xFFE68A, 0xF2C94C, 0xFFF6C9, 0xC9A227, 0xFFF6C9, 0x6B4A12);
    public static final Palette RIFT = new Palette(0xA78BFA, 0x0B0614, 0xDDD6FE, 0x1E1033, 0xDDD6FE, 0x1E1033);
    public static final Palette VOID = new Palette(0x8B5CF6, 0x05030A, 0xC4B5FD, 0x05030A, 0xC4B5FD, 0x05030A);

    /* fixed shading constants */
    private static final double JITTER = 0.1;
    /**
     * Width of the filling front, in progress units.
     */
    private static final double FRONT_WIDTH = 0.09;
    private static final double FLICKER_BASE_RATE = 5.0;
    private static final double FLICKER_WARN_RATE = 9.0;
    private static final double FLICKER_HASH_OFFSET = 0.15;
    private static final double EDGE_ALPHA = 0.92;
    private static final double FRONT_ALPHA = 0.38;
    private static final double WARN_ALPHA = 0.18;
    private static final double WARN_HOT_SHARE = 0.55;
    private static final double FLASH_TICKS = 3.0;
    private static final double FLASH_ALPHA = 0.95;
    private static final double SCORCH_ALPHA = 0.6;
    /**
     * Cells with a hash below this never show a scorch.
     */
    private static final double SCORCH_KEEP_HASH = 0.45;
    private static final double VOID_RIM_WIDTH = 0.7;
    /**
     * Cells whose final alpha is below this are reported as not drawn.
     */
    private static final double MIN_ALPHA = 0.012;

    /**
     * shade compares edgeWidth directly with the edgeDistance it is given, so both must use the
     * same unit.
     */
    double cellSize;
    double edgeWidth;
    double warnShare;
    double fillAlpha;
    double armedAlpha;
    double holeShare;
    boolean scorch;

    /* output of the last shade call, reused per cell */
    int outRgb;
    /**
     * Written only when shade returns true. After a false return they still hold the previous
     * cell's values.
     */
    double outAlpha;

    /**
     * One cell's color + alpha, written to {@link #outRgb}/{@link #outAlpha}; false = the cell is too
     * faint to draw.
     *
     * @param progress         fill progress towards impact
     * @param ticksAfterImpact ticks since impact; negative before it
     * @param opacity          overall alpha multiplier
     * @param metric           per-cell fill key; inverted for {@link FloorTelegraph.Fill#IN}
     * @param edgeDistance     distance of the cell from the shape edge
     * @param hash             stable per-cell noise in 0..1
     */
    boolean shade(FloorTelegraph.Style style, FloorTelegraph.Fill fill, FloorTelegraphLook.Palette palette, int edge,
                  boolean locked, double progress, double ticksAfterImpact, double lingerTicks,
                  double opacity, double timeSeconds, double metric, double edgeDistance, double hash) {
        // IN inverts the key so filling runs from the opposite end: a metric of 0.3 becomes 0.7.
        double centreOut = fill == FloorTelegraph.Fill.IN ? 1.0 - metric : metric;
        // Shifts each cell's fill threshold by up to ±0.05 so the front is not a clean line.
        double jitter = (hash - 0.5) * JITTER;
        boolean read = fill == FloorTelegraph.Fill.FLAT;
        // A cell counts as filled once progress reaches its jittered key: centreOut 0.4 with hash
        // 0.9 adds 0.04, so it fills at progress 0.44. FLAT cells always count as filled.
        boolean filled = read || centreOut + jitter <= progress;
        // front is 1 right at the fill point and eases to 0 once progress is 0.09 past it. At
        // progress exactly 0.44 for the cell above, smoothstep gives 0, so front is 1.
        double front = !read && filled ? 1.0 - smoothstep(0.0, FRONT_WIDTH, progress - (centreOut + jitter)) : 0.0;
        boolean edges = edgeDistance < this.edgeWidth;
        // Ramps over the last warnShare of progress. With the default 0.22 it rises from progress
        // 0.78 to 1.
        double warn = smoothstep(1.0 - this.warnShare, 1.0, progress);
        // A 0/1 square wave at 5 cycles per second, rising to 14 at full warning. The hash offsets
        // its phase per cell.
        double flicker = fract(timeSeconds * (FLICKER_BASE_RATE + FLICKER_WARN_RATE * warn) + hash * FLICKER_HASH_OFFSET) >= 0.5 ? 1.0 : 0.0;
        // Interior cells with a hash below holeShare get alpha 0. Edge alphas are never multiplied
        // by holes, so the edges stay solid.
        double holes = hash >= this.holeShare ? 1.0 : 0.0;
        int rgb;
        double a;
        switch (style) {
            case POOL -> {
                double shimmer = 0.5 + 0.5 * Math.sin(timeSeconds * 3.0 + hash * 12.0);
                rgb = edges ? edge : mix(palette.dim(), palette.fill(), shimmer);
                a = edges ? 0.75 : (0.28 + 0.2 * shimmer) * holes;
            }
            case RIFT -> {
                rgb = edges ? edge : palette.fill();
                a = edges ? 0.6 + 0.4 * flicker : 0.85;
            }
            case VOID -> {
                // The VOID rim uses the fixed 0.7 width, not edgeWidth.
                boolean rim = edgeDistance < VOID_RIM_WIDTH;
                double motes = fract(hash * 7.0 + timeSeconds * 0.7) >= 0.35 ? 1.0 : 0.0;
                rgb = rim ? mix(edge, palette.hot(), flicker * hash) : scale(palette.fill(), 0.6 + 0.8 * hash);
                a = rim ? 0.95 * motes : 0.96;
            }
            default -> {
                // An unlocked MARK pulses its edges and shows a dim interior whatever the
                // progress.
                if (style == FloorTelegraph.Style.MARK && !locked) {
                    double pulse = 0.55 + 0.45 * Math.sin(timeSeconds * 9.0);
                    rgb = edges ? edge : palette.dim();
                    a = edges ? 0.65 + 0.35 * pulse : this.armedAlpha * 0.8 * holes;
                } else {
                    if (edges) {
                        rgb = mix(edge, palette.hot(), warn);
                        // With no warning the edge alpha is 0.92. At full warning it alternates
                        // between 0.92 and 0.92 × 0.35 = 0.322 with the flicker.
                        a = EDGE_ALPHA * (1.0 + ((0.35 + 0.65 * flicker) - 1.0) * warn);
                    } else if (filled) {
                        rgb = mix(palette.fill(), palette.hot(), Math.max(front, warn * WARN_HOT_SHARE));
                        a = (this.fillAlpha + FRONT_ALPHA * front + WARN_ALPHA * warn) * holes;
                    } else {
                        rgb = palette.dim();
                        a = this.armedAlpha * holes;
                    }
                    if (read && !edges) {
                        // FLAT fills rise linearly instead: with the defaults at progress 0.5,
                        // alpha is 0.16 + (0.34 + 0.18 - 0.16) × 0.5 = 0.34, before holes.
                        a = (this.armedAlpha + (this.fillAlpha + WARN_ALPHA - this.armedAlpha) * progress) * holes;
                    }
                }
            }
        }

        /* impact flash, then a fading scorch, for striking styles only */
        rgb = scale(rgb, 0.82 + 0.36 * hash);
        // The brightness scale just above runs from 0.82 to 1.18 with the hash and applies to
        // every style. After that, POOL, RIFT and VOID skip the impact effects.
        switch (style) {
            case POOL, RIFT, VOID -> {}
            default -> {
                if (ticksAfterImpact >= 0.0) {
                    // The flash is 1 at impact and gone 3 ticks later.
                    double flash = 1.0 - smoothstep(0.0, FLASH_TICKS, ticksAfterImpact);
                    if (flash > 0.0) {
                        rgb = mix(rgb, palette.flash(), flash);
                        a = Math.max(a, FLASH_ALPHA * flash * (0.55 + 0.45 * holes));
                    } else {
                        // The scorch replaces the colour entirely and fades from tick 3 to
                        // lingerTicks. If lingerTicks is 3 or less, smoothstep turns into a hard
                        // step, so the scorch is 0 once the flash ends.
                        double scorch = 1.0 - smoothstep(FLASH_TICKS, lingerTicks, ticksAfterImpact);
                        rgb = scale(palette.scorch(), 0.7 + 0.6 * hash);
                        a = this.scorch && hash >= SCORCH_KEEP_HASH ? SCORCH_ALPHA * scorch : 0.0;
                    }
                }
            }
        }

        // Opacity is applied after every effect, so it can push any cell under the MIN_ALPHA
        // cutoff.
        a *= opacity;
        if (a < MIN_ALPHA) {
            return false;
        }
        this.outRgb = rgb;
        this.outAlpha = Math.min(1.0, a);
        return true;
    }

    /** GLSL-style cubic ease: 0 at {@code edgeFrom}, 1 at {@code edgeTo}; a hard step if the edges do not ascend. */
    static double smoothstep(double edgeFrom, double edgeTo, double value) {
        // When the edges do not ascend, the result is a hard step: smoothstep(3, 3, 3) gives 1 and
        // smoothstep(3, 3, 2) gives 0.
        if (edgeTo <= edgeFrom) {
            return value < edgeFrom ? 0.0 : 1.0;
        }
        double share = Math.max(0.0, Math.min(1.0, (value - edgeFrom) / (edgeTo - edgeFrom)));
        // A share of 0.5 gives 0.5 × 0.5 × 2 = 0.5, and a share of 0.25 gives about 0.156.
        return share * share * (3.0 - 2.0 * share);
    }

    private static double fract(double value) {
        // Uses floor, so negative inputs stay in 0..1: -0.25 gives 0.75.
        return value - Math.floor(value);
    }

    private static int mix(int fromRgb, int toRgb, double amount) {
        // The amount is clamped to 0..1 before the float cast, so callers may pass unclamped
        // values.
        return ColorUtil.mixRgb(fromRgb, toRgb, (float) Math.max(0.0, Math.min(1.0, amount)));
    }

    private static int scale(int rgb, double factor) {
        return ColorUtil.scaleRgb(rgb, factor);
    }
}

package selnenor.vault.client.particles;

import selnenor.vault.config.customisation.PatronAurasConfig;
import selnenor.vault.config.customisation.TrailsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The data half of a "patron aura". It builds the aura's cell layout once from a {@link PatronAurasConfig.Aura}
 * entry and then iterates it cheaply each frame.
 *
 * <ul>
 *   <li><b>cells</b> – a disc of coloured squares at floor level, with seeded holes in the interior and an optional
 *       edge band at the rim;</li>
 *   <li><b>details</b> – extra pixels: an {@code ORBIT} of pixels circling the field, a {@code RIPPLE} ring moving
 *       outward, and {@code RUNES} glyphs drifting in a ring over the field.</li>
 * </ul>
 *
 * No rendering; it only turns an aura entry into points, alphas and colours handed to a sink.
 */
@OnlyIn(Dist.CLIENT)
public final class PatronAuraPattern {

    /**
     * How far the floor cells sit above the floor. Ripple rings sit on top of this by
     * {@link #RIPPLE_HEIGHT_ABOVE_CELLS}.
     */
    public static final float CELL_HEIGHT_ABOVE_FLOOR = 0.015F;

    /** Metres the ripple rings are raised above the cells they ripple out over, so they never z-fight them. */
    public static final float RIPPLE_HEIGHT_ABOVE_CELLS = 0.003F;

    /** Metres the rune glyph pixels stand above the floor, clear of the cells below. */
    public static final float RUNE_HEIGHT_ABOVE_FLOOR = 0.03F;

    /** Per-cell brightness drops by up to this fraction. */
    private static final float CELL_JITTER = 0.3F;
    /** Fraction of interior cells that are left as holes. */
    private static final float HOLE_FRACTION = 0.15F;
    /** Seconds to ticks conversion for the configured periods. */
    private static final float TICKS_PER_SECOND = 20.0F;
    /** Floor on the pulse period, so a 0 in the config cannot divide by zero. */
    private static final float MIN_PULSE_SECONDS = 0.2F;
    /** Floor on the ripple period, so a 0 in the config cannot divide by zero. */
    private static final float MIN_RIPPLE_PERIOD_SECONDS = 0.5F;
    /** Fewest segments a ripple ring is drawn with, however small it is. */
    private static final int MIN_RIPPLE_CELLS = 6;
    /** A cell this much faded stops drawing. */
    private static final float MIN_VISIBLE_ALPHA = 0.004F;
    /**
     * Inside the edge band, cells of this palette colour are drawn with {@link #OUTLINE_REPLACEMENT_INDEX} instead.
     */
    private static final int OUTLINE_COLOUR_INDEX = 2;
    /**
     * Used only for edge-band cells whose rolled colour is OUTLINE_COLOUR_INDEX; interior cells
     * keep their rolled index.
     */
    private static final int OUTLINE_REPLACEMENT_INDEX = 1;

    /** Per-pattern seed stride, spacing adjacent seeds' layouts apart. */
    private static final long SEED_MULTIPLIER = 977L;

    private final PatronAurasConfig.Aura aura;
    /**
     * Built once in the constructor, so the layout keeps the radius, cell size and palette size
     * the aura had then. forEachCell reads the other settings, and the radius, afresh each frame.
     */
    private final List<Cell> cells;

    /**
     * One pre-computed aura cell. Positions are in block space relative to the aura centre.
     */
    public record Cell(
            float x, // XZ position (block offset from the centre, unscaled)
            float z,
            float distance, // straight line from the origin, for the edge band + radial fade
            boolean hole, // skipped when it lies in the interior fill
            float jitter, // per-cell brightness variation in (1 - CELL_JITTER, 1]
            float phase, // twinkle phase offset in radians
            int colourIndex) {
    } // which aura palette colour paints this cell

    /** Receives each surviving cell from {@link #forEachCell} so the caller fills its vertex buffer in one pass. */
    @FunctionalInterface
    public interface CellSink {
        /**
         * i is the cell's index in cells(), not a running count, so skipped cells leave gaps. a
         * lies between MIN_VISIBLE_ALPHA and 1.
         */
        void cell(int i, float x, float z, float a, int colour);
    }

    /**
     * Receives one detail pixel from {@link #forEachDetailPixel}: two drawing flags, the pixel's centre in block
     * space, its size, yaw, colour, and alpha.
     */
    @FunctionalInterface
    public interface PixelSink {
        /**
         * ORBIT sends flat and faceNormal false, RUNES sends flat only, and RIPPLE sends both. yaw
         * is non-zero only for rune pixels.
         */
        void pixel(boolean flat, boolean faceNormal, float cx, float cy, float cz, float half, float yaw, int colour,
                float a);
    }

    public PatronAuraPattern(PatronAurasConfig.Aura aura, long seed) {
        this.aura = aura;
        // The same seed always rebuilds the same layout. Multiplying spreads neighbouring seeds: 1
        // and 2 become 977 and 1954.
        this.cells = buildCells(aura, new Random(seed * SEED_MULTIPLIER));
    }

    /** The aura entry this pattern was built from. */
    public PatronAurasConfig.Aura aura() {
        return this.aura;
    }

    /** The cells, in build order. */
    public List<Cell> cells() {
        // This is the list forEachCell iterates, so its indices match the i handed to CellSink.
        return this.cells;
    }

    /** Builds the cell layout: a grid over the disc, each cell given a stable brightness, phase, colour and hole flag. */
    private static List<Cell> buildCells(PatronAurasConfig.Aura aura, Random rand) {
        float cellSize = aura.getCellSize();
        float radius = aura.getRadius();
        // Grid half-width in cells, plus one spare cell. Centres are offset by half a cell, so the
        // grid is not symmetric about the origin. Anything past the radius is dropped below.
        int half = Mth.m_14167_(radius / cellSize) + 1;
        List<Cell> out = new ArrayList<>();
        for (int ix = -half; ix <= half; ix++) {
            for (int iz = -half; iz <= half; iz++) {
                // Centre of the grid cell.
                float x = (ix + 0.5F) * cellSize;
                float z = (iz + 0.5F) * cellSize;
                float dist = Mth.m_14116_(x * x + z * z);
                // Per-cell holes: a stable subset of cells left as gaps.
                boolean isHole = rand.nextFloat() < HOLE_FRACTION;
                // There are four draws per grid cell, always in this order. Adding, removing or
                // reordering one changes every layout built from a given seed. paletteSize() must
                // be positive, because Random.nextInt rejects a bound of zero or less.
                float jitter = 1.0F - CELL_JITTER * rand.nextFloat();
                float phase = rand.nextFloat() * (float) (Math.PI * 2);
                // Random values are drawn for every grid cell; only cells within the disc are kept.
                int colourIndex = rand.nextInt(aura.paletteSize());
                if (dist > radius) {
                    continue;
                }
                out.add(new Cell(x, z, dist, isHole, jitter, phase, colourIndex));
            }
        }
        return out;
    }

    /**
     * Emits every cell that should draw this frame, with its final alpha and colour. Cells in the edge band draw at
     * the edge alpha (holes included); interior cells skip holes and fade radially. {@code ticks} drives the pulse and
     * twinkle.
     */
    public void forEachCell(float ticks, CellSink sink) {
        // Pulse: a sine beat of the configured depth and period.
        float pulsePeriodTicks = Math.max(MIN_PULSE_SECONDS, aura.getPulseSeconds()) * TICKS_PER_SECOND;
        // Period in ticks: 2 seconds gives 40, and anything below 0.2 seconds is raised to 4
        // ticks.
        float pulsePhase = (float) (2 * Math.PI) * ticks / pulsePeriodTicks;
        float pulse = 1.0F - aura.getPulseDepth() + aura.getPulseDepth() * Mth.m_14031_(pulsePhase);
        // Twinkle runs on a 50-tick cycle.
        float twinkleTicks = ticks / 50.0F;
        float radius = aura.getRadius();
        // Where the rim band begins: radius 3 with two edge cells of 0.25 gives 2.5. With zero
        // edge cells this equals the radius, so the edgeCells > 0 check is what keeps cells lying
        // exactly on the rim out of the band.
        float bandStarts = radius - aura.getEdgeCells() * aura.getCellSize();
        for (int i = 0; i < this.cells.size(); i++) {
            Cell c = this.cells.get(i);
            // The edge band covers the outermost edge cells of the disc.
            boolean inEdgeBand = aura.getEdgeCells() > 0 && c.distance() >= bandStarts;
            // Interior fade: distance/radius never exceeds 1 for kept cells. Softness 1 therefore
            // fades to zero at the rim, and softness 0.5 fades to half.
            float alpha;
            if (inEdgeBand) {
                // Edge band: flat edge alpha, holes are drawn here too.
                alpha = aura.getEdgeAlpha() * pulse;
            } else {
                // Interior cells flagged as holes let the floor show through.
                if (c.hole()) {
                    continue;
                }
                // The soft interior: radial fade so it reads as emanating from the origin.
                alpha = aura.getFill() * pulse * (1.0F - aura.getSoftness() * (c.distance() / radius));
            }
            // The twinkle breathes the alpha; each cell carries its own phase so they shimmer out of time.
            float twinkle = 1.0F
                    - aura.getTwinkle() * 0.5F * (1.0F + Mth.m_14031_((float) (2 * Math.PI) * twinkleTicks + c.phase()));
            // A twinkle setting of 0 leaves the alpha unchanged.
            alpha *= c.jitter() * twinkle;
            // The cut comes before the clamp, so zero and negative alphas are dropped here too.
            if (alpha < MIN_VISIBLE_ALPHA) {
                continue;
            }
            // In the edge band the outline colour is swapped for its replacement.
            int colourIndex = inEdgeBand && c.colourIndex() == OUTLINE_COLOUR_INDEX ? OUTLINE_REPLACEMENT_INDEX
                    : c.colourIndex();
            // Configured values can multiply past 1, hence the clamp.
            sink.cell(i, c.x(), c.z(), Math.min(1.0F, alpha), aura.paletteColour(colourIndex));
        }
    }

    /**
     * Emits every detail pixel for this aura this frame. Each {@link PatronAurasConfig.Detail} kind places pixels
     * differently:
     *
     * <ul>
     *   <li>{@code ORBIT} – pixels circling the field at the detail's height;</li>
     *   <li>{@code RIPPLE} – a ring of flat pixels that grows outward from the centre, fading as it widens;</li>
     *   <li>{@code RUNES} – glyph pixel clusters drifting in a ring over the field.</li>
     * </ul>
     */
    public void forEachDetailPixel(float ticks, PixelSink sink) {
        // Kinds without a case below emit nothing.
        for (PatronAurasConfig.Detail d : aura.getDetails()) {
            switch (d.getKind()) {
                case ORBIT -> this.orbit(d, ticks, sink);
                case RUNES -> this.runes(d, ticks, sink);
                case RIPPLE -> this.ripple(d, ticks, sink);
            }
        }
    }

    /** Orbiting pixels: a fleet circling at a fixed radius and height, alternating between two palette colours. */
    private void orbit(PatronAurasConfig.Detail d, float ticks, PixelSink sink) {
        // One sixteenth of a block per unit of size, so size 2 gives a half-width of 0.125.
        float half = 0.0625F * d.getSize();
        float orbitRadius = this.aura.getRadius() * d.getRadiusShare();
        int particles = d.getCount();
        for (int p = 0; p < particles; p++) {
            // Speed is in turns per second, plus an even offset per pixel, so four pixels sit a
            // quarter turn apart. A count of 0 draws nothing and never divides.
            float a = ticks / TICKS_PER_SECOND * d.getSpeed() * (float) (Math.PI * 2)
                    + p / (float) particles * (float) (Math.PI * 2);
            // Even-numbered pixels take palette colour 0, and odd-numbered pixels take colour 1.
            sink.pixel(
                    false,
                    false,
                    Mth.m_14089_(a) * orbitRadius,
                    d.getHeight() + 0.0625F,
                    Mth.m_14031_(a) * orbitRadius,
                    half,
                    0.0F,
                    this.aura.paletteColour(p % 2 == 0 ? 0 : 1),
                    d.getAlpha());
        }
    }

    /**
     * Floating glyphs: each slot orbits at the detail's radius near floor level and is drawn as the filled pixels of
     * a {@link TrailShapes} glyph variant picked by slot index, turned to face along the ring, in the first palette
     * colour.
     */
    private void runes(PatronAurasConfig.Detail d, float ticks, PixelSink sink) {
        float runeRadius = this.aura.getRadius() * d.getRadiusShare();
        int particles = d.getCount();
        // This count must be positive, because the slot index is taken modulo it.
        int runeVariants = TrailShapes.variantCount(TrailsConfig.Shape.GLYPH);
        for (int r = 0; r < particles; r++) {
            float a = ticks / TICKS_PER_SECOND * d.getSpeed() * (float) (Math.PI * 2)
                    + r / (float) particles * (float) (Math.PI * 2);
            // Glyphs face along the ring's tangent.
            float faceYaw = a + 1.5707964F;
            float gx = Mth.m_14089_(a) * runeRadius;
            float gz = Mth.m_14031_(a) * runeRadius;
            TrailShapes.Mask glyph = TrailShapes.get(TrailsConfig.Shape.GLYPH, r % runeVariants);
            for (int row = 0; row < glyph.height(); row++) {
                for (int col = 0; col < glyph.width(); col++) {
                    if (!glyph.filled(col, row)) {
                        continue;
                    }
                    // Local plane (u across, v along), laid on the floor and rotated by the glyph yaw.
                    float u = (col - (glyph.width() - 1) / 2.0F) * 0.0625F;
                    // Centred offsets in 1/16-block steps: a glyph 5 wide puts columns 0 to 4 at
                    // -0.125 to 0.125. Row 0 gets the largest v.
                    float v = ((glyph.height() - 1) / 2.0F - row) * 0.0625F;
                    // Rotates (u, v) by faceYaw, so v runs along the facing direction and u runs
                    // across it.
                    sink.pixel(
                            true,
                            false,
                            gx + Mth.m_14089_(faceYaw) * v - Mth.m_14031_(faceYaw) * u,
                            RUNE_HEIGHT_ABOVE_FLOOR,
                            gz + Mth.m_14031_(faceYaw) * v + Mth.m_14089_(faceYaw) * u,
                            0.0625F,
                            faceYaw,
                            this.aura.paletteColour(0),
                            d.getAlpha());
                }
            }
        }
    }

    /**
     * An expanding ripple ring: cell-sized flat pixels moving outward from the centre, looping every
     * {@link PatronAurasConfig.Detail#getPeriod} seconds. At progress {@code t} the ring sits at radius
     * {@code radius * t} and fades to nothing as it widens.
     */
    private void ripple(PatronAurasConfig.Detail d, float ticks, PixelSink sink) {
        float rippleSeconds = Math.max(MIN_RIPPLE_PERIOD_SECONDS, d.getPeriod());
        // Progress stays within [0, 1) for non-negative ticks. A 2 second period is 40 ticks, so
        // tick 50 gives t = 0.25. Negative ticks give a negative t, because % keeps the sign.
        float cycleTicks = rippleSeconds * TICKS_PER_SECOND;
        // Position within the loop, 0 → 1, then the radius it has swept out to.
        float t = ticks % cycleTicks / cycleTicks;
        // Radius 3 at t = 0.5 gives a 1.5 ring. With 0.25 cells that is about 37.7 segments,
        // rounded to 38. The floor of six keeps rings near the centre visible.
        float ringRadius = this.aura.getRadius() * t;
        // About one segment per cell of circumference, so a growing ring stays continuous.
        int ringCells = Math.max(MIN_RIPPLE_CELLS, Math.round((float) (2 * Math.PI) * ringRadius / this.aura.getCellSize()));
        // Each segment is drawn at height 0.018, which is CELL_HEIGHT_ABOVE_FLOOR plus
        // RIPPLE_HEIGHT_ABOVE_CELLS written as a literal, so change it along with them.
        for (int c = 0; c < ringCells; c++) {
            float a = c / (float) ringCells * (float) (Math.PI * 2);
            // Raised just above the cells so the ring does not z-fight them.
            sink.pixel(
                    true,
                    true,
                    Mth.m_14089_(a) * ringRadius,
                    0.018F,
                    Mth.m_14031_(a) * ringRadius,
                    this.aura.getCellSize(),
                    0.0F,
                    this.aura.paletteColour(0),
                    d.getAlpha() * (1.0F - t));
        }
    }
}

package selnenor.vault.client.render.boss.floor;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

import selnenor.vault.client.particles.ArenaCurtain;
import selnenor.vault.client.particles.CloudLayerLight;
import selnenor.vault.client.particles.FloorPlacement;
import selnenor.vault.client.particles.GreedPixelBaseParticle;
import selnenor.vault.client.particles.WhitePixelSprite;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.floor.FloorWave;
import selnenor.vault.init.ModOptions;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The boss-arena floor renderer. One shared particle draws every floor telegraph, hazard and wave
 * procedurally into its layer's buffer.
 *
 * <p>Shapes are painted as flat tiles on the floor. Regions wholly inside a shape and clear of its
 * edge band and fill front are drawn as one merged quad; regions near an edge or a fill front are
 * subdivided down to the configured cell size and shaded per tile from the shape's distance field.
 */
@OnlyIn(Dist.CLIENT)
public class BossFloorLayerParticle extends GreedPixelBaseParticle {
    /** Height of telegraphs above the floor. */
    private static final float TELEGRAPH_HEIGHT = 0.03f;
    /** Height step between stacked telegraphs. */
    private static final float TELEGRAPH_LAYER_STEP = 0.0015f;
    /** Layers beyond this share the top height. */
    private static final int MAX_LAYERS = 24;
    /** Hazards sit below the telegraph layers. */
    private static final float HAZARD_HEIGHT = 0.025f;
    /** Shapes with a larger area use the large merge factor. */
    private static final double LARGE_SHAPE_AREA = 300.0;
    /**
     * A coarse tile is this factor times the cell size. For example, with 0.25-block cells, tiles
     * start at 0.5 or 1.0 blocks and halve down to 0.25.
     */
    private static final int NORMAL_MERGE_FACTOR = 2;
    private static final int LARGE_MERGE_FACTOR = 4;
    /** Smallest allowed cell size. */
    private static final double MIN_CELL_SIZE = 1.0 / 32;
    /** Multiple of a region's size used as the bound around its centre sample. */
    private static final double SAFETY_DIAGONAL = 0.8840000000000001;
    /** The bound used for CHECKER, whose cells are axis-aligned. */
    private static final double AXIS_ALIGNED_HALF_TILE = 0.5;
    /** Fill-share margins behind and ahead of a fill front within which regions keep subdividing. */
    private static final double FRONT_BEHIND_MARGIN = 0.14;
    private static final double FRONT_AHEAD_MARGIN = 0.05;

    private final FloorTelegraphLook look = new FloorTelegraphLook();
    private double baseEdgeWidth;
    /** Reused distance-field sample for region walks. */
    private final FloorShape.CellSample sample = new FloorShape.CellSample();
    /**
     * Block column (x, z) -> floor Y, filled lazily. A missing entry reads as
     * {@link Double#NEGATIVE_INFINITY}.
     */
    private final Long2DoubleOpenHashMap floorByBlockColumn = new Long2DoubleOpenHashMap();
    /** Packed light per block column, with block light raised to at least {@link #MIN_WORLD_BLOCK_LIGHT}. */
    private final Long2IntOpenHashMap lightByBlockColumn = new Long2IntOpenHashMap();
    private static final int MIN_WORLD_BLOCK_LIGHT = 5;
    /** Game ticks without a tick() call after which the layer counts as dropped by the particle engine. */
    private static final int MISSED_TICKS_BEFORE_REPLACING = 20;

    private static final int[] UNUSED_PIXEL_COLORS = {0xFFFFFF};
    private static final double TICKS_PER_SECOND = 20.0;

    // ---- Wave walls: a cylinder drawn along the expanding ring ----
    private static final double WAVE_WALL_COLUMNS_PER_RADIAN = 40.0;
    private static final double WAVE_WALL_DRAW_DISTANCE = 24.0;
    /** Wall cells whose hash falls below this are skipped. */
    private static final double WAVE_WALL_KEEP_HASH = 0.3;
    private static final int WAVE_WALL_COLOR = 0xFFD23F;
    private static final int WAVE_WALL_ECHO_COLOR = 0xA3E635;
    private static final int WAVE_WALL_HEAVY_COLOR = FloorTelegraphLook.HEAVY.edge();
    /** Edge width multiplier for heavy telegraphs. */
    private static final double HEAVY_EDGE_WIDTH_SCALE = 2.0;
    /** Peak opacity of the wall's vertical alpha gradient. */
    private static final double WAVE_WALL_OPACITY = 0.9;

    /** Scorch colour of the phase palette. */
    private static final int PHASE_PALETTE_SCORCH = 0x2A2A2A;

    @Nullable
    private static BossFloorLayerParticle sharedLayer;

    private long lastTickGameTime;
    @Nullable
    private VertexConsumer buffer;
    /**
     * Vertices are written relative to this position, which keeps float coordinates small.
     */
    private Vec3 cameraPosition = Vec3.f_82478_;
    private boolean worldLight;

    // ---- per-frame context, captured once in render() ----
    private double arenaFloorY;
    /** Render time of the current frame in seconds. */
    private double drawTime;

    // ---- the shape currently being drawn; written by prepare() ----
    private FloorTelegraph.Style drawStyle;
    private FloorTelegraph.Fill drawFill;
    private FloorTelegraphLook.Palette drawPalette;
    private int drawEdgeRgb;
    private boolean drawLocked;
    private double drawProgress;
    private double drawAfterImpact;
    private double drawLinger;
    private double drawOpacity;
    private float drawHeight;
    private int drawSeed;
    private double drawMetricLength;

    /**
     * @param level the level the layer lives in
     */
    private BossFloorLayerParticle(ClientLevel level) {
        super(level, 0, 0, 0, UNUSED_PIXEL_COLORS, JavaRandom.ofNanoTime());
        this.f_107225_ = Integer.MAX_VALUE;
        this.f_107219_ = false;
        this.lastTickGameTime = level.m_46467_();
        this.floorByBlockColumn.defaultReturnValue(Double.NEGATIVE_INFINITY);
    }

    /**
     * Re-spawn the layer particle if it is gone, belongs to another level, or was dropped by the
     * particle engine.
     */
    public static void keepAlive() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        // The current layer is kept only while it is alive, in this level and still ticked.
        // Otherwise it is removed before a replacement is added, so only one layer is drawn.
        if (sharedLayer != null && sharedLayer.m_107276_()
                && sharedLayer.f_107208_ == level
                && !sharedLayer.wasDroppedByParticleEngine()) {
            return;
        }

        if (sharedLayer != null) {
            sharedLayer.m_107274_();
        }

        sharedLayer = new BossFloorLayerParticle(level);
        Minecraft.m_91087_().f_91061_.m_107344_(sharedLayer);
    }

    private boolean wasDroppedByParticleEngine() {
        // More than 20 game ticks, one second at 20 ticks per second, without a tick. The
        // constructor seeds the time so a new layer is not judged dropped at once.
        return this.f_107208_.m_46467_() - this.lastTickGameTime > MISSED_TICKS_BEFORE_REPLACING;
    }

    @Override
    public boolean shouldCull() {
        // The single particle draws the whole arena, so culling it by its own position would hide
        // every telegraph.
        return false;
    }

    @Override
    public void m_5989_() {
        // The heartbeat read by wasDroppedByParticleEngine.
        this.lastTickGameTime = this.f_107208_.m_46467_();

        // Nothing to show: remove the layer particle.
        if (!BossFloorClient.hasFloorContent()) {
            this.m_107274_();
        }
    }

    @Override
    public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
        FloorTelegraphLook.Settings settings = BossFloorClient.lookSettings();
        // The buffer is only valid during this call. Extension hooks that draw must be called from
        // the extension callbacks below, before it is cleared.
        this.buffer = vertexConsumer;
        this.cameraPosition = camera.m_90583_();
        this.worldLight = ModOptions.CLOUD_LAYER_LIGHT.getValue() == CloudLayerLight.WORLD;

        // The look is re-read every frame so setting changes apply to telegraphs already on screen.
        this.arenaFloorY = settings.floorY();
        // The floor keeps subdivision depth bounded and keeps the grid division below from being
        // by zero.
        this.look.cellSize = Math.max(MIN_CELL_SIZE, settings.cellSize());
        // For example, a 0.25-block cell with 2 edge cells gives a 0.5-block edge; heavy
        // telegraphs double it in prepare.
        this.baseEdgeWidth = this.look.cellSize * settings.edgeCells();
        this.look.warnShare = settings.warnShare();
        this.look.fillAlpha = settings.fillAlpha();
        this.look.armedAlpha = settings.armedAlpha();
        this.look.holeShare = settings.holeShare();
        this.look.scorch = settings.scorch();
        double now = BossFloorClient.renderTick(partialTicks);
        this.drawTime = now / TICKS_PER_SECOND;

        for (BossFloorExtension extension : BossFloorClient.extensions()) {
            extension.drawBelowTelegraphs(this, partialTicks);
        }

        // Every telegraph and wave takes the next height step, so later ones sit slightly above
        // earlier ones. Past 24 they share 0.03 + 0.0015 × 24 = 0.066. Hazards take no step.
        int layer = 0;
        for (FloorTelegraph telegraph : BossFloorClient.telegraphs()) {
            if (telegraph.isHazard()) {
                drawHazard(telegraph, now);
                continue;
            }
            FloorShape shape = currentShape(telegraph, partialTicks);
            int phaseColor = settings.phaseColor();
            FloorTelegraphLook.Palette palette;
            int edgeRgb;
            if (telegraph.isEcho()) {
                palette = FloorTelegraphLook.ECHO;
                edgeRgb = palette.edge();
            } else if (telegraph.isHeavy()) {
                palette = FloorTelegraphLook.HEAVY;
                edgeRgb = palette.edge();
            } else if (telegraph.getStyle() == FloorTelegraph.Style.MARK) {
                // MARK keeps its own palette; only the edge may take the phase colour.
                palette = FloorTelegraphLook.MARK;
                edgeRgb = settings.tintEdges() ? phaseColor : palette.edge();
            } else if (telegraph.getStyle() == FloorTelegraph.Style.SAFE) {
                // SAFE keeps its own palette and edge so it is never tinted like danger.
                palette = FloorTelegraphLook.SAFE;
                edgeRgb = palette.edge();
            } else if (settings.phasePalette()) {
                palette = new FloorTelegraphLook.Palette(phaseColor, phaseColor, 0xFFFFFF, phaseColor, 0xFFFFFF,
                        PHASE_PALETTE_SCORCH);
                edgeRgb = phaseColor;
            } else {
                palette = FloorTelegraphLook.DANGER;
                edgeRgb = settings.tintEdges() ? phaseColor : palette.edge();
            }
            // Echo telegraphs always shade with the DANGER style, whatever their own style.
            prepare(telegraph.isEcho() ? FloorTelegraph.Style.DANGER : telegraph.getStyle(), telegraph.getFill(),
                    palette, edgeRgb, telegraph.isLocked(), telegraph.fillProgress(now),
                    telegraph.ticksAfterImpact(now), telegraph.getLingerTicks(), telegraph.opacity(now),
                    TELEGRAPH_HEIGHT + TELEGRAPH_LAYER_STEP * Math.min(layer++, MAX_LAYERS), telegraph.getId(),
                    metricLength(shape), telegraph.isHeavy());
            drawShape(shape, mergeFactorFor(shape) * this.look.cellSize);
        }

        for (FloorWave wave : BossFloorClient.waves()) {
            float radius = wave.radiusAt(now);
            // A negative radius means the wave has not started. A radius past endRadius means it
            // has finished.
            if (radius < 0 || radius > wave.endRadius()) {
                continue;
            }
            FloorTelegraphLook.Palette palette = wave.echo() ? FloorTelegraphLook.ECHO
                    : wave.heavy() ? FloorTelegraphLook.HEAVY : FloorTelegraphLook.DANGER;
            // Waves are drawn locked, fully progressed, with no impact time and infinite length,
            // so no fill front applies.
            prepare(FloorTelegraph.Style.DANGER, FloorTelegraph.Fill.FLAT, palette, palette.edge(), true, 1,
                    -1, 0, 1, TELEGRAPH_HEIGHT + TELEGRAPH_LAYER_STEP * Math.min(layer++, MAX_LAYERS),
                    wave.id(), Double.POSITIVE_INFINITY, false);
            float halfBand = wave.band() / 2;
            // The inner radius is clamped at 0 while the band is still wider than the ring.
            FloorShape band = FloorShape.ring(wave.x(), wave.z(), Math.max(0, radius - halfBand), radius + halfBand);
            // The reach covers the outer radius plus a margin.
            drawRegionsAround(band, wave.x(), wave.z(), radius + wave.band() + 1.0, this.look.cellSize);

            // The vertical wall standing on the ring.
            drawWaveWall(wave, radius);
        }

        for (BossFloorExtension extension : BossFloorClient.extensions()) {
            extension.drawAboveTelegraphs(this, camera, now, partialTicks);
        }

        this.buffer = null;
    }

    /** The layer's level, for extensions. */
    public ClientLevel getLayerLevel() {
        return this.f_107208_;
    }

    /** The configured arena floor height, for extensions. */
    public double getArenaFloorY() {
        return this.arenaFloorY;
    }

    /** Render time of the current frame in seconds, so extensions animate on the same clock. */
    public double getTimeSeconds() {
        return this.drawTime;
    }

    private void drawHazard(FloorTelegraph hazard, double now) {
        boolean gold = hazard.getStyle() == FloorTelegraph.Style.POOL;
        FloorTelegraphLook.Palette palette = gold ? FloorTelegraphLook.POOL : FloorTelegraphLook.RIFT;
        prepare(hazard.getStyle(), FloorTelegraph.Fill.FLAT, palette, palette.edge(), true, 1, -1, 0,
                hazard.opacity(now), HAZARD_HEIGHT, hazard.getId(), Double.POSITIVE_INFINITY, false);
        drawShape(hazard.getShape(), mergeFactorFor(hazard.getShape()) * this.look.cellSize);
    }

    /** Extension hook: draw an arena curtain into this layer's buffer. */
    public void drawArenaCurtain(double centreX, double floorY, double centreZ, double radius, double raisedShare,
            ArenaCurtain.Look curtainLook) {
        ArenaCurtain.draw(this.buffer, this.f_107208_, this.cameraPosition, centreX, floorY, centreZ, radius,
                raisedShare, this.drawTime, curtainLook, this.worldLight);
    }

    /**
     * Extension hook: draw a flat, fully filled shape with the telegraph look over the square area
     * of half-width {@code reach} around (centreX, centreZ).
     */
    public void drawFlatArea(FloorShape shape, FloorTelegraph.Style style,
            FloorTelegraphLook.Palette palette, float height, int seed,
            double centreX, double centreZ, double reach, double tileSize) {
        prepare(style, FloorTelegraph.Fill.FLAT, palette, palette.edge(), true, 1, -1, 0, 1, height,
                seed, Double.POSITIVE_INFINITY, false);
        drawRegionsAround(shape, centreX, centreZ, reach, tileSize);
    }

    /** Where the shape stands this frame: moved onto its followed entity, interpolated between ticks. */
    private FloorShape currentShape(FloorTelegraph telegraph, float partialTicks) {
        FloorShape shape = telegraph.getShape();
        // A locked player-following shape stays where it was stored.
        if (telegraph.getFollow() == FloorTelegraph.Follow.PLAYER && !telegraph.isLocked()) {
            Entity player = this.f_107208_.m_6815_(telegraph.getFollowEntityId());
            if (player != null) {
                return shape.movedTo(Mth.m_14139_(partialTicks, player.f_19854_, player.m_20185_()),
                        Mth.m_14139_(partialTicks, player.f_19856_, player.m_20189_()));
            }
        }
        if (telegraph.getFollow() == FloorTelegraph.Follow.BOSS) {
            // Boss-following shapes also turn with the boss's yaw.
            Entity boss = this.f_107208_.m_6815_(telegraph.getFollowEntityId());
            if (boss != null) {
                // Converted to radians for facing.
                float yaw = (float) Math.toRadians(Mth.m_14189_(partialTicks, boss.f_19859_, boss.m_146908_()));
                return shape.movedTo(Mth.m_14139_(partialTicks, boss.f_19854_, boss.m_20185_()),
                        Mth.m_14139_(partialTicks, boss.f_19856_, boss.m_20189_())).facing(yaw);
            }
        }
        return shape;
    }

    /** How many cells wide the coarsest tiles are: larger shapes start with bigger tiles. */
    private int mergeFactorFor(FloorShape shape) {
        return shape.area() > LARGE_SHAPE_AREA ? LARGE_MERGE_FACTOR : NORMAL_MERGE_FACTOR;
    }

    /** The distance in blocks that a marching fill sweeps across. */
    private static double metricLength(FloorShape shape) {
        return switch (shape.kind()) {
            case CIRCLE, CONE -> shape.radius();
            case RING -> shape.radius() - shape.innerRadius();
            case LINE -> shape.length() + 0.5;
            // Unbounded shapes have no finite length.
            case CHECKER, STRIPES, OUTSIDE -> Double.POSITIVE_INFINITY;
        };
    }

    /** Configure everything the per-tile shader reads for one shape. */
    private void prepare(FloorTelegraph.Style style, FloorTelegraph.Fill fill, FloorTelegraphLook.Palette palette,
            int edgeRgb, boolean locked, double progress, double afterImpact, double linger,
            double opacity, float heightOffset, int seed, double metricLength, boolean heavyEdge) {
        this.look.edgeWidth = this.baseEdgeWidth * (heavyEdge ? HEAVY_EDGE_WIDTH_SCALE : 1.0);
        this.drawStyle = style;
        this.drawFill = fill;
        this.drawPalette = palette;
        this.drawEdgeRgb = edgeRgb;
        this.drawLocked = locked;
        this.drawProgress = progress;
        this.drawAfterImpact = afterImpact;
        this.drawLinger = linger;
        this.drawOpacity = opacity;
        this.drawHeight = heightOffset;
        this.drawSeed = seed;
        this.drawMetricLength = metricLength;
    }

    private void drawShape(FloorShape shape, double maxCell) {
        // Skipping here avoids walking any region for a faded-out shape.
        if (this.drawOpacity <= 0) {
            return;
        }
        drawRegionsAround(shape, shape.x(), shape.z(), shape.boundingRadius(), maxCell);
    }

    /** Walk every coarse tile of the square area of half-width {@code radius} around (cx, cz). */
    private void drawRegionsAround(FloorShape shape, double cx, double cz, double radius, double maxCell) {
        // The coarse grid is anchored at world multiples of maxCell, not at the shape. A moving
        // shape therefore keeps its tiles on a fixed grid. For example, cx = 10, radius 3 and
        // maxCell 0.5 give cells 14 to 26.
        int minCellX = Mth.m_14107_((cx - radius) / maxCell);
        int maxCellX = Mth.m_14107_((cx + radius) / maxCell);
        int minCellZ = Mth.m_14107_((cz - radius) / maxCell);
        int maxCellZ = Mth.m_14107_((cz + radius) / maxCell);

        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                drawRegion(shape, cellX * maxCell, cellZ * maxCell, maxCell);
            }
        }
    }

    /**
     * Draw one square region. Regions far outside the shape are skipped. Regions wholly inside,
     * clear of the edge band and away from a fill front are shaded as a single quad; everything
     * else is split into four quarters down to the configured cell size.
     */
    private void drawRegion(FloorShape shape, double minX, double minZ, double sizeBlocks) {
        double cx = minX + sizeBlocks / 2;
        double cz = minZ + sizeBlocks / 2;
        FloorShape.CellSample sample = this.sample;
        shape.sample(cx, cz, sample);
        // The centre sample stands for the whole region, so the bound must exceed its
        // half-diagonal (about 0.707 of the size). If the edge is farther than this, it cannot
        // cross the region. CHECKER cells are axis-aligned, so half a tile is enough there.
        double diagonal = sizeBlocks * (shape.kind() == FloorShape.Kind.CHECKER ? AXIS_ALIGNED_HALF_TILE : SAFETY_DIAGONAL);
        boolean inside = sample.inside;
        double sdf = sample.edgeDistance;

        // A region whose centre is outside and whose edge is farther than the bound is skipped
        // below without splitting. A finest-size region is drawn only when its centre sample is
        // inside.
        if (inside || Math.abs(sdf) <= diagonal) {
            // The small tolerance keeps rounding from forcing one extra split below the configured
            // cell size.
            boolean finest = sizeBlocks <= this.look.cellSize * 1.0001;
            if (!finest) {
                // A merged quad is shaded from one sample, so it must lie wholly past the edge
                // band. It also must not straddle a moving fill front, or the band and front would
                // show as one coarse block.
                boolean flatCover = inside
                        && sdf > diagonal + this.look.edgeWidth
                        && !isNearFillFront(sample.metric, sizeBlocks);
                if (!flatCover) {
                    double half = sizeBlocks / 2;
                    drawRegion(shape, minX, minZ, half);
                    drawRegion(shape, minX + half, minZ, half);
                    drawRegion(shape, minX, minZ + half, half);
                    drawRegion(shape, minX + half, minZ + half, half);
                    return;
                }
            }
        }

        if (!inside) {
            return;
        }

        // One hash per emitted quad, keyed by the region's grid index and size.
        double hash = cellHash(Mth.m_14107_(minX / sizeBlocks), Mth.m_14107_(minZ / sizeBlocks), sizeBlocks,
                this.drawSeed);
        if (!this.look.shade(this.drawStyle, this.drawFill, this.drawPalette, this.drawEdgeRgb, this.drawLocked,
                this.drawProgress, this.drawAfterImpact, this.drawLinger, this.drawOpacity, this.drawTime, sample.metric,
                sdf, hash)) {
            return;
        }

        // This must run before lightAt for the same column, because light is cached only here. A
        // column with no floor gets no quad.
        double floorY = floorAt(cx, cz);
        if (Double.isNaN(floorY)) {
            return;
        }

        int rgb = this.look.outRgb;
        int alpha = (int) (this.look.outAlpha * 255.0);
        float y = (float) (floorY + this.drawHeight - this.cameraPosition.f_82480_);
        emitFlatQuad(this.buffer,
                (float) (minX - this.cameraPosition.f_82479_), y,
                (float) (minZ - this.cameraPosition.f_82481_),
                (float) (minX + sizeBlocks - this.cameraPosition.f_82479_),
                (float) (minZ + sizeBlocks - this.cameraPosition.f_82481_),
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha,
                lightAt(cx, cz));
    }

    /** Whether a marching fill front is close enough to a region that it must be subdivided. */
    private boolean isNearFillFront(double metric, double sizeBlocks) {
        // Only a running marching fill has a front: not FLAT, finite length, started, and not yet
        // past impact.
        if (this.drawFill == FloorTelegraph.Fill.FLAT || Double.isInfinite(this.drawMetricLength)
                || this.drawProgress <= 0 || this.drawAfterImpact >= 0) {
            return false;
        }

        // Position along the fill, increasing in the direction the fill moves.
        double fillPosition = this.drawFill == FloorTelegraph.Fill.IN ? 1 - metric : metric;
        // The front margins widen by the region's size as a share of the fill length. For example,
        // with length 10, size 0.5 and progress 0.6, the region splits when the position is
        // between 0.41 and 0.70. The 0.01 floor guards against a zero length.
        double ahead = sizeBlocks / Math.max(0.01, this.drawMetricLength);
        return fillPosition > this.drawProgress - FRONT_BEHIND_MARGIN - ahead
                && fillPosition < this.drawProgress + FRONT_AHEAD_MARGIN + ahead;
    }

    /** Stable hash in [0, 1) per region. */
    private static double cellHash(int cellX, int cellZ, double maxCell, int telegraphId) {
        long h = cellX * 0x9E3779B97F4A7C15L
                ^ cellZ * 0xC2B2AE3D27D4EB4FL
                ^ (long) (maxCell * 1024) * 0x165667B19E3779F9L
                ^ telegraphId * 0x27D4EB2F165667C5L;
        h ^= h >>> 31;
        h *= 9202493588570546565L;
        h ^= h >>> 27;
        // The top 53 bits are scaled by 2^-53, giving a value in [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * The wave's vertical wall: angular columns around the ring, split into rows of one cell,
     * with some cells skipped by hash and alpha fading towards the top.
     */
    private void drawWaveWall(FloorWave wave, float radius) {
        if (radius <= 0 || wave.height() <= 0) {
            return;
        }
        // This gives 40 × 2π ≈ 251 columns at any radius, so columns widen as the ring grows. At
        // radius 10 each column is about 0.25 blocks wide.
        int columns = Math.max(24, (int) Math.round(WAVE_WALL_COLUMNS_PER_RADIAN * 2 * Math.PI));
        double cellBlocks = this.look.cellSize;
        // For example, height 1.5 with 0.25-block cells gives 6 rows. The last row is clipped to
        // the wave height by yHigh.
        int bands = Math.max(1, (int) Math.ceil(wave.height() / cellBlocks));
        int color = wave.echo() ? WAVE_WALL_ECHO_COLOR
                : wave.heavy() ? WAVE_WALL_HEAVY_COLOR : WAVE_WALL_COLOR;
        double drawDistanceSquared = WAVE_WALL_DRAW_DISTANCE * WAVE_WALL_DRAW_DISTANCE;

        for (int i = 0; i < columns; i++) {
            double a1 = (double) i / columns * Math.PI * 2;
            double a2 = (double) (i + 1) / columns * Math.PI * 2;
            double x1 = wave.x() + Math.cos(a1) * radius;
            double z1 = wave.z() + Math.sin(a1) * radius;
            double x2 = wave.x() + Math.cos(a2) * radius;
            double z2 = wave.z() + Math.sin(a2) * radius;

            double midX = (x1 + x2) / 2;
            double midZ = (z1 + z2) / 2;
            double dx = midX - this.cameraPosition.f_82479_;
            double dz = midZ - this.cameraPosition.f_82481_;
            // Columns are culled by horizontal distance from the camera to their midpoint.
            if (dx * dx + dz * dz > drawDistanceSquared) {
                continue;
            }
            double floorY = floorAt(midX, midZ);
            if (Double.isNaN(floorY)) {
                continue;
            }
            int light = lightAt(midX, midZ);

            for (int band = 0; band < bands; band++) {
                // The hash is keyed by column index and row rather than position, so the same
                // cells stay skipped while the ring expands.
                double hash = cellHash(i, band, cellBlocks, wave.id());
                if (hash < WAVE_WALL_KEEP_HASH) {
                    continue;
                }
                double yLow = band * cellBlocks;
                double yHigh = Math.min(wave.height(), yLow + cellBlocks);
                double heightFraction = (yLow + yHigh) / 2 / wave.height();
                // Opacity runs from 0.81 at the foot to 0.225 at the top. For example, the lowest
                // row of a 1-block wall with 0.25 cells sits at fraction 0.125, giving about 0.74
                // (alpha 187).
                double opacity = WAVE_WALL_OPACITY * (0.25 + 0.65 * (1 - heightFraction));
                // Only kept cells reach here (hash ≥ 0.3), so brightness scales between 0.97 and
                // 1.25.
                int rgb = ColorUtil.scaleRgb(color, 0.85 + 0.4 * hash);
                emitWallQuad(x1, x2, z1, z2, floorY + yLow, floorY + yHigh,
                        rgb, (int) (opacity * 255.0), light);
            }
        }
    }

    public void emitWallQuad(double x1, double x2, double z1, double z2, double y1, double y2,
            int rgb, int alpha, int light) {
        TextureAtlasSprite sprite = WhitePixelSprite.get();
        if (sprite == null) {
            return;
        }
        float ax = (float) (x1 - this.cameraPosition.f_82479_);
        float az = (float) (z1 - this.cameraPosition.f_82481_);
        float bx = (float) (x2 - this.cameraPosition.f_82479_);
        float bz = (float) (z2 - this.cameraPosition.f_82481_);
        float by1 = (float) (y1 - this.cameraPosition.f_82480_);
        float by2 = (float) (y2 - this.cameraPosition.f_82480_);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Double-sided: the cylinder is seen from both sides.
        putVertex(sprite, ax, by1, az, r, g, b, alpha, light);
        putVertex(sprite, ax, by2, az, r, g, b, alpha, light);
        putVertex(sprite, bx, by2, bz, r, g, b, alpha, light);
        // The next four vertices repeat the quad in reverse winding.
        putVertex(sprite, bx, by1, bz, r, g, b, alpha, light);
        putVertex(sprite, bx, by1, bz, r, g, b, alpha, light);
        putVertex(sprite, bx, by2, bz, r, g, b, alpha, light);
        putVertex(sprite, ax, by2, az, r, g, b, alpha, light);
        putVertex(sprite, ax, by1, az, r, g, b, alpha, light);
    }

    /** A camera-facing square of half-width {@code halfSize} centred on (x, y, z). */
    public void emitFacingPixel(Camera camera, double x, double y, double z, float halfSize, int rgb,
            int alpha, int light) {
        TextureAtlasSprite sprite = WhitePixelSprite.get();
        if (sprite == null) {
            return;
        }
        Quaternion cameraRotation = camera.m_90591_();
        float cx = (float) (x - this.cameraPosition.f_82479_);
        float cy = (float) (y - this.cameraPosition.f_82480_);
        float cz = (float) (z - this.cameraPosition.f_82481_);

        // Corners are made fresh on each call because the transforms below change them in place.
        // Each side is 2 × halfSize.
        Vector3f[] corners = { new Vector3f(-1, -1, 0), new Vector3f(-1, 1, 0),
                new Vector3f(1, 1, 0), new Vector3f(1, -1, 0) };
        for (Vector3f corner : corners) {
            corner.m_122251_(cameraRotation);
            corner.m_122261_(halfSize);
            corner.m_122272_(cx, cy, cz);
            putVertex(sprite, corner.m_122239_(), corner.m_122260_(), corner.m_122269_(),
                    (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha, light);
        }
    }

    private void putVertex(TextureAtlasSprite sprite, float x, float y, float z, int r, int g, int b,
            int alpha, int light) {
        // Every vertex samples the centre of the white sprite, so the vertex colour alone sets the
        // tint.
        float u = (sprite.m_118409_() + sprite.m_118410_()) / 2;
        float v = (sprite.m_118411_() + sprite.m_118412_()) / 2;
        // The calls follow the order position, texture, colour, light.
        this.buffer.m_5483_(x, y, z)
                .m_7421_(u, v)
                .m_6122_(r, g, b, alpha)
                .m_85969_(light)
                .m_5752_();
    }

    private static long blockColumnKey(double x, double z) {
        // z is masked to 32 bits so a negative z does not sign-extend over x. For example, x = 1,
        // z = -1 gives 0x00000001_FFFFFFFF.
        return ((long) Mth.m_14107_(x) << 32) | (Mth.m_14107_(z) & 0xFFFFFFFFL);
    }

    /** Memoised {@link FloorPlacement#floorNear} per block column. */
    private double floorAt(double x, double z) {
        long key = blockColumnKey(x, z);
        double cached = this.floorByBlockColumn.get(key);
        // NEGATIVE_INFINITY marks a missing entry. A NaN result is cached too, so columns without
        // a floor are not looked up again.
        if (cached != Double.NEGATIVE_INFINITY) {
            return cached;
        }
        double floorY = FloorPlacement.floorNear(this.f_107208_, x, this.arenaFloorY, z);
        this.floorByBlockColumn.put(key, floorY);

        // Sample light just above the floor, keeping a minimum block light.
        if (!Double.isNaN(floorY)) {
            // Sampled just above the floor so the position falls in the block over the surface.
            int light = LevelRenderer.m_109541_(this.f_107208_, new BlockPos(x, floorY + 0.01, z));
            this.lightByBlockColumn.put(key, LightTexture.m_109885_(
                    Math.max(LightTexture.m_109883_(light), MIN_WORLD_BLOCK_LIGHT),
                    LightTexture.m_109894_(light)));
        }
        return floorY;
    }

    private int lightAt(double x, double z) {
        // 0xF000F0: full block and sky light.
        if (!this.worldLight) {
            return 0xF000F0;
        }
        // A column whose floor was never found or was NaN falls back to full brightness.
        return this.lightByBlockColumn.getOrDefault(blockColumnKey(x, z), 0xF000F0);
    }
}

package selnenor.vault.client.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.client.data.ClientCasterGreedPowers;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.entity.EffectCloudLook;
import selnenor.vault.entity.entity.EffectCloudVisual;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.AnimationTicks;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws faint floor-hugging footprints for effect clouds, floor patches, champion and patron auras
 * and caster powers, all through one shared particle.
 * <p>
 * Cloud, patch and aura cells share a world grid and merge into one cell per column and floor
 * band, the strongest layer winning, so overlapping clouds read as one.
 */
@OnlyIn(Dist.CLIENT)
public class EffectCloudFloorLayerParticle extends GreedPixelBaseParticle {
    private static final float LAYER_ALPHA = 0.25F;
    private static final float HEIGHT_ABOVE_FLOOR = 0.01F;
    private static final float CELL_SIZE = 0.25F;
    static final float HOLE_CHANCE = 0.15F;
    static final float ALPHA_JITTER = 0.3F;
    private static final float EDGE_FADE_SHARE_OF_RADIUS = 0.25F;
    private static final float FADE_IN_TICKS = 40.0F;
    private static final float TWINKLE_STRENGTH = 0.3F;
    static final float TWINKLE_SECONDS = 2.5F;
    private static final float TICKS_PER_SECOND = 20.0F;
    private static final float MIN_VISIBLE_ALPHA = 0.004F;
    private static final float RADIUS_CHANGE_TOLERANCE = 0.01F;
    // Block-light floor for world-lit cells, so footprints stay visible in the dark.
    private static final int MIN_WORLD_BLOCK_LIGHT = 5;
    // Cell keys carry the floor height in 1/16-block bands, so different floors in one column
    // stay apart.
    private static final double FLOOR_BANDS_PER_BLOCK = 16.0;
    private static final int INITIAL_CELL_CAPACITY = 1024;

    // Game ticks without a particle tick after which the shared particle counts as dropped by the
    // particle engine and gets replaced.
    private static final int MISSED_TICKS_BEFORE_REPLACING = 20;
    // Required by the base particle; the layer draws no pixels with it.
    private static final int[] UNUSED_PIXEL_COLORS = {0xFFFFFF};

    // Lowest alpha of an aura's fill cells, so the fill stays visible.
    private static final float AURA_FILL_MIN_ALPHA = 0.11F;
    // Scales the aura share into the layer's alpha.
    private static final float AURA_FADE_ALPHA_GAIN = 1.4F;
    // Alpha added to every painted aura cell at full detonation flash.
    private static final float AURA_FLASH_ALPHA = 0.5F;
    // Share of outline cells, scaled by the look's crackle, dimmed during one crackle frame.
    private static final float AURA_CRACKLE_SHARE_OF_CELLS = 0.6F;
    // Alpha multiplier of a crackled outline cell.
    private static final float AURA_CRACKLE_DIM = 0.25F;
    private static final int AURA_CRACKLE_FRAME_TICKS = 2;
    private static final float AURA_MIN_SHARE = 0.01F;
    private static final double AURA_FLOOR_CHANGE_TOLERANCE = 0.05;
    private static final float PATCH_REVEAL_FADE_IN_TICKS = 4.0F;
    private static final float PATCH_CREST_GAIN = 1.6F;
    private static final float PATCH_CREST_TICKS = 6.0F;
    private static final float TWO_PI = 6.2831855F;

    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();
    /**
     * One layer per key. Champion and patron auras on the same entity replace each other, and a
     * patch, being its own key, never collides with an entity.
     */
    private static final Map<Object, Layer> LAYERS = new WeakHashMap<>();
    /**
     * A separate map, so caster powers can coexist with an aura layer on the same entity.
     */
    private static final Map<Entity, Layer> OVERLAY_LAYERS = new WeakHashMap<>();

    @Nullable
    private static EffectCloudFloorLayerParticle sharedLayer;

    private Long2IntOpenHashMap slotByCellKey = new Long2IntOpenHashMap();
    private Long2IntOpenHashMap previousSlotByCellKey = new Long2IntOpenHashMap();
    private int usedSlots;
    private long[] slotKey = new long[INITIAL_CELL_CAPACITY];
    private float[] slotStrength = new float[INITIAL_CELL_CAPACITY];
    private double[] slotX = new double[INITIAL_CELL_CAPACITY];
    private double[] slotY = new double[INITIAL_CELL_CAPACITY];
    private double[] slotZ = new double[INITIAL_CELL_CAPACITY];
    private float[] slotAlpha = new float[INITIAL_CELL_CAPACITY];
    private float[] previousSlotAlpha = new float[INITIAL_CELL_CAPACITY];
    private float[] slotAlphaBefore = new float[INITIAL_CELL_CAPACITY];
    private int[] slotRgb = new int[INITIAL_CELL_CAPACITY];
    private int[] slotPackedLight = new int[INITIAL_CELL_CAPACITY];
    private long lastTickGameTime;
    private long mergedGameTime = Long.MIN_VALUE;

    private EffectCloudFloorLayerParticle(ClientLevel level) {
        super(level, 0, 0, 0, UNUSED_PIXEL_COLORS, RANDOM);
        f_107225_ = Integer.MAX_VALUE;
        f_107219_ = false;
        // Both maps need the -1 default because they swap roles every merge. A lookup of a missing
        // key must read as "no slot", never as slot 0.
        slotByCellKey.defaultReturnValue(-1);
        previousSlotByCellKey.defaultReturnValue(-1);
        // Starts at the current time, so a new particle does not look dropped before its first
        // tick.
        lastTickGameTime = level.m_46467_();
    }

    /**
     * Adds the footprint layer for an effect cloud if it has none yet.
     */
    public static <T extends Entity & EffectCloudVisual> void keepFor(ClientLevel level, T cloud) {
        LAYERS.computeIfAbsent(cloud, unused -> new CloudLayer(level, cloud, (EffectCloudVisual) cloud));
        keepSharedLayer(level);
    }

    /// Cap on concurrent patch layers; further patches get no layer while the cap is reached.
    private static final int MOST_LIVE_PATCHES = 24;

    /// Adds a layer for a floor patch, unless the patch cap is reached.
    static void keepForPatch(ClientLevel level, FloorCloudPatch patch) {
        if (!LAYERS.containsKey(patch)) {
            // Counts by scanning every layer on each call for a patch that is not yet known. At
            // the cap the call returns before keepSharedLayer.
            long livePatches = LAYERS.values().stream().filter(PatchLayer.class::isInstance).count();
            if (livePatches >= MOST_LIVE_PATCHES) {
                return;
            }
            LAYERS.put(patch, new PatchLayer(level, patch));
        }
        keepSharedLayer(level);
    }

    /// Adds or replaces a champion's aura fill.
    public static void keepForAura(ClientLevel level, Entity champion, ChampionAuraFloorVisual aura) {
        // Replace when the aura instance changes, not only when the layer class does.
        Layer existing = LAYERS.get(champion);
        // Any other layer under this key, such as a patron aura, is replaced as well.
        if (!(existing instanceof AuraLayer layer) || layer.aura != aura) {
            LAYERS.put(champion, new AuraLayer(level, champion, aura));
        }
        keepSharedLayer(level);
    }

    /// Removes a champion's aura fill at once.
    public static void dropAura(Entity champion) {
        // Removes only an aura layer, leaving any other layer type under the same key untouched.
        if (LAYERS.get(champion) instanceof AuraLayer) {
            LAYERS.remove(champion);
        }
    }

    /// Draws a wearer's cosmetic patron aura pattern around them.
    public static void keepForPatronAura(ClientLevel level, Entity wearer, PatronAuraPattern pattern) {
        Layer existing = LAYERS.get(wearer);
        if (!(existing instanceof PatronAuraLayer layer) || layer.pattern != pattern) {
            LAYERS.put(wearer, new PatronAuraLayer(level, wearer, pattern));
        }
        keepSharedLayer(level);
    }

    public static void dropPatronAura(Entity wearer) {
        if (LAYERS.get(wearer) instanceof PatronAuraLayer) {
            LAYERS.remove(wearer);
        }
    }

    /// Draws a caster's greed powers on the floor around the feet: a Flashpoint ember ring while
    /// ignited and orbiting crescendo notes. Uses the overlay map and the same shared particle as
    /// everything else here.
    public static void keepForCasterPowers(ClientLevel level, Entity caster) {
        if (!(OVERLAY_LAYERS.get(caster) instanceof CasterPowerLayer)) {
            OVERLAY_LAYERS.put(caster, new CasterPowerLayer(level, caster));
        }
        keepSharedLayer(level);
    }

    public static void dropCasterPowers(Entity caster) {
        if (OVERLAY_LAYERS.get(caster) instanceof CasterPowerLayer) {
            OVERLAY_LAYERS.remove(caster);
        }
    }

    private static void keepSharedLayer(ClientLevel level) {
        // Replaced when missing, when m_107276_ reports false, when it belongs to another level,
        // or when its ticks have stopped arriving.
        if (sharedLayer == null || !sharedLayer.m_107276_() || sharedLayer.f_107208_ != level
            || sharedLayer.wasDroppedByParticleEngine()) {
            if (sharedLayer != null) {
                // Retire the old instance before replacing it.
                sharedLayer.m_107274_();
            }
            // Layers of a level the old particle no longer ticks are dropped here.
            LAYERS.values().removeIf(layer -> layer.isGoneFrom(level));
            OVERLAY_LAYERS.values().removeIf(layer -> layer.isGoneFrom(level));
            sharedLayer = new EffectCloudFloorLayerParticle(level);
            Minecraft.m_91087_().f_91061_.m_107344_(sharedLayer);
        }
    }

    /**
     * More than 20 game ticks without a particle tick is one second at 20 ticks per second.
     */
    private boolean wasDroppedByParticleEngine() {
        // Ticks stop arriving once the particle engine has dropped this particle.
        return f_107208_.m_46467_() - lastTickGameTime > MISSED_TICKS_BEFORE_REPLACING;
    }

    public boolean shouldCull() {
        return false;
    }

    public void m_5989_() {
        lastTickGameTime = f_107208_.m_46467_();
        // Stale layers go first, so the emptiness check below sees only live ones.
        LAYERS.values().removeIf(this::isStale);
        OVERLAY_LAYERS.values().removeIf(this::isStale);
        if (LAYERS.isEmpty() && OVERLAY_LAYERS.isEmpty()) {
            // Nothing left to draw: let the particle engine remove this particle.
            m_107274_();
            return;
        }
        LAYERS.values().forEach(Layer::rebuildIfChanged);
        OVERLAY_LAYERS.values().forEach(Layer::rebuildIfChanged);
    }

    private boolean isStale(Layer layer) {
        return layer.isGoneFrom(f_107208_);
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        float ticks = AnimationTicks.of(f_107208_.m_46467_(), partialTicks);
        // The cloud layer light option picks world light or full bright.
        boolean worldLight = ModOptions.CLOUD_LAYER_LIGHT.getValue() == CloudLayerLight.WORLD;
        for (Layer layer : LAYERS.values()) {
            layer.drawOwnQuads(buffer, camera, partialTicks, ticks, worldLight);
        }
        for (Layer layer : OVERLAY_LAYERS.values()) {
            layer.drawOwnQuads(buffer, camera, partialTicks, ticks, worldLight);
        }
        // Checked after drawOwnQuads, so patron auras and caster powers still draw with classic
        // particles.
        if (ClassicAbilityParticles.isClassic()) {
            // Classic particles skip the merged cell quads.
            return;
        }
        long gameTime = f_107208_.m_46467_();
        // Merging at most once per game time keeps the table stable across the frames of one tick.
        // The Long.MIN_VALUE start forces the first merge.
        if (gameTime != mergedGameTime) {
            mergeCells(gameTime);
        }
        Vec3 cameraPos = camera.m_90583_();
        // Quads are placed relative to the camera to keep the float cast precise.
        float half = CELL_SIZE / 2;
        for (int slot = 0; slot < usedSlots; slot++) {
            // Alpha is interpolated from the value before this tick's merge and then truncated to
            // a byte. Anything below 1/255 is skipped.
            int alpha = (int) (Mth.m_14179_(partialTicks, slotAlphaBefore[slot], slotAlpha[slot]) * 255);
            if (alpha > 0) {
                int rgb = slotRgb[slot];
                float x = (float) (slotX[slot] - cameraPos.f_82479_);
                float z = (float) (slotZ[slot] - cameraPos.f_82481_);
                // Flat quads at each cell's floor height.
                emitFlatQuad(buffer, x - half, (float) (slotY[slot] - cameraPos.f_82480_), z - half,
                    x + half, z + half, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF,
                    alpha, worldLight ? slotPackedLight[slot] : 0xF000F0);
            }
        }
    }

    /**
     * Rebuilds the slot table once per game tick: each cell key takes its strongest layer's alpha
     * and colour. Last tick's table is kept to interpolate alpha between ticks.
     */
    private void mergeCells(long gameTime) {
        // Swaps the two maps and the two alpha arrays instead of allocating new ones. Last tick's
        // table survives as the "previous" pair for interpolation, and only the new current map is
        // cleared.
        Long2IntOpenHashMap mapOfThisTick = previousSlotByCellKey;
        previousSlotByCellKey = slotByCellKey;
        slotByCellKey = mapOfThisTick;
        slotByCellKey.clear();
        float[] alphaOfThisTick = previousSlotAlpha;
        previousSlotAlpha = slotAlpha;
        slotAlpha = alphaOfThisTick;
        usedSlots = 0;
        float ticks = AnimationTicks.of(gameTime, 0.0F);
        float twinkleProgress = ticks / (TICKS_PER_SECOND * TWINKLE_SECONDS);

        // Only LAYERS take part in the merge. Overlay layers are drawn only through drawOwnQuads.
        for (Layer layer : LAYERS.values()) {
            collectStrongestCells(layer, ticks, twinkleProgress);
        }
        // Alpha before this tick's merge; a cell that was not in last tick's table starts at its
        // current alpha.
        for (int slot = 0; slot < usedSlots; slot++) {
            int previousSlot = previousSlotByCellKey.get(slotKey[slot]);
            slotAlphaBefore[slot] = previousSlot >= 0 ? previousSlotAlpha[previousSlot] : slotAlpha[slot];
        }
        mergedGameTime = gameTime;
    }

    /**
     * Merges one layer's cells into the slot table with twinkled alpha; the strongest claim on a
     * cell key wins.
     */
    private void collectStrongestCells(Layer layer, float ticks, float twinkleProgress) {
        // Always run at partial tick 0, because merging happens once per game tick. Between ticks,
        // render smooths alpha by interpolating slotAlphaBefore towards slotAlpha.
        float alphaScale = layer.prepareFrame(0.0F, ticks);
        if (alphaScale <= MIN_VISIBLE_ALPHA) {
            return;
        }
        Vec3 origin = layer.origin();
        for (Cell cell : layer.cells) {
            float strength = layer.steadyStrength(cell, alphaScale);
            if (strength <= 0.0F) {
                continue;
            }
            int slot = slotByCellKey.get(cell.key());
            // Strength is compared before the twinkle, so the winner of a shared cell stays stable
            // while its alpha twinkles. A weaker later claim never overwrites a cell.
            if (slot < 0 || slotStrength[slot] < strength) {
                // The twinkle factor ranges from 1 - 0.15 * 2 = 0.7 to 1.0. It cycles every 2.5 s,
                // which is 50 ticks, and each cell's phase offsets it.
                float twinkle = 1.0F - (TWINKLE_STRENGTH / 2.0F)
                        * (1.0F + Mth.m_14031_(TWO_PI * twinkleProgress + cell.phase()));
                float alpha = layer.finalAlpha(cell, strength * twinkle);
                // Only new slots face the visibility cutoff. A stronger claim on an existing slot
                // is written even if it is faint.
                if (slot < 0) {
                    // New cells too faint to see get no slot.
                    if (alpha < MIN_VISIBLE_ALPHA) {
                        continue;
                    }
                    slot = claimSlot(cell.key());
                }
                slotStrength[slot] = strength;
                slotX[slot] = origin.f_82479_ + cell.x();
                slotY[slot] = origin.f_82480_ + cell.y();
                slotZ[slot] = origin.f_82481_ + cell.z();
                slotAlpha[slot] = Math.min(1.0F, alpha);
                slotRgb[slot] = layer.cellRgb(cell);
                slotPackedLight[slot] = cell.packedLight();
            }
        }
    }

    private int claimSlot(long cellKey) {
        // Every per-slot array grows together, including previousSlotAlpha. mergeCells swaps
        // slotAlpha and previousSlotAlpha, so the two must always have the same length, or the
        // next swap leaves a short array in use.
        if (usedSlots == slotStrength.length) {
            int grownCapacity = slotStrength.length * 2;
            slotKey = Arrays.copyOf(slotKey, grownCapacity);
            slotStrength = Arrays.copyOf(slotStrength, grownCapacity);
            slotX = Arrays.copyOf(slotX, grownCapacity);
            slotY = Arrays.copyOf(slotY, grownCapacity);
            slotZ = Arrays.copyOf(slotZ, grownCapacity);
            slotAlpha = Arrays.copyOf(slotAlpha, grownCapacity);
            previousSlotAlpha = Arrays.copyOf(previousSlotAlpha, grownCapacity);
            slotAlphaBefore = Arrays.copyOf(slotAlphaBefore, grownCapacity);
            slotRgb = Arrays.copyOf(slotRgb, grownCapacity);
            slotPackedLight = Arrays.copyOf(slotPackedLight, grownCapacity);
        }
        int slot = usedSlots++;
        slotKey[slot] = cellKey;
        slotByCellKey.put(cellKey, slot);
        return slot;
    }

    /// One merge-map slot per cell COLUMN and floor band: overlap collapses to a single
    /// strength-competing cell, which is what keeps a crowd of clouds one cloud.
    private static long cellKey(int column, int row, double floorY) {
        // Packs column and row into 26 bits each and the floor band into the low 12 bits. For
        // example, a floor at y 64.01 gives band floor(64.01 * 16 + 0.5) = 1024. The masks keep
        // negative columns and rows distinct within range, so keys repeat only every 2^26 cells
        // (16,777,216 blocks at 0.25-block cells) and bands repeat every 4096 bands (256 blocks).
        // Cloud, patch and aura cells that land on the same column, row and band must give the
        // same key, or they stop merging.
        int floorBand = Mth.m_14107_(floorY * FLOOR_BANDS_PER_BLOCK + 0.5);
        return ((column & 0x3FFFFFFL) << 38) | ((row & 0x3FFFFFFL) << 12) | (floorBand & 0xFFFL);
    }

    private static CellFloor floorAt(ClientLevel level, double x, double nearFloorY, double z) {
        double cellFloorY = FloorPlacement.floorNear(level, x, nearFloorY, z);
        // A column with no floor is returned as NaN, and callers skip it.
        if (Double.isNaN(cellFloorY)) {
            return new CellFloor(Double.NaN, 0xF000F0);
        }
        // Light comes from just above the floor, with a minimum block light so footprints stay
        // visible at night.
        int light = LevelRenderer.m_109541_(level,
                new BlockPos(x, cellFloorY + HEIGHT_ABOVE_FLOOR, z));
        // Block light is raised to at least 5 while sky light is kept as sampled.
        return new CellFloor(cellFloorY, LightTexture.m_109885_(
                Math.max(LightTexture.m_109883_(light), MIN_WORLD_BLOCK_LIGHT), LightTexture.m_109894_(light)));
    }

    private static long blockColumnKey(double x, double z) {
        // Masking z to 32 bits stops a negative z from sign-extending over the x half. Without the
        // mask, x 3, z -1 would leave the high word all ones.
        return (((long) Mth.m_14107_(x)) << 32) | (Mth.m_14107_(z) & 0xFFFFFFFFL);
    }

    /**
     * One footprint's cells plus its per-frame alpha rules.
     */
    private abstract static class Layer {
        final ClientLevel level;
        List<Cell> cells = List.of();

        Layer(ClientLevel level) {
            this.level = level;
        }

        abstract boolean isGoneFrom(ClientLevel currentLevel);

        abstract void rebuildIfChanged();

        abstract Vec3 origin();

        /**
         * Computes this frame's shared factors and returns the layer's alpha scale. A scale at or
         * below the visible minimum skips the layer.
         */
        abstract float prepareFrame(float partialTicks, float ticks);

        /**
         * This cell's strength before the twinkle; zero or less skips the cell.
         */
        abstract float steadyStrength(Cell cell, float alphaScale);

        /**
         * The painted alpha from the twinkled strength.
         */
        float finalAlpha(Cell cell, float twinkledStrength) {
            return twinkledStrength;
        }

        /**
         * The painted colour, by default the cell's own.
         */
        int cellRgb(Cell cell) {
            return cell.rgb();
        }

        /**
         * Quads a layer draws itself instead of through the merged cells.
         */
        void drawOwnQuads(VertexConsumer buffer, Camera camera, float partialTicks, float ticks, boolean worldLight) {
        }

    }

    private abstract static class EntityLayer extends Layer {
        final Entity owner;

        EntityLayer(ClientLevel level, Entity owner) {
            super(level);
            this.owner = owner;
        }

        @Override
        boolean isGoneFrom(ClientLevel currentLevel) {
            return owner.m_146910_() || owner.f_19853_ != currentLevel;
        }
    }

    // World-grid cells within the radius, with random holes and a faded edge.
    private static List<Cell> buildDiscCells(
        ClientLevel level, Vec3 center, double floorY, float radius, int[] colors) {
        // The world grid makes overlaps collapse into one strength-competing cell.
        int steps = Mth.m_14167_(radius / CELL_SIZE) + 1;
        // steps is ceil(radius / 0.25) + 1, one spare ring of cells. For example, radius 2 gives
        // steps 9 and a 19 by 19 grid to test.
        int firstColumn = Mth.m_14107_(center.f_82479_ / CELL_SIZE) - steps;
        int firstRow = Mth.m_14107_(center.f_82481_ / CELL_SIZE) - steps;
        // For example, radius 2 gives edgeStart 1.5. A cell at distance 1.75 then gets edge share
        // 1 - 0.25 / 0.5 = 0.5.
        double edgeStart = radius * (1.0F - EDGE_FADE_SHARE_OF_RADIUS);
        // The floor is looked up once per block column.
        Map<Long, CellFloor> floorByBlockColumn = new HashMap<>();
        List<Cell> builtCells = new ArrayList<>();
        for (int column = firstColumn; column <= firstColumn + steps * 2; column++) {
            for (int row = firstRow; row <= firstRow + steps * 2; row++) {
                double x = (column + 0.5) * CELL_SIZE;
                double z = (row + 0.5) * CELL_SIZE;
                double distance = Math.sqrt((x - center.f_82479_) * (x - center.f_82479_)
                                          + (z - center.f_82481_) * (z - center.f_82481_));
                // Holes are rolled before the floor lookup, so about 15% of in-radius cells never
                // cost a lookup.
                if (distance > radius || RANDOM.nextFloat() < HOLE_CHANCE) {
                    continue;
                }
                CellFloor cellFloor = floorByBlockColumn.computeIfAbsent(
                    blockColumnKey(x, z), ignored -> floorAt(level, x, floorY, z));
                if (Double.isNaN(cellFloor.floorY())) {
                    continue;
                }
                // Full strength across the core, a linear falloff over the outer share.
                double edgeShare = distance <= edgeStart ? 1.0
                    : Mth.m_14008_(1.0 - (distance - edgeStart) / (radius - edgeStart), 0.0, 1.0);
                double cellY = cellFloor.floorY() + HEIGHT_ABOVE_FLOOR;
                int rgb = colors[RANDOM.nextInt(colors.length)] & 0xFFFFFF;
                // Offsets are relative to the centre, but the key uses world columns and rows.
                // Overlapping clouds therefore share keys even with different centres. Jittered
                // alpha lies between 0.7 and 1.0 of the edge share.
                builtCells.add(new Cell((float) (x - center.f_82479_),
                    (float) (cellY - center.f_82480_), (float) (z - center.f_82481_),
                    cellKey(column, row, cellY), rgb,
                    (float) edgeShare * (1.0F - ALPHA_JITTER * RANDOM.nextFloat()),
                    RANDOM.nextFloat() * TWO_PI, cellFloor.packedLight(),
                        (float) distance,
                        false, 0.0F, rgb));
            }
        }
        return builtCells;
    }

    private record Cell(float x, float y, float z, long key, int rgb, float alpha, float phase,
                        int packedLight, float distance, boolean hole, float crackleSeed, int outlineRgb) {
    }

    private record CellFloor(double floorY, int packedLight) {
    }

    /**
     * An effect cloud's footprint, rebuilt when its radius or look changes.
     */
    private static final class CloudLayer extends EntityLayer {
        private final EffectCloudVisual cloud;
        private float radius;
        private EffectCloudLook look;
        /**
         * Sampled at rebuild, not every frame.
         */
        private double floorY;
        private float activeSinceTicks = -1.0F;

        private CloudLayer(ClientLevel level, Entity cloudEntity, EffectCloudVisual cloud) {
            super(level, cloudEntity);
            this.cloud = cloud;
            rebuildCells();
        }

        @Override
        void rebuildIfChanged() {
            // Looks are compared by reference, so only a different look instance rebuilds.
            if (Math.abs(cloud.cloudRadius() - radius) > RADIUS_CHANGE_TOLERANCE
                    || cloud.getLook() != look) {
                rebuildCells();
            }
        }

        @Override
        Vec3 origin() {
            return cloud.cloudPosition();
        }

        /**
         * Fades in after the cloud starts and out towards its end, scaled by how much of the floor
         * the viewer should see.
         */
        @Override
        float prepareFrame(float partialTicks, float ticks) {
            if (cloud.isWaitingToStart()) {
                return 0.0F;
            }
            float cloudAge = cloud.ageTicks() + partialTicks;
            // Set on the first frame after waiting ends, so the fade-in starts then and not at
            // spawn.
            if (activeSinceTicks < 0.0F) {
                activeSinceTicks = cloudAge;
            }
            float fadeIn = (cloudAge - activeSinceTicks) / FADE_IN_TICKS;
            // For example, lifetime 200 at age 180 gives a fade-out of 0.5. A lifetime of 0 or
            // less never fades out.
            float fadeOut = cloud.lifetimeTicks() > 0
                    ? (cloud.lifetimeTicks() - cloudAge) / FADE_IN_TICKS : 1.0F;
            Vec3 center = cloud.cloudPosition();
            // The strength is at most 0.25, before the viewer share.
            return LAYER_ALPHA * Mth.m_14036_(Math.min(fadeIn, fadeOut), 0.0F, 1.0F)
                    * FloorPlacement.viewerShowShare(center.f_82479_, floorY, center.f_82481_);
        }

        @Override
        float steadyStrength(Cell cell, float alphaScale) {
            return alphaScale * cell.alpha();
        }

        private void rebuildCells() {
            radius = cloud.cloudRadius();
            look = cloud.getLook();
            Vec3 center = cloud.cloudPosition();
            floorY = FloorPlacement.floorBelow(level, center);
            cells = buildDiscCells(level, center, floorY, radius,
                EffectCloudParticles.edgeColors(look, cloud.cloudColor()));
        }
    }

    /**
     * A floor patch's cells, revealed outward from its centre.
     */
    private static final class PatchLayer extends Layer {
        private final FloorCloudPatch patch;
        /**
         * Sampled once at build time.
         */
        private final double floorY;
        private float ageTicks;

        private PatchLayer(ClientLevel level, FloorCloudPatch patch) {
            super(level);
            this.patch = patch;
            Vec3 center = patch.cloudPosition();
            floorY = FloorPlacement.floorBelow(level, center);
            cells = buildDiscCells(level, center, floorY, patch.cloudRadius(),
                EffectCloudParticles.edgeColors(patch.getLook(), patch.cloudColor()));
        }

        @Override
        boolean isGoneFrom(ClientLevel currentLevel) {
            return !patch.m_107276_() || !patch.belongsTo(currentLevel);
        }

        /// Patches keep their cells for their whole life.
        @Override
        void rebuildIfChanged() {
        }

        @Override
        Vec3 origin() {
            return patch.cloudPosition();
        }

        /**
         * Stores the partial age for {@link #steadyStrength}.
         */
        @Override
        float prepareFrame(float partialTicks, float ticks) {
            ageTicks = patch.ageWithPartial(partialTicks);
            Vec3 center = patch.cloudPosition();
            return LAYER_ALPHA * patch.fadeShare(partialTicks)
                    * FloorPlacement.viewerShowShare(center.f_82479_, floorY, center.f_82481_);
        }

        /**
         * Cells fade in once the reveal reaches them; a rolling-out patch adds a brief brighter
         * crest.
         */
        @Override
        float steadyStrength(Cell cell, float alphaScale) {
            // Cells do not paint until the reveal has reached their distance.
            float sinceReached = ageTicks - patch.revealTicksAt(cell.distance());
            if (sinceReached <= 0.0F) {
                return 0.0F;
            }
            float grownIn = Math.min(1.0F, sinceReached / PATCH_REVEAL_FADE_IN_TICKS);
            // For example, 2 ticks after being reached, grown-in is 0.5 and the crest is 1.6 * (1
            // - 2/6) ≈ 1.07. The factor is then about 0.5 * 2.07 ≈ 1.03.
            float crest = patch.rollsOut()
                ? PATCH_CREST_GAIN * Math.max(0.0F, 1.0F - sinceReached / PATCH_CREST_TICKS)
                : 0.0F;
            return alphaScale * cell.alpha() * grownIn * (1.0F + crest);
        }
    }

    /**
     * A champion aura's floor fill: a filled disc with a pulsing outline that may crackle, a
     * charge wavefront and a detonation flash. Cells are re-laid only when the aura moves into
     * another grid cell, the pattern changes or the floor changes.
     */
    private static final class AuraLayer extends EntityLayer {
        private final ChampionAuraFloorVisual aura;
        /**
         * Rebuilt when the aura's radius or colour changes.
         */
        private List<PatternCell> pattern = List.of();
        private float patternRadius = -1.0F;
        private int patternColor;
        /// Snapped to the cell grid.
        private Vec3 origin = Vec3.f_82478_;
        private int originColumn = Integer.MIN_VALUE;
        private int originRow = Integer.MIN_VALUE;
        private double originFloorY = Double.NaN;
        private float share;
        private float pulse;
        private float charge;
        private float flash;
        private long crackleFrame;
        private boolean lastCellInOutline;

        private AuraLayer(ClientLevel level, Entity champion, ChampionAuraFloorVisual aura) {
            super(level, champion);
            this.aura = aura;
            rebuildIfChanged();
        }

        @Override
        void rebuildIfChanged() {
            float radius = aura.auraRadius();
            boolean patternChanged = Math.abs(radius - patternRadius) > RADIUS_CHANGE_TOLERANCE
                    || aura.auraColor() != patternColor;
            if (patternChanged) {
                rebuildPattern(radius);
            }
            // Re-lay only on a changed pattern, a new grid cell or a changed floor.
            Vec3 center = aura.auraCenter();
            int column = (int) Math.round(center.f_82479_ / CELL_SIZE);
            int row = (int) Math.round(center.f_82481_ / CELL_SIZE);
            double floorY = FloorPlacement.floorBelow(level, center);
            // Written as !(abs <= tolerance) so that a NaN floor on either side counts as changed.
            // The first call always lays cells, and a missing floor re-lays every tick.
            if (patternChanged
                    || column != originColumn || row != originRow
                    || !(Math.abs(floorY - originFloorY) <= AURA_FLOOR_CHANGE_TOLERANCE)) {
                originColumn = column;
                originRow = row;
                originFloorY = floorY;
                layCells();
            }
        }

        /**
         * Builds the disc pattern around the origin, making every random choice up front.
         */
        private void rebuildPattern(float radius) {
            patternRadius = radius;
            patternColor = aura.auraColor();
            int[] palette = ChampionAuraLook.paletteOf(patternColor);
            int steps = Mth.m_14167_(radius / CELL_SIZE) + 1;
            List<PatternCell> cells = new ArrayList<>();
            for (int column = -steps; column <= steps; column++) {
                for (int row = -steps; row <= steps; row++) {
                    float x = (column + 0.5F) * CELL_SIZE;
                    float z = (row + 0.5F) * CELL_SIZE;
                    float distance = Mth.m_14116_(x * x + z * z);
                    // All five random values are drawn before the radius check. Every grid
                    // position therefore consumes the same draws, whether it is kept or not.
                    boolean hole = RANDOM.nextFloat() < HOLE_CHANCE;
                    float jitter = 1.0F - ALPHA_JITTER * RANDOM.nextFloat();
                    float phase = RANDOM.nextFloat() * TWO_PI;
                    int colorIndex = RANDOM.nextInt(palette.length);
                    float crackleSeed = RANDOM.nextFloat();
                    if (distance > radius) {
                        continue;
                    }
                    // In the outline, cells with palette index 2 use index 1's colour.
                    int outlineRgb = palette[colorIndex == 2 ? 1 : colorIndex];
                    cells.add(new PatternCell(x, z, distance, hole, jitter, phase,
                        palette[colorIndex], outlineRgb, crackleSeed));
                }
            }
            pattern = cells;
        }

        /**
         * Places the pattern on the floor at the current origin, looking the floor up once per
         * block column.
         */
        private void layCells() {
            double originX = originColumn * CELL_SIZE;
            double originZ = originRow * CELL_SIZE;
            origin = new Vec3(originX, originFloorY, originZ);
            Map<Long, CellFloor> floorByBlockColumn = new HashMap<>();
            List<Cell> laidCells = new ArrayList<>(pattern.size());
            for (PatternCell patternCell : pattern) {
                double x = originX + patternCell.x();
                double z = originZ + patternCell.z();
                CellFloor cellFloor = floorByBlockColumn.computeIfAbsent(
                    blockColumnKey(x, z), ignored -> floorAt(level, x, originFloorY, z));
                if (Double.isNaN(cellFloor.floorY())) {
                    continue;
                }
                double cellY = cellFloor.floorY() + HEIGHT_ABOVE_FLOOR;
                // Pattern offsets are half-cell offsets around a grid-snapped origin, so floor(x /
                // 0.25) lands on the same world columns that buildDiscCells uses. For example,
                // originColumn 40 gives originX 10.0, and offset 0.125 gives x 10.125 in column
                // 40. This is what lets auras merge with clouds.
                laidCells.add(new Cell(patternCell.x(), (float) (cellY - originFloorY),
                    patternCell.z(), cellKey(Mth.m_14107_(x / CELL_SIZE),
                    Mth.m_14107_(z / CELL_SIZE), cellY),
                    patternCell.fillRgb(), patternCell.jitter(), patternCell.phase(),
                    cellFloor.packedLight(), patternCell.distance(), patternCell.hole(),
                    patternCell.crackleSeed(), patternCell.outlineRgb()));
            }
            cells = laidCells;
        }

        @Override
        Vec3 origin() {
            return origin;
        }

        /**
         * Stores this frame's share, pulse, charge, flash and crackle frame.
         */
        @Override
        float prepareFrame(float partialTicks, float ticks) {
            share = aura.auraShare(partialTicks);
            if (share <= AURA_MIN_SHARE) {
                return 0.0F;
            }
            ChampionAuraLook look = aura.auraLook();
            pulse = look.pulseAt(ticks);
            charge = aura.blastCharge(partialTicks);
            flash = aura.blastFlash(partialTicks);
            // Advances once per 2 animation ticks.
            crackleFrame = (long) (ticks / AURA_CRACKLE_FRAME_TICKS);
            // For example, share 0.5 gives min(1, 0.7) = 0.7 before the viewer share. Shares at
            // 0.01 or below have already returned 0.
            return Math.min(1.0F, share * AURA_FADE_ALPHA_GAIN)
                    * FloorPlacement.viewerShowShare(origin.f_82479_, originFloorY, origin.f_82481_);
        }

        /**
         * Only cells within the share of the radius paint. Outline cells pulse and may crackle;
         * fill cells skip holes and brighten inside the charge wavefront. The flash adds to both.
         */
        @Override
        float steadyStrength(Cell cell, float alphaScale) {
            ChampionAuraLook look = aura.auraLook();
            float radius = patternRadius;
            if (cell.distance() > radius * share) {
                return 0.0F;
            }
            // Both the disc edge and the outline start are scaled by share, so the outline shrinks
            // with the disc. For example, radius 3 with 2 outline cells puts the outline start at
            // 2.5. At share 0.5, cells paint out to 1.5 and the outline begins at 1.25.
            float outlineStart = radius - look.outlineCells() * CELL_SIZE;
            // Stored in a field and read by finalAlpha and cellRgb. This relies on
            // collectStrongestCells calling those two right after steadyStrength for the same
            // cell, with no other cell in between. Cells that return zero earlier are skipped, so
            // a stale flag from them is never read.
            lastCellInOutline = cell.distance() >= outlineStart * share;
            float alpha;
            if (lastCellInOutline) {
                alpha = look.outlineAlpha() * pulse;
                // With crackle 0.5, about 0.5 * 0.6 = 30% of outline cells are dimmed to a quarter
                // of their alpha. Which cells are dimmed changes every 2-tick frame.
                boolean crackled = look.crackle() > 0.0F
                    && crackleRoll(cell.crackleSeed(), crackleFrame)
                        < look.crackle() * AURA_CRACKLE_SHARE_OF_CELLS;
                if (crackled) {
                    alpha *= AURA_CRACKLE_DIM;
                }
            } else {
                if (cell.hole()) {
                    return 0.0F;
                }
                alpha = look.fillAlpha();
                // Fill cells inside the charge wavefront, which reaches charge * radius, gain up
                // to 0.35 alpha at full charge.
                if (charge > 0.0F && cell.distance() <= charge * radius) {
                    alpha += 0.35F * charge;
                }
            }
            alpha += flash * AURA_FLASH_ALPHA;
            return alpha * cell.alpha() * alphaScale;
        }

        /**
         * Fill cells keep a minimum alpha; outline cells paint at their twinkled strength.
         */
        @Override
        float finalAlpha(Cell cell, float twinkledStrength) {
            // The 0.11 floor sits above MIN_VISIBLE_ALPHA, so painted fill cells are never dropped
            // as too faint to claim a slot.
            return lastCellInOutline ? twinkledStrength : Math.max(AURA_FILL_MIN_ALPHA, twinkledStrength);
        }

        @Override
        int cellRgb(Cell cell) {
            return lastCellInOutline ? cell.outlineRgb() : cell.rgb();
        }

        /**
         * A pseudo-random value in [0, 1) per cell seed and crackle frame.
         */
        private static double crackleRoll(float crackleSeed, long crackleFrame) {
            // A sine hash whose fractional part falls in [0, 1). It is the same for a given seed
            // and frame, so a cell keeps its crackle for a whole frame.
            double flicker = Math.sin(crackleSeed * 91.7 + crackleFrame * 12.9898) * 43758.5453;
            return flicker - Math.floor(flicker);
        }
    }

    private record PatternCell(float x, float z, float distance, boolean hole, float jitter,
                               float phase, int fillRgb, int outlineRgb, float crackleSeed) {
    }

    /**
     * A patron aura pattern drawn around its wearer on the pattern's own cell grid. Cells without a
     * floor get a NaN height and are not drawn.
     */
    private static final class PatronAuraLayer extends EntityLayer {
        private final PatronAuraPattern pattern;
        private final float cellSize;
        private float[] cellHeights = new float[0];
        private int[] cellLights = new int[0];
        private int originColumn = Integer.MIN_VALUE;
        private int originRow = Integer.MIN_VALUE;
        private double originFloorY = Double.NaN;
        private int originLight = 0xF000F0;

        private PatronAuraLayer(ClientLevel level, Entity wearer, PatronAuraPattern pattern) {
            super(level, wearer);
            this.pattern = pattern;
            this.cellSize = pattern.aura().getCellSize();
            rebuildIfChanged();
        }

        @Override
        void rebuildIfChanged() {
            // The champion aura's re-lay rule, with the pattern's own cell size.
            Vec3 center = owner.m_20182_();
            int column = (int) Math.round(center.f_82479_ / cellSize);
            int row = (int) Math.round(center.f_82481_ / cellSize);
            double floorY = FloorPlacement.floorBelow(level, center);
            // The same NaN rule as the champion aura: a NaN floor forces a re-lay on every tick.
            if (column != originColumn || row != originRow
                    || !(Math.abs(floorY - originFloorY) <= AURA_FLOOR_CHANGE_TOLERANCE)) {
                originColumn = column;
                originRow = row;
                originFloorY = floorY;
                layCells();
            }
        }

        private void layCells() {
            double originX = originColumn * cellSize;
            double originZ = originRow * cellSize;
            List<PatronAuraPattern.Cell> patternCells = pattern.cells();
            float[] heights = new float[patternCells.size()];
            int[] lights = new int[patternCells.size()];
            Map<Long, CellFloor> floorByBlockColumn = new HashMap<>();
            for (int index = 0; index < patternCells.size(); index++) {
                double x = originX + patternCells.get(index).x();
                double z = originZ + patternCells.get(index).z();
                CellFloor cellFloor = floorByBlockColumn.computeIfAbsent(
                    blockColumnKey(x, z), ignored -> floorAt(level, x, originFloorY, z));
                heights[index] = Double.isNaN(cellFloor.floorY())
                    ? Float.NaN : (float) (cellFloor.floorY() - originFloorY);
                lights[index] = cellFloor.packedLight();
            }
            // Lying detail pixels are lit by the origin's floor.
            originLight = floorByBlockColumn.computeIfAbsent(
                blockColumnKey(originX, originZ),
                ignored -> floorAt(level, originX, originFloorY, originZ)).packedLight();
            cellHeights = heights;
            cellLights = lights;
        }

        @Override
        Vec3 origin() {
            return new Vec3(originColumn * cellSize, originFloorY, originRow * cellSize);
        }

        /**
         * Snaps the followed position to the cell grid when the aura is snapped.
         */
        private double followFrame(double smoothedCoordinate) {
            return pattern.aura().isSnapped()
                ? Math.round(smoothedCoordinate / cellSize) * cellSize : smoothedCoordinate;
        }

        @Override
        float prepareFrame(float partialTicks, float ticks) {
            // Drawn through drawOwnQuads only.
            return 0.0F;
        }

        @Override
        float steadyStrength(Cell cell, float alphaScale) {
            return 0.0F;
        }

        @Override
        void drawOwnQuads(VertexConsumer buffer, Camera camera, float partialTicks, float ticks,
                          boolean worldLight) {
            if (Double.isNaN(originFloorY)) {
                return;
            }
            // The heights were sampled at the grid origin, while this follows the interpolated
            // owner, snapped only when the aura is snapped.
            double baseX = followFrame(Mth.m_14139_(partialTicks, owner.f_19854_, owner.m_20185_()));
            double baseZ = followFrame(Mth.m_14139_(partialTicks, owner.f_19856_, owner.m_20189_()));
            float share = FloorPlacement.viewerShowShare(baseX, originFloorY, baseZ);
            if (share <= MIN_VISIBLE_ALPHA) {
                return;
            }
            Vec3 cameraPos = camera.m_90583_();
            float half = cellSize / 2;
            float floorY = (float) (originFloorY - cameraPos.f_82480_);
            pattern.forEachCell(ticks, (index, x, z, alpha, rgb) -> {
                float height = cellHeights[index];
                if (Float.isNaN(height)) {
                    return;
                }
                float centerX = (float) (baseX + x - cameraPos.f_82479_);
                float centerZ = (float) (baseZ + z - cameraPos.f_82481_);
                // Heights come from the snapped origin's columns, but the quads follow the
                // interpolated owner. Sitting at floor + 0.015 puts them 0.005 above merged cells
                // on the same floor, so the two do not share a plane.
                emitFlatQuad(buffer, centerX - half, floorY + height + 0.015F, centerZ - half,
                    centerX + half, centerZ + half, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF,
                    (int) (alpha * share * 255), worldLight ? cellLights[index] : 0xF000F0);
            });
            // Detail pixels: standing ones face the camera, lying ones lie flat, turned by their yaw.
            pattern.forEachDetailPixel(ticks,
                (lying, onCellGrid, x, y, z, size, yaw, rgb, alpha) -> {
                    double worldX = baseX + x;
                    double worldZ = baseZ + z;
                    if (onCellGrid) {
                        // Grid-bound pixels snap to the cell grid.
                        worldX = Math.round(worldX / cellSize) * cellSize;
                        worldZ = Math.round(worldZ / cellSize) * cellSize;
                    }
                    float centerX = (float) (worldX - cameraPos.f_82479_);
                    float centerY = floorY + y;
                    float centerZ = (float) (worldZ - cameraPos.f_82481_);
                    int alphaByte = (int) (Mth.m_14036_(alpha * share, 0.0F, 1.0F) * 255);
                    float halfSize = size / 2;
                    if (!lying) {
                        emitFacingQuad(buffer, camera.m_90591_(), centerX, centerY, centerZ, halfSize,
                            rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alphaByte);
                    } else if (yaw == 0.0F) {
                        emitFlatQuad(buffer, centerX - halfSize, centerY, centerZ - halfSize,
                            centerX + halfSize, centerZ + halfSize, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF,
                            rgb & 0xFF, alphaByte, worldLight ? originLight : 0xF000F0);
                    } else {
                        emitTurnedFlatQuad(buffer, centerX, centerY, centerZ, halfSize, yaw,
                            rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alphaByte);
                    }
                });
        }
    }

    /**
     * A caster's greed powers on the floor: a flickering ember ring while Flashpoint is ignited,
     * fading over its last ticks, and crescendo notes orbiting the feet. Drawn through
     * {@link #drawOwnQuads}.
     */
    private static final class CasterPowerLayer extends EntityLayer {
        /**
         * Hides the outer HEIGHT_ABOVE_FLOOR inside this class.
         */
        private static final float HEIGHT_ABOVE_FLOOR = 0.035F;
        private static final float EMBER_RING_RADIUS = 1.6F;
        /**
         * 80 cells on a ring of radius 1.6 are about 0.126 apart, close to the 0.125 cell size, so
         * the ring reads as nearly unbroken.
         */
        private static final int EMBER_RING_CELLS = 80;
        private static final float EMBER_CELL_SIZE = 0.125F;
        private static final float EMBER_ALPHA = 0.55F;
        private static final float EMBER_FLICKER = 0.3F;
        private static final float EMBER_FLICKER_SPEED = 0.5F;
        // The ember ring fades out over the last ticks of the ignition.
        private static final float EMBER_FADE_TICKS = 20.0F;
        private static final float EMBER_FLICKER_PHASE_STEP = 1.7F;
        private static final int[] EMBER_RGBS = {0xFFD27A, 0xFF7A2E, 0xFF9A3C};
        private static final float NOTE_ORBIT_RADIUS = 1.15F;
        private static final float NOTE_HEIGHT = 0.45F;
        private static final float NOTE_ORBIT_SPEED = 0.035F;
        private static final float NOTE_BOB_HEIGHT = 0.06F;
        private static final float NOTE_BOB_SPEED = 0.15F;
        private static final float NOTE_HEAD_HALF_SIZE = 0.05F;
        private static final float NOTE_STEM_HALF_SIZE = 0.025F;
        private static final float NOTE_STEM_STEP = 0.07F;
        private static final int NOTE_STEM_PIXELS = 2;
        private static final float NOTE_ALPHA = 0.9F;
        private static final int[] NOTE_RGBS = {
                0xFF9AD5,
                0xD9A6FF,
                0xFFB3E6,
                0xC79BFF,
        };
        private double floorY = Double.NaN;
        private int floorLight = 0xF000F0;

        private CasterPowerLayer(ClientLevel level, Entity caster) {
            super(level, caster);
            rebuildIfChanged();
        }

        @Override
        void rebuildIfChanged() {
            Vec3 center = owner.m_20182_();
            // The floor is sampled every tick. The light keeps its last value while the floor is
            // NaN, and drawing is skipped meanwhile.
            floorY = FloorPlacement.floorBelow(level, center);
            if (!Double.isNaN(floorY)) {
                floorLight = floorAt(level, center.f_82479_, floorY, center.f_82481_).packedLight();
            }
        }

        @Override
        Vec3 origin() {
            return owner.m_20182_();
        }

        @Override
        float prepareFrame(float partialTicks, float ticks) {
            return 0.0F;
        }

        @Override
        float steadyStrength(Cell cell, float alphaScale) {
            return 0.0F;
        }

        @Override
        void drawOwnQuads(VertexConsumer buffer, Camera camera, float partialTicks, float ticks,
                          boolean worldLight) {
            ClientCasterGreedPowers.Look look = ClientCasterGreedPowers.lookOf(owner).orElse(null);
            if (look == null || Double.isNaN(floorY)) {
                return;
            }
            double baseX = Mth.m_14139_(partialTicks, owner.f_19854_, owner.m_20185_());
            double baseZ = Mth.m_14139_(partialTicks, owner.f_19856_, owner.m_20189_());
            float share = FloorPlacement.viewerShowShare(baseX, floorY, baseZ);
            if (share <= MIN_VISIBLE_ALPHA) {
                return;
            }
            Vec3 cameraPos = camera.m_90583_();
            Frame frame = new Frame((float) (baseX - cameraPos.f_82479_),
                (float) (floorY - cameraPos.f_82480_) + HEIGHT_ABOVE_FLOOR,
                (float) (baseZ - cameraPos.f_82481_), share,
                worldLight ? floorLight : 0xF000F0);
            long gameTime = level.m_46467_();
            if (look.isFlashpointIgnited(gameTime)) {
                // Fades out as the ignition runs out.
                float remainingTicks = look.flashpointIgnitedUntilGameTime() - gameTime - partialTicks;
                // For example, 10 ticks left gives fade 0.5. Above 20 ticks the fade stays at 1.
                drawEmberRing(buffer, frame, Mth.m_14036_(remainingTicks / EMBER_FADE_TICKS, 0.0F, 1.0F), ticks);
            }
            if (look.crescendoNotes() > 0) {
                drawNotes(buffer, camera, frame, look.crescendoNotes(), ticks);
            }
        }

        private void drawEmberRing(VertexConsumer buffer, Frame frame, float fade, float ticks) {
            for (int index = 0; index < EMBER_RING_CELLS; index++) {
                // Flicker ranges from 0.4 to 1.0. The phase step per cell keeps neighbours out of
                // step.
                float flicker = 1.0F - EMBER_FLICKER
                    + EMBER_FLICKER * Mth.m_14031_(ticks * EMBER_FLICKER_SPEED + index * EMBER_FLICKER_PHASE_STEP);
                float angle = TWO_PI * index / EMBER_RING_CELLS;
                emitRingCell(buffer, frame, angle, EMBER_RING_RADIUS, EMBER_CELL_SIZE,
                    EMBER_RGBS[index % EMBER_RGBS.length], EMBER_ALPHA * flicker * fade);
            }
        }

        private void drawNotes(VertexConsumer buffer, Camera camera, Frame frame, int notes, float ticks) {
            for (int note = 0; note < notes; note++) {
                // Notes are spaced evenly around the ring. At 0.035 rad per tick, a full orbit
                // takes about 180 ticks.
                float angle = ticks * NOTE_ORBIT_SPEED + TWO_PI * note / notes;
                float x = frame.centerX() + NOTE_ORBIT_RADIUS * Mth.m_14089_(angle);
                float z = frame.centerZ() + NOTE_ORBIT_RADIUS * Mth.m_14031_(angle);
                // Each note bobs ±0.06 with a period of about 42 ticks, offset by its index.
                float y = frame.floorY() + NOTE_HEIGHT + NOTE_BOB_HEIGHT * Mth.m_14031_(ticks * NOTE_BOB_SPEED + note);
                int rgb = NOTE_RGBS[note % NOTE_RGBS.length];
                int alpha = (int) (Mth.m_14036_(NOTE_ALPHA * frame.share(), 0.0F, 1.0F) * 255);
                emitFacingQuad(buffer, camera.m_90591_(), x, y, z, NOTE_HEAD_HALF_SIZE,
                    rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha);
                for (int stem = 1; stem <= NOTE_STEM_PIXELS; stem++) {
                    emitFacingQuad(buffer, camera.m_90591_(), x + NOTE_HEAD_HALF_SIZE,
                        y + NOTE_STEM_STEP * stem, z, NOTE_STEM_HALF_SIZE,
                        rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha);
                }
            }
        }

        private static void emitRingCell(VertexConsumer buffer, Frame frame, float angle, float radius,
                                         float cellSize, int rgb, float alpha) {
            float half = cellSize / 2;
            float x = frame.centerX() + radius * Mth.m_14089_(angle);
            float z = frame.centerZ() + radius * Mth.m_14031_(angle);
            int alphaByte = (int) (Mth.m_14036_(alpha * frame.share(), 0.0F, 1.0F) * 255);
            // Skips cells whose alpha rounds down to zero.
            if (alphaByte <= 0) {
                return;
            }
            emitFlatQuad(buffer, x - half, frame.floorY(), z - half, x + half, z + half,
                rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alphaByte, frame.packedLight());
        }

        private record Frame(float centerX, float floorY, float centerZ, float share, int packedLight) {
        }
    }
}

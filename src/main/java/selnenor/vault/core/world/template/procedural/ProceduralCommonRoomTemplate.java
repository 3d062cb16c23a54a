/*
 * Builds a cubic cave room as a set of tiles. It fills a grid with wall blocks, carves caves and
 * four-way corridors, then lays paths, platforms, ramps, pillars and ore walks, re-surfaces
 * exposed tops, and finally places door alcoves and point-of-interest blocks. Every stage writes
 * into one HashMap keyed by position, and later writes replace earlier ones, so the call order in
 * generateRawTiles decides what survives. Block types come from named layers hashed by seed,
 * position and layer name, while counts and positions come from per-stage random sources salted
 * from one seed. The finished tiles pass through placement processors, either lazily through an
 * iterator or in a parallel stream.
 */
package selnenor.vault.core.world.template.procedural;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.processor.Processor;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.StreamedTemplate;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ProceduralCommonRoomTemplate extends Template implements StreamedTemplate {
    /**
     * Shared air tile. carve writes it only when fillAir is on, but placeDoorAlcove writes it in
     * both modes.
     */
    private static final PartialTile AIR = PartialTile.of(Blocks.f_50016_.m_49966_());

    /**
     * Grid extent: x and z run 0..size-1 and y runs floorY..sizeY-1, as inBounds checks. At the
     * defaults the horizontal center is (24, 24).
     */
    @Expose private int sizeX = 48;
    @Expose private int sizeY = 48;
    @Expose private int sizeZ = 48;
    @Expose private int floorY = 0;
    /**
     * Requested height of the connecting level. Every user reads it through connectorY, which
     * clamps it into floorY+4..sizeY-5, so the default 24 stays 24.
     */
    @Expose private int mainY = 24;
    /**
     * When true, carved cells become explicit AIR tiles. When false, their entries are removed, so
     * no tile is emitted there. isAir treats both cases the same.
     */
    @Expose private boolean fillAir = true;
    /**
     * Base value for resolveSeed, so changing it changes every layout this template produces.
     */
    @Expose private long seedSalt = 74012257374029L;
    @Expose private DoorwayConfig doorways = new DoorwayConfig();
    @Expose private List<LayerConfig> layers = defaultLayers();
    @Expose private List<OreVeinConfig> oreVeins = defaultOreVeins();
    @Expose private List<PoiConfig> pois = defaultPois();
    @Expose private List<DoorRoomConfig> doorRooms = defaultDoorRooms();

    /**
     * A set, so adding the same tag twice keeps a single entry.
     */
    private final Set<ResourceLocation> tags = new HashSet<>();

    @Override
    public Iterator<ResourceLocation> getTags() {
        return this.tags.iterator();
    }

    @Override
    public void addTag(ResourceLocation tag) {
        this.tags.add(tag);
    }

    @Override
    public boolean hasTag(ResourceLocation tag) {
        return this.tags.contains(tag);
    }

    @Override
    public Iterator<PartialTile> getTiles(TilePredicate filter, PlacementSettings settings) {
        // The whole room is generated when this method is called. Only the processing is deferred,
        // one tile per hasNext.
        List<PartialTile> tiles = generateRawTiles(settings);
        Iterator<PartialTile> iterator = tiles.iterator();

        return new Iterator<>() {
            private PartialTile next;

            @Override
            public boolean hasNext() {
                // Loops because processTile returns null for dropped tiles, so hasNext skips ahead
                // until it has buffered a surviving tile or the list is exhausted.
                while (this.next == null && iterator.hasNext()) {
                    this.next = processTile(iterator.next(), filter, settings);
                }
                return this.next != null;
            }

            @Override
            public PartialTile next() {
                // next calls hasNext itself, so callers may call next alone. Clearing the buffer
                // makes the following hasNext fetch a fresh tile.
                if (!hasNext()) throw new NoSuchElementException();
                PartialTile result = this.next;
                this.next = null;
                return result;
            }
        };
    }

    @Override
    public Stream<PartialTile> getTileStream(TilePredicate filter, PlacementSettings settings) {
        List<PartialTile> tiles = generateRawTiles(settings);
        // Uses the same raw list and processing as getTiles, but processTile runs inside a
        // parallel stream, so the processors may be called from several threads at once.
        return tiles.parallelStream()
                .map(tile -> processTile(tile, filter, settings))
                .filter(tile -> tile != null);
    }

    @Override
    public Iterator<PartialEntity> getEntities(EntityPredicate filter, PlacementSettings settings) {
        // No entities are produced; the room consists of tiles only.
        return Collections.emptyIterator();
    }

    // Runs the tile through all processors; returns null once it is dropped or stops matching the filter.
    private PartialTile processTile(PartialTile rawTile, TilePredicate filter, PlacementSettings settings) {
        // Rejecting here first means copy() is never made for tiles the filter already refuses.
        if (rawTile == null || !filter.test(rawTile)) return null;

        PartialTile tile = rawTile.copy();
        for (Processor<PartialTile> processor : settings.getTileProcessors()) {
            // The filter is checked again before every processor and once after the last, so a
            // tile that any processor nulls or turns into a non-matching tile is dropped at that
            // point.
            if (tile == null || !filter.test(tile)) return null;
            tile = processor.process(tile, settings.getProcessorContext());
        }

        return tile == null || !filter.test(tile) ? null : tile;
    }

    private List<PartialTile> generateRawTiles(PlacementSettings settings) {
        // This is only the initial capacity. At the defaults generateSolidMass alone writes
        // 48×48×48 = 110,592 entries.
        Map<BlockPos, PartialTile> tiles = new HashMap<>(this.sizeX * this.sizeZ * 8);
        // One seed feeds every stage, and each stage re-salts it, so each stage draws its own
        // sequence.
        long seed = resolveSeed(settings);

        // Order matters. Solid mass comes first, then carving, then structures built in the carved
        // space. skinCaveSurfaces runs after veins and platforms and re-picks any of their blocks
        // that have air above. Door rooms and POIs run last, so no later stage overwrites them.
        generateSolidMass(tiles, seed);
        carveCaves(tiles, seed);
        carveDoorways(tiles);
        generatePaths(tiles, seed);
        generateLayeredPlatforms(tiles, seed);
        generatePlatformsAndPillars(tiles, seed);
        generateOreVeins(tiles, seed);
        skinCaveSurfaces(tiles, seed);
        generateDoorRooms(tiles, seed);
        generatePois(tiles, seed);

        return new ArrayList<>(tiles.values());
    }

    private void generateSolidMass(Map<BlockPos, PartialTile> tiles, long seed) {
        // Writes a wall tile at every in-bounds position, so every later stage only carves or
        // replaces.
        for (int x = 0; x < this.sizeX; x++) {
            for (int y = this.floorY; y < this.sizeY; y++) {
                for (int z = 0; z < this.sizeZ; z++) {
                    put(tiles, x, y, z, pick("wall", seed, x, y, z));
                }
            }
        }
    }

    private void carveCaves(Map<BlockPos, PartialTile> tiles, long seed) {
        int centerX = this.sizeX / 2;
        int centerZ = this.sizeZ / 2;
        int y = connectorY();

        // Three overlapping chambers. At the defaults the first spans x 6..42, y 16..34 and z
        // 6..42 around (24, 25, 24). The other two sit 11 blocks below and 10 blocks above it,
        // offset diagonally in x and z.
        carveEllipsoid(tiles, centerX, y + 1, centerZ, 18, 9, 18);
        carveEllipsoid(tiles, centerX - 9, y - 11, centerZ + 7, 13, 6, 12);
        carveEllipsoid(tiles, centerX + 10, y + 10, centerZ - 8, 12, 6, 13);

        // A tall, narrow ellipsoid (y radius 15) through the center links the three chambers
        // vertically.
        carveEllipsoid(tiles, centerX, y + 2, centerZ, 9, 15, 9);

        // A fixed salt gives this stage its own sequence, so draws made in other stages do not
        // move the pockets.
        RandomSource random = JavaRandom.ofInternal(mix(seed ^ 0x63_61_76_65_73L));
        for (int i = 0; i < 7; i++) {
            // Pocket centers stay at least 7 blocks from the x and z faces. At size 48, cx is 7 +
            // nextInt(34), i.e. 7..40. Math.max keeps the bound of nextInt positive for small
            // sizes.
            int cx = 7 + random.nextInt(Math.max(1, this.sizeX - 14));
            // cy is first drawn in y-13..y+13 (11..37 at the defaults) and then clamped into
            // floorY+5..sizeY-6.
            int cy = clamp(y - 13 + random.nextInt(27), this.floorY + 5, this.sizeY - 6);
            int cz = 7 + random.nextInt(Math.max(1, this.sizeZ - 14));
            // Radii range over 5..10, 3..6 and 5..10. carveEllipsoid clips anything outside the
            // grid.
            carveEllipsoid(tiles, cx, cy, cz, 5 + random.nextInt(6), 3 + random.nextInt(4), 5 + random.nextInt(6));
        }
    }

    private void carveEllipsoid(Map<BlockPos, PartialTile> tiles, int cx, int cy, int cz, int rx, int ry, int rz) {
        // Visits the bounding box and carves cells whose normalized squared distance is at most 1.
        // For radii of 2, the cell c+(1,1,1) scores 0.75 and is carved, while c+(2,1,0) scores
        // 1.25 and is kept. Out-of-bounds cells are skipped before any division.
        for (int x = cx - rx; x <= cx + rx; x++) {
            for (int y = cy - ry; y <= cy + ry; y++) {
                for (int z = cz - rz; z <= cz + rz; z++) {
                    if (!inBounds(x, y, z)) continue;
                    double nx = (x - cx) / (double) rx;
                    double ny = (y - cy) / (double) ry;
                    double nz = (z - cz) / (double) rz;
                    if (nx * nx + ny * ny + nz * nz <= 1.0D) carve(tiles, x, y, z);
                }
            }
        }
    }

    private long resolveSeed(PlacementSettings settings) {
        // A missing context, vault or random leaves that part out, and a vault without a SEED
        // entry contributes 0. The final mix spreads the XORed bits across the whole long.
        long seed = this.seedSalt;
        ProcessorContext context = settings.getProcessorContext();
        if (context != null && context.getVault() != null) {
            seed ^= context.getVault().getOptional(Vault.SEED).orElse(0L);
        }
        if (context != null && context.getRandom(this) != null) {
            seed ^= context.getRandom(this).nextLong();
        }
        return mix(seed);
    }

    private void generateShell(Map<BlockPos, PartialTile> tiles, long seed) {
        for (int x = 0; x < this.sizeX; x++) {
            for (int z = 0; z < this.sizeZ; z++) {
                put(tiles, x, this.floorY, z, pick("floor", seed, x, this.floorY, z));
                put(tiles, x, this.sizeY - 1, z, pick("ceiling", seed, x, this.sizeY - 1, z));
            }
        }

        for (int y = this.floorY + 1; y < this.sizeY - 1; y++) {
            for (int x = 0; x < this.sizeX; x++) {
                put(tiles, x, y, 0, pick("wall", seed, x, y, 0));
                put(tiles, x, y, this.sizeZ - 1, pick("wall", seed, x, y, this.sizeZ - 1));
            }
            for (int z = 0; z < this.sizeZ; z++) {
                put(tiles, 0, y, z, pick("wall", seed, 0, y, z));
                put(tiles, this.sizeX - 1, y, z, pick("wall", seed, this.sizeX - 1, y, z));
            }
        }
    }

    private void carveDoorways(Map<BlockPos, PartialTile> tiles) {
        // Default width 7 gives halfWidth 3, so corridors span offsets -3..3, 7 blocks wide. An
        // even width such as 6 also yields 7.
        int halfWidth = Math.max(1, this.doorways.width / 2);
        int height = Math.max(1, this.doorways.height);
        // With the default height 6, minY = clamp(24-3, 1, 46) = 21 and maxY = min(46, 26) = 26,
        // six rows around connectorY.
        int minY = clamp(connectorY() - height / 2, this.floorY + 1, this.sizeY - 2);
        int maxY = Math.min(this.sizeY - 2, minY + height - 1);

        int centerX = this.sizeX / 2;
        int centerZ = this.sizeZ / 2;

        // Carves one corridor along z at the center x and one along x at the center z. Each
        // reaches coordinates 0 and size-1, so every outer face gets an opening.
        for (int y = minY; y <= maxY; y++) {
            for (int offset = -halfWidth; offset <= halfWidth; offset++) {
                for (int z = 0; z <= centerZ; z++) carve(tiles, centerX + offset, y, z);
                for (int z = centerZ; z < this.sizeZ; z++) carve(tiles, centerX + offset, y, z);

                for (int x = 0; x <= centerX; x++) carve(tiles, x, y, centerZ + offset);
                for (int x = centerX; x < this.sizeX; x++) carve(tiles, x, y, centerZ + offset);
            }
        }
    }

    private void generatePaths(Map<BlockPos, PartialTile> tiles, long seed) {
        // Default pathWidth 5 gives half 2, so a band 5 blocks wide runs along each axis at
        // connectorY-1 (23 by default). The band stops one block short of the outer faces, and
        // each path block gets doorways.height cells of head room carved above it.
        int half = Math.max(1, this.doorways.pathWidth / 2);
        int centerX = this.sizeX / 2;
        int centerZ = this.sizeZ / 2;
        int y = connectorY() - 1;

        for (int x = 1; x < this.sizeX - 1; x++) {
            for (int dz = -half; dz <= half; dz++) {
                put(tiles, x, y, centerZ + dz, pick("path", seed, x, y, centerZ + dz));
                carveColumn(tiles, x, y + 1, centerZ + dz, this.doorways.height);
            }
        }

        for (int z = 1; z < this.sizeZ - 1; z++) {
            for (int dx = -half; dx <= half; dx++) {
                put(tiles, centerX + dx, y, z, pick("path", seed, centerX + dx, y, z));
                carveColumn(tiles, centerX + dx, y + 1, z, this.doorways.height);
            }
        }
    }

    private void generateLayeredPlatforms(Map<BlockPos, PartialTile> tiles, long seed) {
        int centerX = this.sizeX / 2;
        int centerZ = this.sizeZ / 2;
        // The main platform sits at connectorY-1. The lower and upper platforms sit 12 below and
        // 10 above it, clamped into floorY+2..sizeY-4, which gives 11 and 33 at the defaults.
        int mainFloor = connectorY() - 1;
        int lowerFloor = clamp(mainFloor - 12, this.floorY + 2, this.sizeY - 4);
        int upperFloor = clamp(mainFloor + 10, this.floorY + 2, this.sizeY - 4);

        placeDisc(tiles, centerX, mainFloor, centerZ, 8, "path", seed);
        placeDisc(tiles, centerX - 11, lowerFloor, centerZ + 8, 7, "top", seed);
        placeDisc(tiles, centerX + 11, upperFloor, centerZ - 8, 6, "top", seed);

        // Each ramp starts 4 blocks diagonally off the main disc center and ends at the center of
        // a side disc.
        placeRamp(tiles, centerX - 4, mainFloor, centerZ + 4, centerX - 11, lowerFloor, centerZ + 8, "path", seed);
        placeRamp(tiles, centerX + 4, mainFloor, centerZ - 4, centerX + 11, upperFloor, centerZ - 8, "path", seed);
    }

    private void placeDisc(Map<BlockPos, PartialTile> tiles, int cx, int y, int cz, int radius, String layer, long seed) {
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                // inInterior keeps x and z within 2..size-3. The radius test keeps cells with
                // dx²+dz² ≤ r², so r=8 includes (8,0) but not (6,6), since 72 > 64.
                if (!inInterior(x, z)) continue;
                int dx = x - cx;
                int dz = z - cz;
                if (dx * dx + dz * dz > radius * radius) continue;
                put(tiles, x, y, z, pick(layer, seed, x, y, z));
                carveColumn(tiles, x, y + 1, z, 5);
            }
        }
    }

    private void placeRamp(
            Map<BlockPos, PartialTile> tiles,
            int fromX,
            int fromY,
            int fromZ,
            int toX,
            int toY,
            int toZ,
            String layer,
            long seed
    ) {
        // Steps equal the largest axis difference, so no axis moves more than one block per step.
        // The default lower ramp runs from (20, 23, 28) to (13, 11, 32), so steps = max(7, 12, 4)
        // = 12 and y drops by 1 each step.
        int steps = Math.max(Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)), Math.abs(toZ - fromZ));
        // Identical endpoints give 0 steps, and nothing is placed.
        if (steps <= 0) return;

        for (int i = 0; i <= steps; i++) {
            // Math.round on the float fraction sets each coordinate. At i=6 of 12, x = 20 +
            // round(-3.5) = 20 - 3 = 17.
            int x = fromX + Math.round((toX - fromX) * (i / (float) steps));
            int y = fromY + Math.round((toY - fromY) * (i / (float) steps));
            int z = fromZ + Math.round((toZ - fromZ) * (i / (float) steps));
            // Each step places a 3×3 footprint with 4 cells of head room. put drops any part that
            // falls outside the grid.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(tiles, x + dx, y, z + dz, pick(layer, seed, x + dx, y, z + dz));
                    carveColumn(tiles, x + dx, y + 1, z + dz, 4);
                }
            }
        }
    }

    private void generatePlatformsAndPillars(Map<BlockPos, PartialTile> tiles, long seed) {
        // The platform loop and the pillar loop share this random, so changing how many draws the
        // first loop makes shifts every pillar.
        RandomSource random = JavaRandom.ofInternal(mix(seed ^ 0x70_6C_61_74_66_6F_72_6DL));
        int platformCount = Math.max(0, 3 + random.nextInt(4));
        int baseY = connectorY() - 1;

        for (int i = 0; i < platformCount; i++) {
            int radius = 3 + random.nextInt(4);
            // At size 48, cx and cz are 8 + nextInt(32), i.e. 8..39. height is connectorY-9 plus
            // 0..16 (15..31 at the defaults), clamped into floorY+2..sizeY-4.
            int cx = 8 + random.nextInt(Math.max(1, this.sizeX - 16));
            int cz = 8 + random.nextInt(Math.max(1, this.sizeZ - 16));
            int height = clamp(baseY - 8 + random.nextInt(17), this.floorY + 2, this.sizeY - 4);

            for (int x = cx - radius; x <= cx + radius; x++) {
                for (int z = cz - radius; z <= cz + radius; z++) {
                    if (!inInterior(x, z)) continue;
                    int dx = x - cx;
                    int dz = z - cz;
                    if (dx * dx + dz * dz > radius * radius) continue;
                    put(tiles, x, height, z, pick("top", seed, x, height, z));
                    carveColumn(tiles, x, height + 1, z, 4);
                }
            }
        }

        // Places one pillar near each corner, 8 blocks in from two faces: (8,8), (8,39), (39,8)
        // and (39,39) at the defaults. minY is 13..17 at the defaults and maxY = minY + 5..12, so
        // each pillar is 6 to 13 blocks tall. put drops any cells above the grid.
        for (int x : new int[] { 8, this.sizeX - 9 }) {
            for (int z : new int[] { 8, this.sizeZ - 9 }) {
                int minY = clamp(baseY - 10 + random.nextInt(5), this.floorY + 1, this.sizeY - 8);
                int maxY = minY + 5 + random.nextInt(8);
                for (int y = minY; y <= maxY; y++) {
                    put(tiles, x, y, z, pick("accent1", seed, x, y, z));
                }
            }
        }
    }

    private void generateOreVeins(Map<BlockPos, PartialTile> tiles, long seed) {
        for (OreVeinConfig vein : this.oreVeins) {
            // Each vein builds its random from its own seedSalt, so veins do not depend on each
            // other or on list order. Two veins with equal salts follow the same walks.
            RandomSource random = JavaRandom.ofInternal(mix(seed ^ vein.seedSalt));

            for (int i = 0; i < Math.max(0, vein.count); i++) {
                int x = 4 + random.nextInt(Math.max(1, this.sizeX - 8));
                // The start height spans max(floorY+2, minY)..min(sizeY-3, maxY). The defaults
                // give 3 + nextInt(16), i.e. 3..18. If maxY falls below the lower bound,
                // Math.max(1, …) pins the start to that bound.
                int y = Math.max(this.floorY + 2, vein.minY) + random.nextInt(Math.max(1, Math.min(this.sizeY - 3, vein.maxY) - Math.max(this.floorY + 2, vein.minY) + 1));
                int z = 4 + random.nextInt(Math.max(1, this.sizeZ - 8));
                // blocks is the walk length, and at least one block is placed.
                int steps = Math.max(1, vein.blocks);

                // Random walk through the rock, one block per step
                for (int step = 0; step < steps; step++) {
                    if (inBounds(x, y, z)) put(tiles, x, y, z, vein.block());
                    x += random.nextInt(3) - 1;
                    y += random.nextInt(3) - 1;
                    z += random.nextInt(3) - 1;
                    // The walk is clamped to 2..size-3 in x and z and to floorY+2..sizeY-3 in y,
                    // so later steps can leave the configured minY..maxY band.
                    x = clamp(x, 2, this.sizeX - 3);
                    y = clamp(y, this.floorY + 2, this.sizeY - 3);
                    z = clamp(z, 2, this.sizeZ - 3);
                }
            }
        }
    }

    private void generateDoorRooms(Map<BlockPos, PartialTile> tiles, long seed) {
        for (DoorRoomConfig config : this.doorRooms) {
            RandomSource random = JavaRandom.ofInternal(mix(seed ^ config.seedSalt));
            // The count is drawn from this config's own random, so the number of alcoves per
            // config is independent of other configs.
            int count = roll(random, config.min, config.max);

            for (int i = 0; i < count; i++) {
                Direction side = Direction.m_122407_(random.nextInt(4));
                // The chosen side pins that coordinate one block inside its face (1 or size-2).
                // Along the face the other coordinate is 6..size-7, i.e. 6..41 at 48. A direction
                // that is none of the four sides sends both coordinates to the random branch.
                int x = side == Direction.WEST ? 1 : side == Direction.EAST ? this.sizeX - 2 : 6 + random.nextInt(Math.max(1, this.sizeX - 12));
                int z = side == Direction.NORTH ? 1 : side == Direction.SOUTH ? this.sizeZ - 2 : 6 + random.nextInt(Math.max(1, this.sizeZ - 12));
                int doorY = connectorY();

                placeDoorAlcove(tiles, x, doorY, z, side, config);
            }
        }
    }

    private void placeDoorAlcove(Map<BlockPos, PartialTile> tiles, int x, int y, int z, Direction side, DoorRoomConfig config) {
        // Minimums are width 3, height 3 and depth 2. w runs from -width/2 to width/2, so width 5
        // clears 5 columns and an even width such as 4 also clears 5.
        int width = Math.max(3, config.width);
        int height = Math.max(3, config.height);
        int depth = Math.max(2, config.depth);
        Direction inward = side.m_122424_();
        Direction lateral = side.m_122427_();

        for (int d = 0; d < depth; d++) {
            for (int w = -width / 2; w <= width / 2; w++) {
                for (int h = 0; h < height; h++) {
                    // Each cell is offset d steps along inward and w steps along lateral from the
                    // door position, and h blocks up from it.
                    BlockPos pos = new BlockPos(x, y + h, z).m_5484_(inward, d).m_5484_(lateral, w);
                    if (!inBounds(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) continue;
                    // Writes AIR whatever fillAir says, so the alcove is cleared even when carving
                    // elsewhere only removes entries.
                    put(tiles, pos, AIR);
                }
            }
        }

        // Must come after the loop, because the loop also wrote AIR at this exact position (d=0,
        // w=0, h=0). Reversing the order would erase the placeholder.
        put(tiles, x, y, z, placeholder(config.placeholderType, side));
    }

    private void generatePois(Map<BlockPos, PartialTile> tiles, long seed) {
        for (PoiConfig poi : this.pois) {
            RandomSource random = JavaRandom.ofInternal(mix(seed ^ poi.seedSalt));
            int count = roll(random, poi.min, poi.max);

            for (int i = 0; i < count; i++) {
                // x and z are 5..size-6, i.e. 5 + nextInt(38) at size 48.
                int x = 5 + random.nextInt(Math.max(1, this.sizeX - 10));
                int z = 5 + random.nextInt(Math.max(1, this.sizeZ - 10));
                // The POI sits above the solid-with-air-above cell nearest to connectorY-1. A
                // yOffset below 1 is raised to 1, so the POI never replaces that floor cell.
                int floor = findNearestFloor(tiles, x, z, connectorY() - 1);
                int y = floor + Math.max(1, poi.yOffset);
                // A POI whose height falls outside the grid is skipped. POIs rolled at the same
                // cell overwrite each other, so fewer may appear than were rolled.
                if (!inBounds(x, y, z)) continue;
                put(tiles, x, y, z, poi.block());
            }
        }
    }

    private void skinCaveSurfaces(Map<BlockPos, PartialTile> tiles, long seed) {
        int pathHalfWidth = Math.max(1, this.doorways.pathWidth / 2);
        int centerX = this.sizeX / 2;
        int centerZ = this.sizeZ / 2;

        // Scans interior x and z (1..size-2) and y only up to sizeY-2, so y+1 stays inside the
        // grid. A cell is re-skinned when it is solid and the cell above it is air.
        for (int x = 1; x < this.sizeX - 1; x++) {
            for (int y = this.floorY; y < this.sizeY - 1; y++) {
                for (int z = 1; z < this.sizeZ - 1; z++) {
                    if (isAir(tiles, x, y, z) || !isAir(tiles, x, y + 1, z)) continue;
                    boolean path = Math.abs(x - centerX) <= pathHalfWidth || Math.abs(z - centerZ) <= pathHalfWidth;
                    // A cell takes the path layer when it lies within pathHalfWidth of either
                    // center line and within 2 of connectorY-1. At the defaults, (24, 22, 5) is
                    // path, while (24, 26, 5) and (30, 23, 5) are floor.
                    String layer = path && Math.abs(y - (connectorY() - 1)) <= 2 ? "path" : "floor";
                    put(tiles, x, y, z, pick(layer, seed, x, y, z));
                }
            }
        }
    }

    private int findNearestFloor(Map<BlockPos, PartialTile> tiles, int x, int z, int targetY) {
        // If the column has no solid cell with air above, targetY itself is returned. The upward
        // scan with a strict < keeps the lower of two equally distant floors, so floors at 21 and
        // 25 with target 23 give 21.
        int bestY = targetY;
        int bestDistance = Integer.MAX_VALUE;

        for (int y = this.floorY; y < this.sizeY - 1; y++) {
            if (isAir(tiles, x, y, z) || !isAir(tiles, x, y + 1, z)) continue;
            int distance = Math.abs(y - targetY);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestY = y;
            }
        }

        return bestY;
    }

    private PartialTile pick(String layer, long seed, int x, int y, int z) {
        LayerConfig config = layer(layer);
        // A layer name missing from layers, or a layer with no blocks, yields PartialTile.ERROR.
        if (config == null || config.blocks.isEmpty()) return PartialTile.ERROR;
        // The choice depends only on seed, position and layer name, so a cell gets the same block
        // whichever stage asks. Including the name's hash makes wall and floor at one cell pick
        // independently.
        return config.pick(mix(seed ^ hashPos(x, y, z) ^ layer.hashCode()));
    }

    private LayerConfig layer(String name) {
        // Linear search; when names are duplicated, the first entry wins.
        for (LayerConfig layer : this.layers) {
            if (layer.name.equals(name)) return layer;
        }
        return null;
    }

    private void put(Map<BlockPos, PartialTile> tiles, int x, int y, int z, PartialTile tile) {
        put(tiles, new BlockPos(x, y, z), tile);
    }

    private void put(Map<BlockPos, PartialTile> tiles, BlockPos pos, PartialTile tile) {
        // Drops null tiles and out-of-bounds positions, so callers such as ramps and pillars may
        // pass coordinates off the grid. A later put at the same position replaces the earlier
        // tile.
        if (tile == null || !inBounds(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) return;
        tiles.put(pos.m_7949_(), tile.copy().setPos(pos.m_7949_()));
    }

    private void carve(Map<BlockPos, PartialTile> tiles, int x, int y, int z) {
        if (!this.fillAir) {
            tiles.remove(new BlockPos(x, y, z));
            return;
        }

        put(tiles, x, y, z, AIR);
    }

    private void carveColumn(Map<BlockPos, PartialTile> tiles, int x, int y, int z, int height) {
        for (int dy = 0; dy < height; dy++) {
            carve(tiles, x, y + dy, z);
        }
    }

    private boolean isAir(Map<BlockPos, PartialTile> tiles, int x, int y, int z) {
        PartialTile tile = tiles.get(new BlockPos(x, y, z));
        // An absent entry counts as air, matching what carve leaves when fillAir is off.
        return tile == null || tile.getState().is(Blocks.f_50016_);
    }

    private int connectorY() {
        // If floorY+4 exceeds sizeY-5, clamp returns the lower bound, floorY+4.
        return clamp(this.mainY, this.floorY + 4, this.sizeY - 5);
    }

    private PartialTile placeholder(String typeName, Direction facing) {
        PlaceholderBlock.Type type = PlaceholderBlock.Type.fromString(typeName);
        // An unrecognised type name is logged, and a wooden chest is placed instead.
        if (type == null) {
            VaultMod.LOGGER.warn("Unknown procedural common room placeholder type '{}', using wooden_chest", typeName);
            type = PlaceholderBlock.Type.WOODEN_CHEST;
        }

        BlockState state = ModBlocks.PLACEHOLDER.m_49966_()
                .m_61124_(PlaceholderBlock.TYPE, type)
                .m_61124_(PlaceholderBlock.FACING, facing == null ? Direction.NORTH : facing);
        return PartialTile.of(PartialBlockState.of(state), PartialCompoundNbt.empty(), null);
    }

    private boolean inBounds(int x, int y, int z) {
        return x >= 0 && x < this.sizeX
                && y >= this.floorY && y < this.sizeY
                && z >= 0 && z < this.sizeZ;
    }

    private boolean inInterior(int x, int z) {
        // Checks x and z only, leaving a two-block margin from each face; y is not tested.
        return x > 1 && x < this.sizeX - 2 && z > 1 && z < this.sizeZ - 2;
    }

    private static int roll(RandomSource random, int min, int max) {
        // When max ≤ min the count is min, with a negative min becoming 0, and no random value is
        // drawn. Otherwise the count is min..max inclusive, so 5 and 10 give 5 + nextInt(6). A
        // negative min paired with a larger max can roll a negative count, which the callers'
        // loops treat as zero.
        if (max <= min) return Math.max(0, min);
        return min + random.nextInt(max - min + 1);
    }

    private static int clamp(int value, int min, int max) {
        // If min > max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    private static long hashPos(int x, int y, int z) {
        // Each int coordinate is promoted to long before multiplying, so the products wrap as
        // 64-bit values before mix spreads them.
        long value = x * 341873128712L ^ y * 42317861L ^ z * 132897987541L;
        return mix(value);
    }

    // 64-bit avalanche finalizer (xor-shift / multiply)
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        return value;
    }

    private static List<LayerConfig> defaultLayers() {
        List<LayerConfig> layers = new ArrayList<>();
        // These names must match the strings passed to pick. A renamed or missing layer turns
        // every cell that uses it into PartialTile.ERROR.
        layers.add(LayerConfig.of("floor", "minecraft:stone", "minecraft:cobblestone"));
        layers.add(LayerConfig.of("wall", "minecraft:stone", "minecraft:andesite"));
        layers.add(LayerConfig.of("ceiling", "minecraft:stone"));
        layers.add(LayerConfig.of("path", "minecraft:cobblestone", "minecraft:stone_bricks"));
        layers.add(LayerConfig.of("top", "minecraft:grass_block", "minecraft:coarse_dirt"));
        layers.add(LayerConfig.of("accent1", "minecraft:gray_concrete"));
        return layers;
    }

    private static List<OreVeinConfig> defaultOreVeins() {
        List<OreVeinConfig> veins = new ArrayList<>();
        // A single vein with the field defaults: 6 walks of 18 blocks, each starting between y 3
        // and 18.
        veins.add(new OreVeinConfig());
        return veins;
    }

    private static List<PoiConfig> defaultPois() {
        List<PoiConfig> pois = new ArrayList<>();
        // Arguments are name, block, min, max, yOffset and seedSalt, so wooden chests roll 5..10
        // and gilded chests 1..4.
        pois.add(PoiConfig.of("wooden_chests", "the_vault:placeholder[type=wooden_chest]", 5, 10, 1, 2003791716L));
        pois.add(PoiConfig.of("gilded_chests", "the_vault:placeholder[type=gilded_chest]", 1, 4, 1, 1734962276L));
        pois.add(PoiConfig.of("spawners", "ispawner:spawner", 2, 5, 1, 495806674798L));
        return pois;
    }

    private static List<DoorRoomConfig> defaultDoorRooms() {
        List<DoorRoomConfig> doors = new ArrayList<>();
        // Each entry has a distinct salt, so its 0..2 or 0..1 alcoves are rolled independently.
        doors.add(DoorRoomConfig.of("treasure_or_vendor", "treasure_door", 0, 2, 8390880524967965285L));
        doors.add(DoorRoomConfig.of("dungeon", "dungeon_door", 0, 1, 28276614712618862L));
        return doors;
    }

    public static class DoorwayConfig {
        /**
         * width is halved into a half-width for the doorway corridors, and height sets both
         * corridor height and path head room. pathWidth is halved for the path bands and for
         * choosing path skin.
         */
        @Expose private int width = 7;
        @Expose private int height = 6;
        @Expose private int pathWidth = 5;
    }

    public static class LayerConfig {
        @Expose private String name = "floor";
        @Expose private List<BlockChoice> blocks = new ArrayList<>();

        public static LayerConfig of(String name, String... states) {
            LayerConfig config = new LayerConfig();
            config.name = name;
            for (String state : states) {
                config.blocks.add(BlockChoice.of(state, 1));
            }
            return config;
        }

        /**
         * Weighted choice with negative weights counted as 0. With weights [3, 1], total is 4;
         * draws 0..2 go below zero on the first entry, and draw 3 reaches 0 there and goes
         * negative on the second.
         */
        public PartialTile pick(long seed) {
            int total = 0;
            for (BlockChoice block : this.blocks) total += Math.max(0, block.weight);
            // An empty list, or all weights at or below zero, yields PartialTile.ERROR.
            if (total <= 0) return PartialTile.ERROR;

            int selected = JavaRandom.ofInternal(seed).nextInt(total);
            for (BlockChoice block : this.blocks) {
                selected -= Math.max(0, block.weight);
                if (selected < 0) return block.tile();
            }
            return this.blocks.get(0).tile();
        }
    }

    public static class BlockChoice {
        @Expose private String state = "minecraft:stone";
        @Expose private int weight = 1;
        private transient PartialTile parsed;

        public static BlockChoice of(String state, int weight) {
            BlockChoice choice = new BlockChoice();
            choice.state = state;
            choice.weight = weight;
            return choice;
        }

        public PartialTile tile() {
            // Parses once and caches the result. An invalid string caches ERROR, so its warning is
            // logged only once.
            if (this.parsed == null) {
                this.parsed = PartialTile.parse(this.state, false).orElseGet(() -> {
                    VaultMod.LOGGER.warn("Invalid procedural common room block '{}', using error block", this.state);
                    return PartialTile.ERROR;
                });
            }
            return this.parsed;
        }
    }

    public static class OreVeinConfig {
        @Expose private String name = "vault_ore_placeholders";
        @Expose private String block = "the_vault:placeholder[type=ore]";
        @Expose private int count = 6;
        @Expose private int blocks = 18;
        @Expose private int minY = 3;
        @Expose private int maxY = 18;
        @Expose private long seedSalt = 7_303_781L;
        private transient PartialTile parsed;

        public PartialTile block() {
            if (this.parsed == null) {
                this.parsed = PartialTile.parse(this.block, false).orElseGet(() -> {
                    VaultMod.LOGGER.warn("Invalid procedural common room ore block '{}', using ore placeholder", this.block);
                    // Falls back to parsing the default ore placeholder string, and to ERROR only
                    // if that also fails.
                    return PartialTile.parse("the_vault:placeholder[type=ore]", false).orElse(PartialTile.ERROR);
                });
            }
            return this.parsed;
        }
    }

    public static class PoiConfig {
        @Expose private String name = "poi";
        @Expose private String block = "the_vault:placeholder[type=wooden_chest]";
        /**
         * With both bounds at 0, roll returns 0, so a POI entry left at these defaults places
         * nothing.
         */
        @Expose private int min = 0;
        @Expose private int max = 0;
        @Expose private int yOffset = 1;
        @Expose private long seedSalt = 0L;
        private transient PartialTile parsed;

        public static PoiConfig of(String name, String block, int min, int max, int yOffset, long seedSalt) {
            PoiConfig config = new PoiConfig();
            config.name = name;
            config.block = block;
            config.min = min;
            config.max = max;
            config.yOffset = yOffset;
            config.seedSalt = seedSalt;
            return config;
        }

        public PartialTile block() {
            if (this.parsed == null) {
                this.parsed = PartialTile.parse(this.block, false).orElseGet(() -> {
                    VaultMod.LOGGER.warn("Invalid procedural common room POI block '{}', using error block", this.block);
                    return PartialTile.ERROR;
                });
            }
            return this.parsed;
        }
    }

    public static class DoorRoomConfig {
        @Expose private String name = "door_room";
        @Expose private String placeholderType = "treasure_door";
        @Expose private int min = 0;
        @Expose private int max = 1;
        /**
         * placeDoorAlcove raises width and height to at least 3 and depth to at least 2.
         */
        @Expose private int width = 5;
        @Expose private int height = 5;
        @Expose private int depth = 4;
        @Expose private long seedSalt = 0L;

        public static DoorRoomConfig of(String name, String placeholderType, int min, int max, long seedSalt) {
            DoorRoomConfig config = new DoorRoomConfig();
            config.name = name;
            config.placeholderType = placeholderType;
            config.min = min;
            config.max = max;
            config.seedSalt = seedSalt;
            return config;
        }
    }
}

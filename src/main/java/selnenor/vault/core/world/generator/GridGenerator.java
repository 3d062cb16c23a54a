package selnenor.vault.core.world.generator;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.TemplateGenerationEvent;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.PortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.cache.ConcurrentGridCache;
import selnenor.vault.core.world.generator.layout.ArchitectVaultLayout;
import selnenor.vault.core.world.generator.layout.ClassicCircleLayout;
import selnenor.vault.core.world.generator.layout.ClassicInfiniteLayout;
import selnenor.vault.core.world.generator.layout.ClassicPolygonLayout;
import selnenor.vault.core.world.generator.layout.ClassicPresetLayout;
import selnenor.vault.core.world.generator.layout.ClassicSpiralLayout;
import selnenor.vault.core.world.generator.layout.DIYVaultLayout;
import selnenor.vault.core.world.generator.layout.GridLayout;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultRoyaleLayout;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.core.world.template.configured.ChunkedTemplate;
import selnenor.vault.core.world.template.configured.ConfiguredTemplate;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the vault as a grid of CELL_X by CELL_Z block regions, each holding the template its
 * LAYOUT gives. A region's template is configured once (seeded by the vault seed and the region)
 * and kept in a cache while the vault runs; regions are built all at once or chunk by chunk over
 * several ticks.
 */
public class GridGenerator extends VaultGenerator {

    public static final SupplierKey<VaultGenerator> KEY = SupplierKey.of("grid", VaultGenerator.class)
            .with(Version.v1_0, (Supplier<VaultGenerator>) GridGenerator::new);

    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<Integer> CELL_X = FieldKey.of("cell_x", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Integer> CELL_Z = FieldKey.of("cell_z", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<GridLayout> LAYOUT = FieldKey.of("layout", GridLayout.class)
            .with(Version.v1_0, VaultRegistry.Keyed.of(() -> GridLayout.REGISTRY), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Salt of the per-region random that picks and configures a region's template; other code
     * that looks up a region's room (room stats, commands) seeds its random the same way.
     */
    public static final long REGION_SALT = 1234567890L;

    private static final int CACHE_CAPACITY = 256;
    private static final long CACHE_IDLE_NANOS = TimeUnit.MINUTES.toNanos(5);

    static {
        GridLayout.REGISTRY.register(ClassicInfiniteLayout.KEY);
        GridLayout.REGISTRY.register(ClassicCircleLayout.KEY);
        GridLayout.REGISTRY.register(ClassicPolygonLayout.KEY);
        GridLayout.REGISTRY.register(ClassicSpiralLayout.KEY);
        GridLayout.REGISTRY.register(ClassicPresetLayout.KEY);
        GridLayout.REGISTRY.register(ArchitectVaultLayout.KEY);
        GridLayout.REGISTRY.register(DIYVaultLayout.KEY);
        GridLayout.REGISTRY.register(VaultRoyaleLayout.KEY);
    }

    /**
     * How many regions around a player's are built ahead of them.
     */
    private static final int BUILD_RADIUS = 1;

    @Nullable
    private ConcurrentGridCache cache;
    private int ticks;
    private final LongSet startedRegions = new LongOpenHashSet();
    private final Map<Long, RuntimeCellBuilder.CellBuild> builds = new HashMap<>();

    public GridGenerator() {
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public SupplierKey<VaultGenerator> getKey() {
        return KEY;
    }

    /**
     * Sets up the cache and the layout, keeps the chunks around the start loaded and builds the
     * start's region at once so the first players have ground under them.
     */
    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        this.cache = new ConcurrentGridCache(CACHE_CAPACITY);
        this.startedRegions.clear();
        this.builds.clear();

        if (this.get(LAYOUT) instanceof VaultGridLayout layout) {
            layout.initServer(world, vault, this);
        }

        // A vault made from a crystal without a layout has no grid to build.
        if (!this.has(LAYOUT)) {
            return;
        }

        // The chunks of the regions around the start stay loaded for the players arriving.
        PreGenerator.preloadSpawn(vault, BUILD_RADIUS);
        RegionPos start = RegionPos.of(0, 0, this.get(CELL_X), this.get(CELL_Z));
        this.startedRegions.add(regionKey(start));
        this.generate(vault, world, start);

        // The start room's portal is where runners arrive and leave by (a vault read back from disk has it already).
        ConfiguredTemplate placed = this.configure(vault, start);
        PortalLogic logic = vault.get(Vault.WORLD).get(WorldManager.PORTAL_LOGIC);

        if (logic.getPortals(ClassicPortalLogic.START).findAny().isEmpty()
                && placed.getParent().getTiles(Template.VAULT_PORTALS, placed.getSettings()).hasNext()) {
            logic.addPortal(placed.getParent(), placed.getSettings(), List.of(ClassicPortalLogic.START, ClassicPortalLogic.EXIT));
        }
    }

    /**
     * Once a second: drops regions nobody asked for in a while from the cache, and starts building
     * the regions around each player that are not built yet (a failed build is tried again).
     */
    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        if (this.cache == null || !this.has(LAYOUT) || ++this.ticks % 20 != 0) {
            return;
        }

        this.cache.evictIdle(CACHE_IDLE_NANOS);

        this.builds.entrySet().removeIf(entry -> {
            RuntimeCellBuilder.CellBuild build = entry.getValue();

            if (build.hasFailed() || build.wasCancelled()) {
                this.startedRegions.remove((long) entry.getKey());
                return true;
            }

            return build.isFinished();
        });

        int cellX = this.get(CELL_X);
        int cellZ = this.get(CELL_Z);

        for (ServerPlayer player : world.m_6907_()) {
            RegionPos center = RegionPos.ofBlockPos(player.m_142538_(), cellX, cellZ);

            for (int dx = -BUILD_RADIUS; dx <= BUILD_RADIUS; dx++) {
                for (int dz = -BUILD_RADIUS; dz <= BUILD_RADIUS; dz++) {
                    RegionPos region = RegionPos.of(center.m_123341_() + dx, center.m_123343_() + dz, cellX, cellZ);
                    long key = regionKey(region);

                    if (this.startedRegions.contains(key) || this.get(LAYOUT).getType(vault, region) == VaultGridLayout.PieceType.NONE) {
                        continue;
                    }

                    this.startedRegions.add(key);
                    this.builds.put(key, this.startBuildingOverTime(vault, world, region));
                }
            }
        }
    }

    /**
     * Builds the region at once unless its build was started already, for a room runners are sent
     * to before any of them came near it.
     */
    public void generateNow(Vault vault, VirtualWorld world, RegionPos region) {
        if (this.startedRegions.add(regionKey(region))) {
            this.generate(vault, world, region);
        }
    }

    /**
     * Whether a build started near a player runs for the region (a finished one counts until the next second's check).
     */
    public boolean isBuilding(RegionPos region) {
        return this.builds.containsKey(regionKey(region));
    }

    private static long regionKey(RegionPos region) {
        return ((long) region.m_123341_() << 32) ^ (region.m_123343_() & 0xFFFFFFFFL);
    }

    @Override
    public void releaseServer() {
        this.builds.values().forEach(RuntimeCellBuilder.CellBuild::cancel);
        this.builds.clear();
        this.startedRegions.clear();

        if (this.cache != null) {
            this.cache.clear();
            this.cache = null;
        }

        if (this.get(LAYOUT) instanceof VaultGridLayout layout) {
            layout.releaseServer();
        }
    }

    public GridLayout getLayout() {
        return this.get(LAYOUT);
    }

    public Optional<ConcurrentGridCache.DebugSnapshot> getTemplateCacheDebugSnapshot() {
        return Optional.ofNullable(this.cache).map(ConcurrentGridCache::getDebugSnapshot);
    }

    /**
     * The chunks a region's blocks lie in.
     */
    public static List<ChunkPos> getChunksOf(RegionPos region) {
        BlockPos min = region.toBlockPos();
        int maxX = min.m_123341_() + region.getSizeX() - 1;
        int maxZ = min.m_123343_() + region.getSizeZ() - 1;
        List<ChunkPos> chunks = new ArrayList<>();

        for (int x = min.m_123341_() >> 4; x <= maxX >> 4; x++) {
            for (int z = min.m_123343_() >> 4; z <= maxZ >> 4; z++) {
                chunks.add(new ChunkPos(x, z));
            }
        }

        return chunks;
    }

    private ChunkRandom regionRandom(Vault vault, RegionPos region) {
        ChunkRandom random = ChunkRandom.any();
        random.setRegionSeed(vault.get(Vault.SEED), region.m_123341_(), region.m_123343_(), REGION_SALT);
        return random;
    }

    /**
     * The region's template configured for placement: from the cache while the vault runs,
     * otherwise made afresh.
     */
    private ConfiguredTemplate configure(Vault vault, RegionPos region) {
        ChunkRandom random = this.regionRandom(vault, region);

        if (this.cache != null) {
            return this.cache.getOrCreate(region, this.get(LAYOUT), vault, random);
        }

        PlacementSettings settings = new PlacementSettings(new selnenor.vault.core.world.processor.ProcessorContext(vault, random)).setFlags(3);
        CommonEvents.TEMPLATE_CONFIGURATION.invoke(settings, vault, random, region);
        return this.get(LAYOUT).getAt(vault, region, random, settings).configure(ChunkedTemplate::new, settings);
    }

    /**
     * The template the layout gives the region (the cached one while the vault runs).
     */
    @Nullable
    public Template getCachedTemplate(Vault vault, RegionPos region, ChunkRandom random, PlacementSettings settings) {
        if (this.cache != null) {
            return this.cache.getOrCreate(region, this.get(LAYOUT), vault, random).getParent();
        }

        return this.get(LAYOUT).getAt(vault, region, random, settings);
    }

    /**
     * Builds the whole region now, chunk after chunk, firing TEMPLATE_GENERATION around each chunk.
     */
    public void generate(Vault vault, VirtualWorld world, RegionPos region) {
        ConfiguredTemplate template = this.configure(vault, region);

        for (ChunkPos chunk : getChunksOf(region)) {
            this.placeChunk(vault, world, region, chunk, template);
        }
    }

    private void placeChunk(Vault vault, VirtualWorld world, RegionPos region, ChunkPos chunk, ConfiguredTemplate template) {
        ChunkRandom random = this.regionRandom(vault, region);
        TemplateGenerationEvent.Data pre = CommonEvents.TEMPLATE_GENERATION.invoke(world, template, region, chunk, random, TemplateGenerationEvent.Phase.PRE);
        ConfiguredTemplate placed = pre.getTemplate() != null ? pre.getTemplate() : template;

        if (placed instanceof ChunkedTemplate chunked) {
            chunked.getSectionedTemplate().placeChunkOnCallingThread(world, chunk, BatchBlockPlacer.PlacementKind.GENERAL);
        } else {
            placed.place(world, chunk);
        }

        CommonEvents.TEMPLATE_GENERATION.invoke(world, placed, region, chunk, random, TemplateGenerationEvent.Phase.POST);
    }

    /**
     * Starts building the region over the next ticks: the template is configured and split into
     * sections off the server thread, then placed a chunk at a time; each chunk gets its
     * TEMPLATE_GENERATION events once all chunks are in.
     */
    public RuntimeCellBuilder.CellBuild startBuildingOverTime(Vault vault, VirtualWorld world, RegionPos region) {
        // A region built here counts as started, so the builds near players don't build it again.
        this.startedRegions.add(regionKey(region));
        CompletableFuture<ChunkedTemplate> template = CompletableFuture.supplyAsync(() -> {
            ConfiguredTemplate configured = this.configure(vault, region);
            return configured instanceof ChunkedTemplate chunked ? chunked : new ChunkedTemplate(configured.getParent(), configured.getSettings());
        }, GeneratorThreading.getRoomGeneratorExecutor());

        return RuntimeCellBuilder.submit(world, region, template, getChunksOf(region), placed -> {
            for (ChunkPos chunk : getChunksOf(region)) {
                ChunkRandom random = this.regionRandom(vault, region);
                CommonEvents.TEMPLATE_GENERATION.invoke(world, placed, region, chunk, random, TemplateGenerationEvent.Phase.POST);
            }
        });
    }
}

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
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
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

    @Nullable
    private ConcurrentGridCache cache;
    private int ticks;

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

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        this.cache = new ConcurrentGridCache(CACHE_CAPACITY);

        if (this.get(LAYOUT) instanceof VaultGridLayout layout) {
            layout.initServer(world, vault, this);
        }
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        // Regions nobody asked for in a while are dropped once a second.
        if (this.cache != null && ++this.ticks % 20 == 0) {
            this.cache.evictIdle(CACHE_IDLE_NANOS);
        }
    }

    @Override
    public void releaseServer() {
        if (this.cache != null) {
            this.cache.clear();
            this.cache = null;
        }

        if (this.get(LAYOUT) instanceof VaultGridLayout layout) {
            layout.releaseServer();
        }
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

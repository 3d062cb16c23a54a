/*
 * Splits a configured template into per-section StaticTemplates once, in the background, and then
 * places those pieces into a world one chunk column at a time. prepareAsync starts generateAsync
 * at most once per instance and returns the shared sections future. place and
 * placeChunkOnCallingThread block on that future through ensureGeneratedAndGet, then look up each
 * section of the column in the finished map. Generation streams the parent's tiles into a map
 * keyed by section, wraps each list in a StaticTemplate, then files the parent's entities into the
 * same map. getDebugSnapshot reads hasStarted and the future to report progress without blocking.
 */
package selnenor.vault.core.world.template.configured;

import selnenor.vault.VaultMod;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.generator.BatchBlockPlacer;
import selnenor.vault.core.world.generator.GeneratorThreading;
import selnenor.vault.core.world.template.StaticTemplate;
import selnenor.vault.core.world.template.StreamedTemplate;
import selnenor.vault.core.world.template.Template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collector;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;

public class SectionedTemplate {
    private final ConfiguredTemplate baseTemplate;

    /**
     * Set by the first prepareAsync call; it separates not_generated from generating, which the
     * future alone cannot tell apart.
     */
    private final AtomicBoolean hasStarted = new AtomicBoolean(false);
    /**
     * Completed by generateAsync with entries only for sections that got at least one tile or
     * entity, so callers treat a missing key as nothing to place there.
     */
    private final CompletableFuture<Map<SectionPos, StaticTemplate>> sections = new CompletableFuture<>();

    public SectionedTemplate(ConfiguredTemplate baseTemplate) {
        this.baseTemplate = baseTemplate;
    }

    /**
     * The checks run in this order because a started but unfinished future is neither done nor
     * exceptional; only a normally finished map is counted.
     */
    public DebugSnapshot getDebugSnapshot() {
        if (!this.hasStarted.get()) {
            return new DebugSnapshot("not_generated", 0, 0, 0);
        }
        if (!this.sections.isDone()) {
            return new DebugSnapshot("generating", 0, 0, 0);
        }
        if (this.sections.isCompletedExceptionally()) {
            return new DebugSnapshot("failed", 0, 0, 0);
        }
        // The Map.of() fallback is not reached here, since the checks above already ensure the
        // future finished normally.
        Map<SectionPos, StaticTemplate> sectionMap = this.sections.getNow(Map.of());
        int tileCount = 0;
        int entityCount = 0;
        for (StaticTemplate template : sectionMap.values()) {
            // Tiles and entities are counted only when the template exposes them as a Collection;
            // any other kind adds nothing to the totals.
            if (template.getTiles() instanceof Collection<?> tiles) tileCount += tiles.size();
            if (template.getEntities() instanceof Collection<?> entities) entityCount += entities.size();
        }
        return new DebugSnapshot("generated", sectionMap.size(), tileCount, entityCount);
    }

    /**
     * Blocks until sections exist, then places every stored section of this column in parallel on
     * the generator executor and waits for them; if generation failed the map is empty and nothing
     * is placed.
     */
    public void place(ServerLevelAccessor world, ChunkPos pos) {
        var sectionMap = ensureGeneratedAndGet();

        // Determine the range of Y sections relevant to the current world
        final int minSection = world.m_151560_();
        final int maxSection = world.m_151561_();

        // Use a list to store all the asynchronous placement tasks
        List<CompletableFuture<Void>> futures = new ArrayList<>(maxSection - minSection + 1);

        // Iterate over all vertical sections at this X, Z position
        for (int sectionY = minSection; sectionY <= maxSection; sectionY++) {
            // Get the position of the current section
            var sectionPos = SectionPos.m_123196_(pos, sectionY);

            // Get the pre-packaged StaticTemplate for this section
            var template = sectionMap.get(sectionPos);

            // If the section is not empty, place it asynchronously
            if (template != null) {
                // Use the correct, pre-calculated template and place it asynchronously
                var future = CompletableFuture.runAsync(
                        () -> template.place(world, this.baseTemplate.getSettings()),
                        GeneratorThreading.getGeneratorExecutor()
                );
                // The join loop below waits on these in list order; a failed task's exception
                // comes out of join as a CompletionException and ends the wait there.
                futures.add(future);
            }
        }

        // Wait for all parallel placement tasks to complete
        futures.forEach(CompletableFuture::join);
    }

    /**
     * Unlike place, merges the tiles and entities of all the column's sections into one
     * StaticTemplate and places it on the current thread with the given placementKind.
     */
    public void placeChunkOnCallingThread(ServerLevelAccessor world, ChunkPos pos, BatchBlockPlacer.PlacementKind placementKind) {
        var sectionMap = ensureGeneratedAndGet();

        var chunkTiles = new java.util.ArrayList<PartialTile>();
        var chunkEntities = new java.util.ArrayList<PartialEntity>();

        for (int sectionY = world.m_151560_(); sectionY < world.m_151561_(); ++sectionY) {
            var section = sectionMap.get(SectionPos.m_123196_(pos, sectionY));
            if (section == null) {
                continue;
            }
            section.getTiles().forEach(chunkTiles::add);
            section.getEntities().forEach(chunkEntities::add);
        }

        // A column with no stored sections, or only empty ones, makes no placement call at all.
        if (!chunkTiles.isEmpty() || !chunkEntities.isEmpty()) {
            new StaticTemplate(chunkTiles, chunkEntities).place(world, this.baseTemplate.getSettings(), placementKind);
        }
    }

    /**
     * Safe to call repeatedly from any thread; every caller gets the same future, whether
     * generation has just started or finished long ago.
     */
    public CompletableFuture<Map<SectionPos, StaticTemplate>> prepareAsync() {
        // getPlain is a cheap early exit once started; compareAndSet makes sure only one racing
        // caller launches generation.
        if (!this.hasStarted.getPlain() && this.hasStarted.compareAndSet(false, true)) {
            this.generateAsync();
        }

        return this.sections;
    }

    /**
     * Blocks the calling thread until generation ends; on failure it logs and returns an empty
     * map, and because the future stays failed, each later call logs again.
     */
    private Map<SectionPos, StaticTemplate> ensureGeneratedAndGet() {
        try {
            return this.prepareAsync().get();
        } catch (InterruptedException | ExecutionException e) {
            VaultMod.LOGGER.error("Failed to generate sections for template: {}", this.baseTemplate.getParent().getKey(), e);
            return Map.of();
        }
    }

    /**
     * Runs on the room generator executor; any exception thrown inside the supplier, such as a
     * failed cast, completes sections exceptionally, which getDebugSnapshot reports as failed.
     */
    private void generateAsync() {
        this.sections.completeAsync(() -> {
            // Precondition: the parent must be a StreamedTemplate, since only its tile stream is
            // read here.
            Map<SectionPos, List<PartialTile>> tiles = ((StreamedTemplate) this.baseTemplate.getParent())
                    .getTileStream(Template.ALL_TILES, this.baseTemplate.getSettings())
                    .collect(createParallelTileCollector());

            // Reduce memory footprint
            ConcurrentHashMap<SectionPos, StaticTemplate> result = new ConcurrentHashMap<>();
            tiles.forEach((secPos, tileList) -> {
                // Trim the list to its actual size
                List<PartialTile> optimizedTiles = new ArrayList<>(tileList);
                if (optimizedTiles instanceof ArrayList) {
                    ((ArrayList<PartialTile>) optimizedTiles).trimToSize();
                }

                // Build StaticTemplate with lightweight ArrayList
                StaticTemplate staticTemplate = new StaticTemplate(
                        optimizedTiles,
                        new ArrayList<>(128) // Pre-sized for typical entity count
                );
                // Tile sections start with an empty entity list; entities are added in the next
                // pass.
                result.put(secPos, staticTemplate);
            });

            // Entities are drained from the iterator into a list before being sorted into
            // sections.
            List<PartialEntity> entities = new ArrayList<>();
            this.baseTemplate
                    .getParent()
                    .getEntities(Template.ALL_ENTITIES, this.baseTemplate.getSettings())
                    .forEachRemaining(entities::add);
            // computeIfAbsent creates a template for sections that hold entities but no tiles, so
            // those are still placed.
            entities.forEach(entity -> {
                SectionPos sp = SectionPos.m_123199_(entity.getBlockPos());
                // Use lightweight ArrayList for entities
                StaticTemplate template = result.computeIfAbsent(
                        sp,
                        k -> new StaticTemplate(new ArrayList<>(), new ArrayList<>(16)) // Pre-sized
                );
                // Add entity to lightweight list
                synchronized (template) {
                    ((List<PartialEntity>) template.getEntities()).add(entity);
                }
            });

            // Trim entity lists in StaticTemplates
            result.values().forEach(template -> {
                // Trims the entity lists once every entity has been filed.
                if (template.getEntities() instanceof ArrayList) {
                    ((ArrayList<PartialEntity>) template.getEntities()).trimToSize();
                }
            });

            return result;
        }, GeneratorThreading.getRoomGeneratorExecutor());
    }

    /**
     * Groups stream elements by the SectionPos.m_123199_ of their position into ArrayLists;
     * elements that are neither PartialTile nor PartialEntity get no key and are dropped.
     */
    private static <T> Collector<T, Map<SectionPos, List<T>>, Map<SectionPos, List<T>>> createParallelTileCollector() {
        return Collector.of(
                ConcurrentHashMap::new,
                (sectionMap, tileElement) -> {
                    SectionPos sectionPosition = null;
                    if (tileElement instanceof PartialTile) {
                        sectionPosition = SectionPos.m_123199_(((PartialTile) tileElement).getPos());
                    } else if (tileElement instanceof PartialEntity) {
                        sectionPosition = SectionPos.m_123199_(((PartialEntity) tileElement).getBlockPos());
                    }

                    if (sectionPosition != null) {
                        // The lock keeps computeIfAbsent and add atomic when one container is
                        // filled from several threads.
                        synchronized (sectionMap) {
                            sectionMap.computeIfAbsent(sectionPosition, key -> new ArrayList<>(4096)).add(tileElement);
                        }
                    }
                },
                (firstMap, secondMap) -> {
                    // Combines per-partition maps from a parallel stream: if both hold tiles for
                    // the same section, say 3 and 5, the second list is appended to the first,
                    // giving 8 in one list.
                    secondMap.forEach((sectionPosition, elementList) ->
                            firstMap.merge(sectionPosition, elementList, (firstList, secondList) -> {
                                firstList.addAll(secondList);
                                return firstList;
                            })
                    );
                    return firstMap;
                },
                Function.identity(),
                Collector.Characteristics.IDENTITY_FINISH
        );
    }

    /**
     * Plain values for display; the counts are zero unless status is generated.
     */
    public record DebugSnapshot(String status, int sectionCount, int tileCount, int entityCount) {
    }
}

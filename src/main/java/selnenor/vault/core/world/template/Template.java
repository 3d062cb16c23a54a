/*
 * Base of all templates. Subclasses supply tags, tiles and entities for given settings. This class
 * adds a key that is looked up lazily in the template registry, and a default place that streams
 * every processed tile into BatchBlockPlacer before spawning the entities. It also holds shared
 * helpers: one processes a tile through the settings and filters it, one moves an entity by
 * replaying the position processors on a probe tile, and one wraps an iterator so that null
 * results are skipped.
 */
package selnenor.vault.core.world.template;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.generator.BatchBlockPlacer;
import selnenor.vault.core.world.processor.tile.MirrorTileProcessor;
import selnenor.vault.core.world.processor.tile.RotateTileProcessor;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.processor.tile.TranslateTileProcessor;
import selnenor.vault.core.world.template.configured.ConfiguredTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A structure that gives tiles and entities for a placement. Tiles come out already run through
 * the placement's processors and filtered by the predicate.
 */
public abstract class Template {

    public static final TilePredicate ALL_TILES = TilePredicate.TRUE;
    public static final EntityPredicate ALL_ENTITIES = EntityPredicate.TRUE;
    /**
     * A tile whose block has no id never matches.
     */
    public static final TilePredicate VAULT_PORTALS = (state, nbt) -> state.getBlock().getId() != null
            && state.getBlock().getId().equals(VaultMod.id("vault_portal"));

    /**
     * Cached once it is found; setKey overrides it.
     */
    @Nullable
    private TemplateKey key;

    /**
     * The key this template is registered under: the one it was given, or else the key of the
     * template registry holding it for any version; null when it is in no registry.
     */
    @Nullable
    public TemplateKey getKey() {
        // The registry scan runs only while no key is known. It checks every registered key
        // against every version until one returns this exact instance. When none does, the key
        // stays null and the next call scans again.
        if (this.key == null) {
            for (TemplateKey candidate : VaultRegistry.TEMPLATE.getKeys()) {
                for (Version version : Version.values()) {
                    // This compares identity, so an equal but separate template instance does not
                    // count.
                    if (candidate.supports(version) && candidate.get(version) == this) {
                        this.key = candidate;
                        return candidate;
                    }
                }
            }
        }

        return this.key;
    }

    public Template setKey(@Nullable TemplateKey key) {
        this.key = key;
        return this;
    }

    public abstract Iterator<ResourceLocation> getTags();

    public abstract void addTag(ResourceLocation tag);

    public abstract boolean hasTag(ResourceLocation tag);

    public abstract Iterator<PartialTile> getTiles(TilePredicate filter, PlacementSettings settings);

    public abstract Iterator<PartialEntity> getEntities(EntityPredicate filter, PlacementSettings settings);

    /**
     * The factory receives this template and the settings. For example, ChunkedTemplate::new fits
     * the BiFunction and gives a ChunkedTemplate.
     */
    public <T extends ConfiguredTemplate> T configure(BiFunction<Template, PlacementSettings, T> factory, PlacementSettings settings) {
        return factory.apply(this, settings);
    }

    /**
     * Places every tile and entity of the template into the world.
     */
    public void place(ServerLevelAccessor world, PlacementSettings settings) {
        // Sequential and ordered, so tiles reach the placer in the iterator's order.
        Stream<PartialTile> tiles = StreamSupport.stream(Spliterators.spliteratorUnknownSize(
                this.getTiles(ALL_TILES, settings), Spliterator.ORDERED), false);
        BatchBlockPlacer.placeTiles(world, tiles, null, settings.getFlags());
        // Entities are spawned only after every tile has been passed to the placer.
        this.getEntities(ALL_ENTITIES, settings).forEachRemaining(entity -> spawn(world, entity));
    }

    protected static void spawn(ServerLevelAccessor world, PartialEntity entity) {
        // Nothing is spawned when the entity's NBT is not whole or no entity can be created from
        // it.
        entity.getNbt().asWhole().ifPresent(nbt -> EntityType.m_20642_(nbt.m_6426_(), world.m_6018_()).ifPresent(created -> {
            // Without a stored position, the created entity is added without being moved.
            if (entity.getPos() != null) {
                created.m_146884_(entity.getPos());
            }

            world.m_7967_(created);
        }));
    }

    /**
     * A copy of the tile run through the processors, or null when dropped or not matching.
     */
    @Nullable
    protected static PartialTile process(PartialTile raw, TilePredicate filter, PlacementSettings settings) {
        // settings.process works on a copy and returns null when a processor drops the tile; the
        // filter sees only the processed tile.
        PartialTile tile = settings.process(raw);
        return tile == null || !filter.test(tile) ? null : tile;
    }

    /**
     * Moves the entity the way the placement's position processors move tiles.
     */
    @Nullable
    protected static PartialEntity process(PartialEntity raw, EntityPredicate filter, PlacementSettings settings) {
        Vec3 pos = raw.getPos();
        // With no block position, the block containing pos is used: a pos of (1.5, 64.2, -0.5)
        // gives block (1, 64, -1).
        BlockPos blockPos = raw.getBlockPos() != null ? raw.getBlockPos() : pos != null ? new BlockPos(pos) : null;

        if (blockPos != null) {
            // The probe is an error tile moved to the entity's block, so only its position matters
            // to the processors.
            PartialTile probe = PartialTile.ERROR.copy().setPos(blockPos);

            for (TileProcessor processor : settings.getTileProcessors()) {
                // Only translate, rotate and mirror processors are replayed, in list order. Every
                // other processor is skipped, so block replacements cannot affect the entity.
                if (processor instanceof TranslateTileProcessor || processor instanceof RotateTileProcessor || processor instanceof MirrorTileProcessor) {
                    probe = processor.process(probe, settings.getProcessorContext());
                }
            }

            BlockPos moved = probe.getPos();
            // The entity shifts by as much as its block moved. Block (2, 0, 3) moved to (12, 0, 3)
            // gives an offset of (10, 0, 0), which is added to pos. Rotation or mirroring
            // therefore only translates the exact position and leaves the NBT as it was.
            Vec3 offset = new Vec3(moved.m_123341_() - blockPos.m_123341_(), moved.m_123342_() - blockPos.m_123342_(), moved.m_123343_() - blockPos.m_123343_());
            // An entity with no whole NBT gets an empty compound.
            CompoundTag nbt = raw.getNbt().asWhole().map(CompoundTag::m_6426_).orElseGet(CompoundTag::new);
            raw = PartialEntity.of(pos == null ? null : pos.m_82549_(offset), moved, selnenor.vault.core.world.data.entity.PartialCompoundNbt.of(nbt));
        }

        // An entity still missing either position is always kept, since the filter needs both.
        return raw.getPos() != null && raw.getBlockPos() != null && !filter.test(raw.getPos(), raw.getBlockPos(), raw.getNbt()) ? null : raw;
    }

    /**
     * The non-null results of mapping each element.
     */
    protected static <A, B> Iterator<B> mapping(Iterator<A> source, java.util.function.Function<A, B> mapper) {
        // Lazy, with a one-element look-ahead. hasNext pulls source elements until the mapper
        // gives a non-null result, so a mapper that rejects everything drains the whole source in
        // one hasNext call.
        return new Iterator<>() {
            private B next;

            @Override
            public boolean hasNext() {
                while (this.next == null && source.hasNext()) {
                    this.next = mapper.apply(source.next());
                }

                return this.next != null;
            }

            @Override
            public B next() {
                if (!this.hasNext()) {
                    throw new NoSuchElementException();
                }

                B result = this.next;
                // Cleared so that the next hasNext fetches a fresh element instead of returning
                // this one again.
                this.next = null;
                return result;
            }
        };
    }

    /**
     * Tags kept in a list, for subclasses.
     */
    protected static class Tags {
        /**
         * Keeps insertion order; add skips tags already present, using a linear search.
         */
        private final List<ResourceLocation> tags = new ArrayList<>();

        public Iterator<ResourceLocation> iterator() {
            return this.tags.iterator();
        }

        public void add(ResourceLocation tag) {
            if (!this.tags.contains(tag)) {
                this.tags.add(tag);
            }
        }

        public boolean contains(ResourceLocation tag) {
            return this.tags.contains(tag);
        }
    }
}

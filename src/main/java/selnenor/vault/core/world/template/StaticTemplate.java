/*
 * Hands out ready-made tile and entity iterables as they are. Tile access only applies the filter
 * and never runs the placement's processors, and placement reads nothing from the settings but
 * their flags. Entities pass the filter whenever they lack a position or a block position. place
 * streams every tile to BatchBlockPlacer with the chosen placement kind, then spawns each entity
 * through Template.spawn.
 */
package selnenor.vault.core.world.template;

import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.generator.BatchBlockPlacer;

import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Tiles and entities already in their final form and place: they are given and placed as stored,
 * without running the placement's processors again.
 */
public class StaticTemplate extends Template implements StreamedTemplate {

    /**
     * Kept by reference. Every getter and every placement walks these iterables again from the
     * start, so they must allow repeated iteration.
     */
    private final Iterable<PartialTile> tiles;
    private final Iterable<PartialEntity> entities;
    /**
     * Adding a tag that is already present does nothing.
     */
    private final Tags tags = new Tags();

    public StaticTemplate(Iterable<PartialTile> tiles, Iterable<PartialEntity> entities) {
        this.tiles = tiles;
        this.entities = entities;
    }

    public Iterable<PartialTile> getTiles() {
        return this.tiles;
    }

    public Iterable<PartialEntity> getEntities() {
        return this.entities;
    }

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
        // The stored tile instances are returned, not copies. Tiles that fail the filter map to
        // null, and mapping skips them.
        return mapping(this.tiles.iterator(), tile -> filter.test(tile) ? tile : null);
    }

    @Override
    public Stream<PartialTile> getTileStream(TilePredicate filter, PlacementSettings settings) {
        // A sequential stream over the stored tiles; the settings are ignored here too.
        return StreamSupport.stream(this.tiles.spliterator(), false).filter(filter::test);
    }

    @Override
    public Iterator<PartialEntity> getEntities(EntityPredicate filter, PlacementSettings settings) {
        // The filter needs both positions, so an entity missing either one is always kept.
        return mapping(this.entities.iterator(), entity -> entity.getPos() == null || entity.getBlockPos() == null
                || filter.test(entity.getPos(), entity.getBlockPos(), entity.getNbt()) ? entity : null);
    }

    @Override
    public void place(ServerLevelAccessor world, PlacementSettings settings) {
        this.place(world, settings, BatchBlockPlacer.PlacementKind.GENERAL);
    }

    public void place(ServerLevelAccessor world, PlacementSettings settings, BatchBlockPlacer.PlacementKind placementKind) {
        // Every stored tile is placed unfiltered and unprocessed; only the flags are taken from
        // the settings.
        BatchBlockPlacer.placeTiles(world, StreamSupport.stream(this.tiles.spliterator(), false), null, settings.getFlags(), placementKind);
        // Entities spawn only after all tiles have been handed to the placer.
        this.entities.forEach(entity -> spawn(world, entity));
    }
}

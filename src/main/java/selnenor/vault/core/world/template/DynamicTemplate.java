/*
 * Collects tiles and entities in insertion order and hands them out through the process and
 * mapping helpers, so each read applies the filter and placement settings afresh instead of
 * storing processed results. Tags are kept in this instance's own Tags set.
 */
package selnenor.vault.core.world.template;

import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * A template built at runtime by adding tiles and entities; its tiles go through the placement's
 * processors like those of a stored structure.
 */
public class DynamicTemplate extends Template implements StreamedTemplate {

    private final List<PartialTile> tiles = new ArrayList<>();
    private final List<PartialEntity> entities = new ArrayList<>();
    /**
     * Tags belong to this template alone; the tag methods below only read and add to this set.
     */
    private final Tags tags = new Tags();

    public DynamicTemplate add(PartialTile tile) {
        this.tiles.add(tile);
        return this;
    }

    public DynamicTemplate add(PartialEntity entity) {
        this.entities.add(entity);
        return this;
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
        // Tiles are processed lazily, one as the returned iterator advances, with the given filter
        // and settings.
        return mapping(this.tiles.iterator(), tile -> process(tile, filter, settings));
    }

    @Override
    public Stream<PartialTile> getTileStream(TilePredicate filter, PlacementSettings settings) {
        // Null results from process are dropped, so the stream holds only the tiles that come
        // through processing.
        return this.tiles.stream().map(tile -> process(tile, filter, settings)).filter(java.util.Objects::nonNull);
    }

    @Override
    public Iterator<PartialEntity> getEntities(EntityPredicate filter, PlacementSettings settings) {
        // Entities take the same lazy path as tiles.
        return mapping(this.entities.iterator(), entity -> process(entity, filter, settings));
    }
}

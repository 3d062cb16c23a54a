/*
 * A shared template that yields no tiles, entities or tags, whatever filter or settings are
 * passed.
 */
package selnenor.vault.core.world.template;

import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;

import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * The template with nothing in it: a region that stays empty.
 */
public class EmptyTemplate extends Template implements StreamedTemplate {

    /**
     * The only instance, since the constructor is private.
     */
    public static final EmptyTemplate INSTANCE = new EmptyTemplate();

    private EmptyTemplate() {
    }

    @Override
    public Iterator<ResourceLocation> getTags() {
        return Collections.emptyIterator();
    }

    @Override
    public void addTag(ResourceLocation tag) {
        // The shared empty template carries no tags.
    }

    @Override
    public boolean hasTag(ResourceLocation tag) {
        // Stays false even after addTag, because added tags are discarded.
        return false;
    }

    @Override
    public Iterator<PartialTile> getTiles(TilePredicate filter, PlacementSettings settings) {
        return Collections.emptyIterator();
    }

    @Override
    public Stream<PartialTile> getTileStream(TilePredicate filter, PlacementSettings settings) {
        // The stream form is empty like getTiles, so callers using either path see nothing.
        return Stream.empty();
    }

    @Override
    public Iterator<PartialEntity> getEntities(EntityPredicate filter, PlacementSettings settings) {
        return Collections.emptyIterator();
    }
}

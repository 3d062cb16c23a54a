/*
 * Joins a root template and child templates into one, yielding the root's tiles and entities first
 * and then each child's in list order, all under one configured copy of the settings. Settings
 * already marked for this template are passed through by applyConfigurator unchanged. Tags are
 * delegated to the root, so setRoot also changes which tags are seen.
 */
package selnenor.vault.core.world.template;

import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceLocation;

/**
 * A root template with child pieces joined to it. The configurator adds what places the pieces
 * (palettes, rotation, position) to a copy of the placement's settings; children are placed with
 * those settings, and add their own configuration on top of them.
 */
public class JigsawTemplate extends Template implements StreamedTemplate {

    private Template root;
    /**
     * of copies the caller's list, so later changes to that list do not reach this template, but
     * getChildren returns this internal list itself.
     */
    private final List<Template> children;
    private final Consumer<PlacementSettings> configurator;

    protected JigsawTemplate(Template root, List<Template> children, Consumer<PlacementSettings> configurator) {
        this.root = root;
        this.children = children;
        this.configurator = configurator;
    }

    public static JigsawTemplate of(Template root, List<Template> children, Consumer<PlacementSettings> configurator) {
        return new JigsawTemplate(root, new ArrayList<>(children), configurator);
    }

    public Template getRoot() {
        return this.root;
    }

    public void setRoot(Template root) {
        this.root = root;
    }

    public List<Template> getChildren() {
        return this.children;
    }

    public Consumer<PlacementSettings> getConfigurator() {
        return this.configurator;
    }

    /**
     * The settings with this piece's configuration added (to a copy); settings that already have
     * it are returned as they are.
     */
    public PlacementSettings applyConfigurator(PlacementSettings settings) {
        if (settings.hasApplied(this)) {
            return settings;
        }

        // Working on a copy leaves the caller's settings unchanged for anything else that shares
        // them; the copy is marked before the configurator runs.
        PlacementSettings copy = settings.copy();
        copy.markApplied(this);
        this.configurator.accept(copy);
        return copy;
    }

    @Override
    public Iterator<ResourceLocation> getTags() {
        return this.root.getTags();
    }

    @Override
    public void addTag(ResourceLocation tag) {
        this.root.addTag(tag);
    }

    @Override
    public boolean hasTag(ResourceLocation tag) {
        return this.root.hasTag(tag);
    }

    @Override
    public Iterator<PartialTile> getTiles(TilePredicate filter, PlacementSettings settings) {
        // Configured once and shared by the root and every child, so all pieces read the same
        // settings.
        PlacementSettings configured = this.applyConfigurator(settings);
        List<Iterator<PartialTile>> parts = new ArrayList<>();
        parts.add(this.root.getTiles(filter, configured));
        this.children.forEach(child -> parts.add(child.getTiles(filter, configured)));
        // Every part's getTiles is called before returning, but tiles are drawn lazily: the root's
        // first, then each child's in list order.
        return parts.stream().flatMap(it -> StreamSupport.stream(((Iterable<PartialTile>) () -> it).spliterator(), false)).iterator();
    }

    @Override
    public Stream<PartialTile> getTileStream(TilePredicate filter, PlacementSettings settings) {
        PlacementSettings configured = this.applyConfigurator(settings);
        // Templates that offer a stream are concatenated directly; others are wrapped through
        // stream.
        Stream<PartialTile> tiles = stream(this.root, filter, configured);

        for (Template child : this.children) {
            // Each concat nests one more level, one per child.
            tiles = Stream.concat(tiles, stream(child, filter, configured));
        }

        return tiles;
    }

    /**
     * Prefers a template's own stream; otherwise it wraps its single iterator in a sequential
     * stream that can be traversed only once.
     */
    private static Stream<PartialTile> stream(Template template, TilePredicate filter, PlacementSettings settings) {
        if (template instanceof StreamedTemplate streamed) {
            return streamed.getTileStream(filter, settings);
        }

        Iterator<PartialTile> tiles = template.getTiles(filter, settings);
        return StreamSupport.stream(((Iterable<PartialTile>) () -> tiles).spliterator(), false);
    }

    @Override
    public Iterator<PartialEntity> getEntities(EntityPredicate filter, PlacementSettings settings) {
        PlacementSettings configured = this.applyConfigurator(settings);
        // Unlike tiles, entities are collected eagerly into a list, so every part's entities are
        // gathered before the iterator is returned.
        List<PartialEntity> entities = new ArrayList<>();
        this.root.getEntities(filter, configured).forEachRemaining(entities::add);
        this.children.forEach(child -> child.getEntities(filter, configured).forEachRemaining(entities::add));
        return entities.iterator();
    }
}

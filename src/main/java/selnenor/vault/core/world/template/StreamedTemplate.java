/*
 * Returns a template's tiles as a stream for a given tile predicate and placement settings.
 */
package selnenor.vault.core.world.template;

import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;

import java.util.stream.Stream;

public interface StreamedTemplate {
    Stream<PartialTile> getTileStream(TilePredicate predicate, PlacementSettings placement);
}

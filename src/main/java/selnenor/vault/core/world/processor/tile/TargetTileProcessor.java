package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.world.data.tile.TilePredicate;

/**
 * A processor that only changes the tiles its predicate accepts (all tiles until a target is set).
 */
public abstract class TargetTileProcessor<T extends TargetTileProcessor<T>> extends TileProcessor {

    protected TilePredicate predicate = TilePredicate.TRUE;

    @SuppressWarnings("unchecked")
    public T target(TilePredicate predicate) {
        this.predicate = predicate;
        return (T) this;
    }

    /** Targets the tiles the predicate text matches; text that can't be read matches nothing. */
    public T target(String predicate) {
        return this.target(TilePredicate.of(predicate, true).orElse(TilePredicate.FALSE));
    }

    public TilePredicate getPredicate() {
        return this.predicate;
    }
}

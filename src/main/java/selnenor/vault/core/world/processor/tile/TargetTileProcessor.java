package selnenor.vault.core.world.processor.tile;

public abstract class TargetTileProcessor<T extends TargetTileProcessor<T>> extends TileProcessor {
    protected selnenor.vault.core.world.data.tile.TilePredicate predicate;
}

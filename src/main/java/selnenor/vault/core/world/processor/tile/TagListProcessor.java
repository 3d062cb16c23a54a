package selnenor.vault.core.world.processor.tile;

public abstract class TagListProcessor<T extends TagListProcessor<T>> extends TargetTileProcessor<T> {
}

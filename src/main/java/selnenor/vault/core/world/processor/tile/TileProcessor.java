package selnenor.vault.core.world.processor.tile;

public abstract class TileProcessor implements selnenor.vault.core.world.processor.Processor<selnenor.vault.core.world.data.tile.PartialTile> {
}

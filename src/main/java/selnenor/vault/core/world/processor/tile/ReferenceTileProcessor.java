package selnenor.vault.core.world.processor.tile;

public class ReferenceTileProcessor extends TileProcessor {
}

package selnenor.vault.core.world.processor.tile;

public class RotateTileProcessor extends TileProcessor {
}

package selnenor.vault.core.world.processor.tile;

public class TranslateTileProcessor extends TileProcessor {
}

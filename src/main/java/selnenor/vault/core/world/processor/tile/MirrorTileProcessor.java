package selnenor.vault.core.world.processor.tile;

public class MirrorTileProcessor extends TileProcessor {
}

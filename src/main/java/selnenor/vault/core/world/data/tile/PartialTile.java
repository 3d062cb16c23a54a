package selnenor.vault.core.world.data.tile;

public class PartialTile {
}

package selnenor.vault.core.world.template.tasks;

public class TileResult {
}

package selnenor.vault.core.world.generator;

public class GridGenerator extends VaultGenerator {
}

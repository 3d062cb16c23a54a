package selnenor.vault.core.world.generator.layout;

public abstract class VaultGridLayout extends GridLayout {
}

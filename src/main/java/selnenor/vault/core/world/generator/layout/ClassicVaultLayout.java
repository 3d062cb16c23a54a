package selnenor.vault.core.world.generator.layout;

public abstract class ClassicVaultLayout extends VaultGridLayout {
}

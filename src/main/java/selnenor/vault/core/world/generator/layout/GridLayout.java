package selnenor.vault.core.world.generator.layout;

public abstract class GridLayout extends VaultLayout implements selnenor.vault.core.data.key.registry.ISupplierKey<GridLayout> {
}

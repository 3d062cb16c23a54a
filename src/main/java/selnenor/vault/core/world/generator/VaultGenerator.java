package selnenor.vault.core.world.generator;

public abstract class VaultGenerator extends selnenor.vault.core.data.DataObject<VaultGenerator> implements selnenor.vault.core.data.key.registry.ISupplierKey<VaultGenerator> {
}

package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.data.key.registry.KeyRegistry;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

import java.util.function.Supplier;

/**
 * A layout on a grid of equal regions that gives each region its template.
 */
public abstract class GridLayout extends VaultLayout implements ISupplierKey<GridLayout> {

    /**
     * Every grid layout type, so a layout can be written as its type and recreated from it.
     */
    public static final KeyRegistry<SupplierKey<GridLayout>, Supplier<? extends GridLayout>, Version> REGISTRY = new KeyRegistry<>();

    public abstract Template getAt(Vault vault, RegionPos region, RandomSource random, PlacementSettings settings);
}

package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Every vault modifier the game knows, each with its properties and display. Loading the file
 * replaces the modifiers in VaultModifierRegistry, so a reload of this config changes what every
 * modifier id names.
 */
public class VaultModifiersConfig extends Config {

    static {
        VaultModifierRegistry.init();
    }

    @Expose
    public List<VaultModifier<?>> MODIFIERS;

    @Override
    public String getName() {
        return "vault_modifiers";
    }

    @Override
    protected void reset() {
        this.MODIFIERS = new ArrayList<>();
    }

    @Override
    protected boolean isValid() {
        return this.MODIFIERS != null;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        VaultModifierRegistry.reload(this.MODIFIERS);
    }
}

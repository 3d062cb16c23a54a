package selnenor.vault.config;

import com.google.gson.annotations.Expose;

/**
 * Layout of the vault modifier icons on the HUD: icon size, gaps and how many icons a row holds.
 */
public class VaultModifierOverlayConfig extends Config {

    @Expose
    public int size;
    @Expose
    public int spacingX;
    @Expose
    public int spacingY;
    @Expose
    public int columns;

    @Override
    public String getName() {
        return "vault_modifier_overlay";
    }

    @Override
    protected void reset() {
        this.size = 16;
        this.spacingX = 2;
        this.spacingY = 2;
        this.columns = 5;
    }

    @Override
    protected boolean isValid() {
        // A row of no icons would divide by zero when the rows are counted.
        return this.columns > 0;
    }
}

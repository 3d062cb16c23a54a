/*
 * Three-way setting for where pickup notifications appear; cycle steps EVERYWHERE, VAULT_ONLY, OFF
 * and wraps, and each value has a display label.
 */
package selnenor.vault.options.types;

public enum PickupNotifierDisplayMode {
    EVERYWHERE,
    VAULT_ONLY,
    OFF;

    public PickupNotifierDisplayMode cycle() {
        return values()[(this.ordinal() + 1) % values().length];
    }

    public String displayName() {
        return switch (this) {
            case EVERYWHERE -> "Everywhere";
            case VAULT_ONLY -> "Vault Only";
            case OFF -> "Off";
        };
    }
}

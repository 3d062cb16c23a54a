package selnenor.vault.core.world.generator.theme;

/**
 * A theme of vaults built from rooms their players chose: only its looks come from the theme, the
 * rooms come from the layout's entries.
 */
public class DIYVaultTheme extends Theme {

    public DIYVaultTheme() {
    }
}

package selnenor.vault.core.world.generator.theme;

public class ClassicVaultTheme extends Theme {
}

package selnenor.vault.core.world.generator.layout;

public class ArchitectVaultLayout extends ClassicVaultLayout {
}

package selnenor.vault.core.world.generator.layout;

public class ClassicInfiniteLayout extends ClassicVaultLayout {
}

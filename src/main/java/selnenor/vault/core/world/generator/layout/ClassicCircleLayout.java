package selnenor.vault.core.world.generator.layout;

public class ClassicCircleLayout extends ClassicVaultLayout {
}

package selnenor.vault.core.world.generator.layout;

public class ClassicSpiralLayout extends ClassicVaultLayout {
}

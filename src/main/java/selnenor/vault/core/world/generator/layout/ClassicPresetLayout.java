package selnenor.vault.core.world.generator.layout;

public class ClassicPresetLayout extends ClassicVaultLayout {
}

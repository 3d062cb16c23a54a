package selnenor.vault.core.world.processor;

public class Palette {
}

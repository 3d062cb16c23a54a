package selnenor.vault.core.world.template.configured;

public class ChunkedTemplate extends ConfiguredTemplate {
}

package selnenor.vault.core.world.template.configured;

public class ConfiguredTemplate {
}

package selnenor.vault.core.world.template.data;

public class TemplatePool {
}

package selnenor.vault.core.world.template.data;

public class DirectTemplateEntry implements TemplateEntry {
}

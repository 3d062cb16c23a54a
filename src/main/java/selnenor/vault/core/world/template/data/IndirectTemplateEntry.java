package selnenor.vault.core.world.template.data;

public class IndirectTemplateEntry implements TemplateEntry {
}

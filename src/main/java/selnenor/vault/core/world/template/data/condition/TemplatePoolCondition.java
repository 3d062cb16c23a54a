package selnenor.vault.core.world.template.data.condition;

public abstract class TemplatePoolCondition {
}

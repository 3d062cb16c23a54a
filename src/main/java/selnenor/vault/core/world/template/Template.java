package selnenor.vault.core.world.template;

public abstract class Template {
}

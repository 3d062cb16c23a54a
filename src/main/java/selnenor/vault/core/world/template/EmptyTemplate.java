package selnenor.vault.core.world.template;

public class EmptyTemplate extends Template {
}

package selnenor.vault.core.world.template;

public class StaticTemplate extends Template {
}

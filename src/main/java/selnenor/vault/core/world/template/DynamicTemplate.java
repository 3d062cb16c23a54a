package selnenor.vault.core.world.template;

public class DynamicTemplate extends Template {
}

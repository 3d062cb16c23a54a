package selnenor.vault.core.world.template;

public class JigsawTemplate extends Template {
}

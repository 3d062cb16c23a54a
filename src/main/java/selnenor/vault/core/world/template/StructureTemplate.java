package selnenor.vault.core.world.template;

public class StructureTemplate extends Template {
}

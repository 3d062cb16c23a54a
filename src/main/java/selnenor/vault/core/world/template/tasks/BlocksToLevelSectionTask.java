package selnenor.vault.core.world.template.tasks;

public class BlocksToLevelSectionTask extends BlocksToSectionTask {
}

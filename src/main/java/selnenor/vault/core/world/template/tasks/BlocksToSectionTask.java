package selnenor.vault.core.world.template.tasks;

public abstract class BlocksToSectionTask {
}

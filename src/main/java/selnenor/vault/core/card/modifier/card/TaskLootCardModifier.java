package selnenor.vault.core.card.modifier.card;

public class TaskLootCardModifier extends CardModifier<TaskLootCardModifier.Config> {
    public TaskLootCardModifier() {
        super(new Config());
    }

    public static class Config extends CardModifier.Config {
    }
}

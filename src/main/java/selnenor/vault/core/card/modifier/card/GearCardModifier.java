package selnenor.vault.core.card.modifier.card;

public class GearCardModifier extends CardModifier<GearCardModifier.Config> {
    public GearCardModifier() {
        super(new Config());
    }

    public static class Config extends CardModifier.Config {
    }
}

package selnenor.vault.core.card.modifier.deck;

public class ResourceRequirementDeckModifier extends DeckModifier<DeckModifier.Config> {
    public ResourceRequirementDeckModifier() {
        super(new DeckModifier.Config());
    }
}

package selnenor.vault.core.card.modifier.deck;

public class ResourceDoubleDeckModifier extends DeckModifier<DeckModifier.Config> {
    public ResourceDoubleDeckModifier() {
        super(new DeckModifier.Config());
    }
}

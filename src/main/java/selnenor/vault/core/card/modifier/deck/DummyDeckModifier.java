package selnenor.vault.core.card.modifier.deck;

public class DummyDeckModifier extends DeckModifier<DeckModifier.Config> {
    public DummyDeckModifier() {
        super(new DeckModifier.Config());
    }
}

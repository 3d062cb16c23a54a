package selnenor.vault.core.card;

public class CardDeck {
    public CardDeck() {
    }

    public static class StatShare {
    }
}

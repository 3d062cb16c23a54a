package selnenor.vault.core.card;

public class CardUpgradeResult {
    public enum Source {
        DECK_CARD, BINDER_CARD
    }
}

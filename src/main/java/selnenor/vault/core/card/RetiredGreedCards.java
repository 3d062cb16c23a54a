package selnenor.vault.core.card;

public final class RetiredGreedCards {
}

package selnenor.vault.core.card;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * The deck slot whose card a tooltip is being built for, so card texts can describe themselves
 * against that deck (live counts, condition state, the real effect). Set only while the body of
 * with runs, on the building thread.
 */
public final class CardTooltipContext {
    private static final ThreadLocal<CardTooltipContext> CURRENT = new ThreadLocal<>();

    private final CardDeck deck;
    private final CardPos position;
    private final Card card;

    private CardTooltipContext(CardDeck deck, CardPos position, Card card) {
        this.deck = deck;
        this.position = position;
        this.card = card;
    }

    public static <T> T with(CardDeck deck, CardPos position, Card card, Supplier<T> body) {
        CardTooltipContext previous = CURRENT.get();
        CURRENT.set(new CardTooltipContext(deck, position, card));

        try {
            return body.get();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    public static Optional<CardTooltipContext> get() {
        return Optional.ofNullable(CURRENT.get());
    }

    public CardDeck getDeck() {
        return this.deck;
    }

    public CardPos getPosition() {
        return this.position;
    }

    public Card getCard() {
        return this.card;
    }
}

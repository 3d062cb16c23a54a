package selnenor.vault.core.card;

public final class CardUpgrades {
    public enum Refusal {
        NONE, NOT_ENOUGH_JUICE, MAX_TIER, NO_PRICE
    }

    public static class Outcome {
    }
}

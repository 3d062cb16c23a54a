package selnenor.vault.core.card;

public class CardLook {
}

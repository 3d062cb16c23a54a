package selnenor.vault.core.card.modifier.deck;

import selnenor.vault.core.card.CardPos;

import java.util.List;

/**
 * Marks a modifier that reports which card positions it affects.
 */
public interface ISlotModifier {
    List<CardPos> getAffectedSlots();
}

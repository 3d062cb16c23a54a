/*
 * Two checks on SlotDeckModifier with constant rolls. Populating the modifier and then applying it
 * to a four-slot deck fixes how many slots it picks. A populated modifier written to an
 * ArrayBitBuffer and read back into a modifier with an empty Config keeps its populated flag and
 * its value.
 */
package selnenor.vault.core;

import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.modifier.deck.SlotDeckModifier;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.core.world.roll.IntRoll;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A slot modifier boosts as many deck slots as it rolled, and keeps its roll when sent on. */
class SlotDeckModifierSlotsTest {

    @Test
    void aRollOfThreeOnAFourSlotDeckBoostsThreeSlots() {
        SlotDeckModifier.Config config = new SlotDeckModifier.Config();
        config.modifierRoll = FloatRoll.ofConstant(0.25F);
        // The deck below gets four slots, so a rolled count of 3 stays under the slot total and
        // the test checks the roll rather than the deck size.
        config.slotRoll = IntRoll.ofConstant(3);
        SlotDeckModifier modifier = new SlotDeckModifier(config);
        // onPopulate runs before populateOnApply so the modifier holds its rolls before it picks
        // slots; both use seed 1, so the run repeats exactly.
        modifier.onPopulate(JavaRandom.ofInternal(1L));

        CardDeck deck = new CardDeck();
        for (int x = 0; x < 4; x++) {
            deck.getSlots().add(new CardPos(x, 0));
        }
        modifier.populateOnApply(deck, JavaRandom.ofInternal(1L));

        assertEquals(3, modifier.getAffectedSlots().size());
    }

    @Test
    void aRolledModifierSentAsBitsKeepsItsValue() {
        SlotDeckModifier.Config config = new SlotDeckModifier.Config();
        config.modifierRoll = FloatRoll.ofConstant(0.25F);
        SlotDeckModifier modifier = new SlotDeckModifier(config);
        modifier.onPopulate(JavaRandom.ofInternal(1L));
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        modifier.writeBits(buffer);
        // Writing leaves the position at the end of the data; rewinding to 0 lets readBits start
        // from the first bit.
        buffer.setPosition(0);

        // The receiver's Config has no modifierRoll set, so a value of 0.25 after reading can only
        // have come from the bits.
        SlotDeckModifier received = new SlotDeckModifier(new SlotDeckModifier.Config());
        received.readBits(buffer);
        assertTrue(received.isPopulated());
        assertEquals(0.25F, received.getModifierValue());
    }
}

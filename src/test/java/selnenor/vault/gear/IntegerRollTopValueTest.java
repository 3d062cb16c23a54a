package selnenor.vault.gear;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import selnenor.vault.gear.attribute.config.IntegerAttributeGenerator;

/** An integer range with no step (step omitted in the config) rolls its maximum too. */
class IntegerRollTopValueTest {

    @Test
    void rangeWithoutStepRollsItsMaximum() {
        IntegerAttributeGenerator.Range range = new IntegerAttributeGenerator.Range(1, 2, 0);
        Random random = new Random(7);
        assertTrue(IntStream.range(0, 200).anyMatch(i -> range.getRandom(random) == 2));
    }
}

/*
 * Sets the sentence-based reader's value type to integer with an empty modifier name, so only the
 * formatted sentence is shown.
 */
package selnenor.vault.gear.reader;

import java.util.function.Function;

public class IntegerValueModifierReader extends SentenceValueModifierReader<Integer> {
    public IntegerValueModifierReader(int rgbColor, Function<Integer, String> valueText, Function<String, String> sentence) {
        super("", rgbColor, valueText, sentence);
    }
}

/*
 * Sets the sentence-based reader's value type to float, passing the name, color, value text and
 * sentence template straight to the parent.
 */
package selnenor.vault.gear.reader;

import java.util.function.Function;

public class FloatValueModifierReader extends SentenceValueModifierReader<Float> {
    public FloatValueModifierReader(String modifierName, int rgbColor, Function<Float, String> valueText, Function<String, String> sentence) {
        super(modifierName, rgbColor, valueText, sentence);
    }
}

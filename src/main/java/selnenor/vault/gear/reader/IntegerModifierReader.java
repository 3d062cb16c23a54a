package selnenor.vault.gear.reader;

/**
 * A whole number: "+3 Name".
 */
public class IntegerModifierReader extends NumberModifierReader<Integer> {
    public IntegerModifierReader(String modifierName, int rgbColor) {
        super(modifierName, rgbColor);
    }

    @Override
    protected String formatNumber(Integer value) {
        return String.valueOf(Math.abs(value));
    }

    /**
     * A whole number added to the gear's total.
     */
    public static class Add extends IntegerModifierReader {
        public Add(String modifierName, int rgbColor) {
            super(modifierName, rgbColor);
        }
    }
}

/*
 * Formats the absolute value times 100 followed by "%", and leaves the sign to
 * NumberModifierReader. A stored -0.05 is therefore formatted from 5 with "%", and the base class
 * puts "-" in front.
 */
package selnenor.vault.gear.reader;

/**
 * A share shown as a percentage: 0.12 reads "+12% Name".
 */
public class IncreasedPercentageReader<T extends Number> extends NumberModifierReader<T> {
    public IncreasedPercentageReader(String modifierName, int rgbColor) {
        super(modifierName, rgbColor);
    }

    @Override
    protected String formatNumber(T value) {
        return this.formatValue(Math.abs(value.floatValue()) * 100.0F) + "%";
    }
}

/*
 * Groups number readers that differ only in how formatNumber turns the value into text.
 * NumberModifierReader supplies the sign and layout, so each formatNumber here works on the
 * absolute value. PairAdd instead extends PairModifierReader and builds its whole line in a
 * lambda, putting a sign in front of each of its two numbers.
 */
package selnenor.vault.gear.reader;

import net.minecraft.network.chat.TextComponent;

/**
 * Readers for decimal numbers: added as they are, rounded to whole numbers, or as a percentage;
 * PairAdd shows two numbers rolled together.
 */
public abstract class DecimalModifierReader<T extends Number> extends NumberModifierReader<T> {
    protected DecimalModifierReader(String modifierName, int rgbColor) {
        super(modifierName, rgbColor);
    }

    /**
     * "+1.5 Name".
     */
    public static class Add<T extends Number> extends DecimalModifierReader<T> {
        public Add(String modifierName, int rgbColor) {
            super(modifierName, rgbColor);
        }

        @Override
        protected String formatNumber(T value) {
            // The absolute value is formatted because the sign is printed separately: -1.5 becomes
            // "1.5" here, and the base class puts "-" in front.
            return this.formatValue(Math.abs(value.floatValue()));
        }
    }

    /**
     * "+2 Name", the value rounded to a whole number.
     */
    public static class Round<T extends Number> extends DecimalModifierReader<T> {
        public Round(String modifierName, int rgbColor) {
            super(modifierName, rgbColor);
        }

        @Override
        protected String formatNumber(T value) {
            // Math.round on the absolute double rounds halves up, so -2.5 gives 3 and the line
            // reads "-3 Name".
            return String.valueOf(Math.round(Math.abs(value.doubleValue())));
        }
    }

    /**
     * "+12% Name" for a stored 0.12.
     */
    public static class Percentage<T extends Number> extends DecimalModifierReader<T> {
        public Percentage(String modifierName, int rgbColor) {
            super(modifierName, rgbColor);
        }

        @Override
        protected String formatNumber(T value) {
            // The absolute value is scaled by 100 before formatValue, so a stored -0.3 is
            // formatted from 30 with "%" added, and the base class supplies the minus sign.
            return this.formatValue(Math.abs(value.floatValue()) * 100.0F) + "%";
        }
    }

    /**
     * Two decimals added together: "+1.5 / -0.5 Name".
     */
    public static class PairAdd extends PairModifierReader<Float, Float> {
        public PairAdd(String modifierName, int rgbColor) {
            super(modifierName, rgbColor, (first, second) -> new TextComponent(signed(first) + " / " + signed(second) + " " + modifierName));
        }

        private static String signed(float value) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale.
            // "0.##" drops trailing zeros and keeps at most two decimals, so -0.5 gives "-0.5",
            // 2.0 gives "+2" and 0 gives "+0".
            return (value >= 0.0F ? "+" : "-") + new java.text.DecimalFormat("0.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT)).format(Math.abs(value));
        }
    }
}

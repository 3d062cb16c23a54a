/*
 * Converts positive ints to Roman numerals; zero and negative numbers come back as plain digits.
 */
package selnenor.vault.util;

/**
 * Writes whole numbers as Roman numerals.
 */
public class RomanNumber {

    /**
     * The subtractive pairs let the greedy loop work; for example, 1994 becomes M + CM + XC + IV.
     */
    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    public static String toRoman(int number) {
        if (number <= 0) {
            return String.valueOf(number);
        }

        StringBuilder out = new StringBuilder();

        for (int i = 0; i < VALUES.length; i++) {
            while (number >= VALUES[i]) {
                number -= VALUES[i];
                out.append(SYMBOLS[i]);
            }
        }

        return out.toString();
    }
}

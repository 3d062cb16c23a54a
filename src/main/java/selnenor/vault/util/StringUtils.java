/*
 * Text helpers for display strings: title casing, a simple plural, capitalising the first
 * character, and turning null into an empty string. convertToTitleCase and capitalize return null
 * or empty input as it is.
 */
package selnenor.vault.util;

import java.util.Locale;

public class StringUtils {

    /**
     * "SOME_ENUM_NAME" or "some name" becomes "Some Enum Name".
     */
    public static String convertToTitleCase(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        StringBuilder out = new StringBuilder();
        boolean nextUpper = true;

        // Underscores become spaces before the scan, so "SOME_ENUM" gives "Some Enum"; each
        // whitespace marks the next character for upper case, and all other letters are lowered.
        for (char c : text.replace('_', ' ').toCharArray()) {
            if (Character.isWhitespace(c)) {
                nextUpper = true;
                out.append(c);
            } else if (nextUpper) {
                out.append(Character.toUpperCase(c));
                nextUpper = false;
            } else {
                out.append(Character.toLowerCase(c));
            }
        }

        return out.toString();
    }

    /**
     * The word with an "s" added unless the amount is exactly one.
     */
    public static String pluralise(String word, int amount) {
        // Math.abs makes -1 singular too: ("coin", -1) gives "coin", ("coin", 0) gives "coins".
        return Math.abs(amount) == 1 ? word : word + "s";
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        // Only the first character changes; the rest keep their case.
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    public static String defaultString(String text) {
        return text == null ? "" : text;
    }
}

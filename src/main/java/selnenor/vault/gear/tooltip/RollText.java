/*
 * Turns a template into finished tooltip text in two passes. First, format walks the template from
 * one percent sign to the next, replaces each placeholder it can resolve and records the number it
 * showed under that key. Then applyConditionals resolves brace clauses against those recorded
 * numbers. NumberPlaceholder parses placeholders and formats numbers, while Range and Request
 * carry the optional roll ranges and colour choices. Only keys in the rolled map get the
 * rolled-number colour and range text, and lastColorTagBefore lets the template's own colour
 * resume after them.
 */
package selnenor.vault.gear.tooltip;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.util.LanguageText;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Expands a gear configuration's tooltip template into the text shown for a rolled modifier.
 * <p>
 * Number placeholders are {@code %d<key>} for whole numbers, {@code %t<key>} for ticks shown as
 * seconds and {@code %.N f<key>} (without the space) for decimals with N places. Decimals may use
 * {@code fp} for a percentage, {@code fc} for a complement percentage ({@code 0.25} shows as
 * {@code 75}) and {@code fn} to drop trailing zeros. A {@code +} after the {@code %} signs
 * non-negative numbers. A {@code %} directly after a number placeholder is kept as a unit.
 * {@code %s<key>} uses the text as-is; {@code %s<key>/ability} shows an ability id by its name;
 * {@code %s<key>/effect} shows a mob effect id by its translated name.
 * Braces such as {@code {key>1=text|key=1=other}} show the first clause whose condition holds
 * for the number shown for that key.
 */
public final class RollText
{
    /** The colour tag used for Legendary. */
    public static final String LEGENDARY_COLOR_TAG = "<#F1E734>";

    /**
     * Grey for the bracketed ranges after a number; it is re-applied after each range entry so the
     * separators stay grey.
     */
    private static final String ROLL_RANGE_COLOR_TAG = "<gray>";
    /**
     * Used when no colour tag comes before a placeholder, so restoring the colour after a rolled
     * number resets to the default.
     */
    private static final String RESET_COLOR_TAG = "<reset>";
    private static final String LEGENDARY_LABEL = "Legendary";

    private RollText()
    {
    }

    /**
     * A range of numbers a modifier might have rolled.
     *
     * @param label    Shown before the range; an empty label shows plain numbers, and a plain
     *                 range whose bounds look the same is left out.
     * @param colorTag The colour tag the range is shown in.
     */
    public record Range(String label, String colorTag, Map<String, ?> minimums, Map<String, ?> maximums)
    {
        /**
         * An unlabelled grey range; appendRollRanges skips it when both bounds format to the same
         * text, e.g. 5 and 5 under %d.
         */
        public static Range plain(Map<String, ?> minimums, Map<String, ?> maximums)
        {
            return new Range("", ROLL_RANGE_COLOR_TAG, minimums, maximums);
        }

        /**
         * Labelled ranges are listed even when both bounds look the same, unlike plain ones.
         */
        public static Range legendary(Map<String, ?> minimums, Map<String, ?> maximums)
        {
            return new Range(LEGENDARY_LABEL, LEGENDARY_COLOR_TAG, minimums, maximums);
        }
    }

    /**
     * @param rolledNumberColorTag  Placed directly before a rolled number, so the rest of the
     *                              line takes a different colour to the value itself.
     * @param rangesInPlaceOfNumbers Shows the rolled numbers as their ranges instead of their values.
     */
    public record Request(Map<String, ?> rolled,
                          Map<String, ?> fixed,
                          List<Range> ranges,
                          @Nullable String rolledNumberColorTag,
                          boolean rangesInPlaceOfNumbers)
    {
        /**
         * Only rolled values: no fixed values, no ranges and no colour change, so each number is
         * shown as its value.
         */
        public static Request of(Map<String, ?> rolled)
        {
            return new Request(rolled, Map.of(), List.of(), null, false);
        }

        /**
         * One plain range is appended after each rolled number whose key has both bounds, e.g. 7
         * in 5 to 10 under %d shows as "7 (5-10)".
         */
        public static Request withRange(Map<String, ?> rolled, Map<String, ?> minimums, Map<String, ?> maximums)
        {
            return new Request(rolled, Map.of(), List.of(Range.plain(minimums, maximums)), null, false);
        }
    }

    public static String format(String description, Map<String, ?> values)
    {
        return format(description, Request.of(values));
    }

    public static String formatWithRanges(String description, Map<String, ?> values, Map<String, ?> minimums, Map<String, ?> maximums)
    {
        return format(description, Request.withRange(values, minimums, maximums));
    }

    public static String format(String description, Request request)
    {
        // Fixed values go in first so a rolled value with the same key replaces them; isRolled
        // still checks the rolled map alone.
        Map<String, Object> values = new HashMap<>(request.fixed());
        values.putAll(request.rolled());

        StringBuilder result = new StringBuilder();
        int index = 0;
        // Holds each number as displayed, after percentage, complement or tick scaling, for the
        // conditionals pass; a key used twice keeps the value from its last use.
        Map<String, Double> shownNumbers = new HashMap<>();
        while (index < description.length()) {
            int start = description.indexOf('%', index);
            // A lone '%' at the very end can't start a placeholder, so it and the rest of the text
            // are copied unchanged.
            if (start == -1 || start + 1 >= description.length()) {
                result.append(description.substring(index));
                break;
            }

            result.append(description, index, start);
            char typeCharacter = description.charAt(start + 1);
            NumberPlaceholder number = NumberPlaceholder.parse(description, start);
            // The placeholder must parse and its key must map to a Number; otherwise control falls
            // through to the %s check and then to a literal '%'.
            if (number != null && values.get(number.key()) instanceof Number numberValue) {
                // A '%' right after the placeholder is a unit shown after the value and after each
                // range bound, e.g. "%.1fpchance%" with 0.125 gives "12.5%".
                String literal = isLiteralPercent(description, number.end()) ? "%" : "";
                boolean isRolled = request.rolled().containsKey(number.key());
                // Found before anything is appended, because the colour to return to is the last
                // tag the template itself set before this placeholder.
                String restoredColor = lastColorTagBefore(description, start);
                if (isRolled && request.rolledNumberColorTag() != null) {
                    result.append(request.rolledNumberColorTag());
                }
                // In this mode the range replaces the value, so no bracketed range is added after
                // it.
                if (isRolled && request.rangesInPlaceOfNumbers()) {
                    result.append(rangeInPlaceOfNumber(number, literal, numberValue, request.ranges()));
                } else {
                    result.append(number.formatShown(numberValue)).append(literal);
                }
                if (isRolled && request.rolledNumberColorTag() != null) {
                    result.append(restoredColor);
                }
                // Recorded for fixed values too, so conditionals can test any number that was
                // shown.
                shownNumbers.put(number.key(), number.shownNumber(numberValue));
                if (isRolled && !request.rangesInPlaceOfNumbers()) {
                    appendRollRanges(result, number, literal, request.ranges(), restoredColor);
                }
                // Skips past the placeholder and its unit '%', if there is one.
                index = number.end() + literal.length();
                continue;
            }

            if (typeCharacter == 's') {
                // The key may carry a case after a slash, e.g. "%sname/ability" looks up "name"
                // and shows it as an ability name.
                String keyWithCase = extractKeyWithCase(description, start + 2);
                String caseKey = "";
                String lookupKey = keyWithCase;
                int slash = keyWithCase.indexOf('/');
                if (slash != -1) {
                    caseKey = keyWithCase.substring(slash + 1);
                    lookupKey = keyWithCase.substring(0, slash);
                }
                Object value = values.get(lookupKey);
                // With no value the placeholder falls through and ends up copied as plain text.
                if (value != null) {
                    result.append(namedText(value.toString(), caseKey));
                    index = start + 2 + keyWithCase.length();
                    continue;
                }
            }

            // Unresolved: copy the '%' and resume one character later, so the rest of the
            // placeholder is copied as ordinary text.
            result.append('%');
            index = start + 1;
        }

        // Conditionals run over the expanded text, so braces that arrive inside substituted values
        // are evaluated too.
        return applyConditionals(result.toString(), shownNumbers);
    }

    private static String namedText(String value, String caseKey)
    {
        if ("ability".equals(caseKey)) {
            // An id with no matching ability is shown as the id itself.
            return ModConfigs.ABILITIES.getAbilityById(value).map(Skill::getName).orElse(value);
        }
        if ("effect".equals(caseKey)) {
            // The id is looked up in the mob effect registry, and the resulting text is passed
            // through LanguageText.translate; an id with no matching effect is shown as the id itself.
            ResourceLocation effectId = ResourceLocation.m_135820_(value);
            MobEffect effect = effectId == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(effectId);
            if (effect == null) {
                return value;
            }
            return LanguageText.translate(effect.m_19481_());
        }
        // Any other case, including none, shows the value unchanged.
        return value;
    }

    private static boolean isLiteralPercent(String description, int index)
    {
        // Not a unit when the next character can begin a placeholder (d, s, '.', t or '+'), as in
        // "%dkey%dother"; a '%' at the very end always counts as a unit.
        return index < description.length() && description.charAt(index) == '%' && (index + 1 >= description.length() || "ds.t+".indexOf(description.charAt(index + 1)) == -1);
    }

    private static String rangeInPlaceOfNumber(NumberPlaceholder number, String literal, Number rolled, List<Range> ranges)
    {
        // The first range with numeric bounds for this key wins and later ranges are ignored,
        // unlike appendRollRanges, which lists them all.
        for (Range range : ranges) {
            if (!(range.minimums().get(number.key()) instanceof Number minimum)
                    || !(range.maximums().get(number.key()) instanceof Number maximum)) {
                continue;
            }

            return spanText(number, literal, minimum, maximum);
        }

        // With no usable range, the rolled value is shown just as it would be outside this mode,
        // sign included.
        return number.formatShown(rolled) + literal;
    }

    private static void appendRollRanges(StringBuilder result,
                                         NumberPlaceholder number,
                                         String literal,
                                         List<Range> ranges,
                                         String colorTagToRestore)
    {
        // Each entry carries its own colour and ends in grey, so one plain range and one legendary
        // range give "<gray> (<gray>5-10<gray>, <#F1E734>Legendary 12-15<gray>)" followed by the
        // restored colour.
        List<String> shownRanges = new ArrayList<>();
        for (Range range : ranges) {
            if (!(range.minimums().get(number.key()) instanceof Number minimum)
                    || !(range.maximums().get(number.key()) instanceof Number maximum)) {
                continue;
            }

            boolean labelled = !range.label().isEmpty();
            // Compared with format rather than formatShown, so a sign plays no part; a plain range
            // whose bounds show the same text adds nothing.
            if (!labelled && number.format(minimum).equals(number.format(maximum))) {
                continue;
            }

            String label = labelled ? range.label() + " " : "";
            shownRanges.add(range.colorTag() + label + spanText(number, literal, minimum, maximum) + ROLL_RANGE_COLOR_TAG);
        }

        // Nothing is appended, not even the colour restore, when no range applies.
        if (shownRanges.isEmpty()) {
            return;
        }

        result.append(ROLL_RANGE_COLOR_TAG)
                .append(" (").append(String.join(", ", shownRanges)).append(')')
                .append(colorTagToRestore);
    }

    private static String spanText(NumberPlaceholder number, String literal, Number minimum, Number maximum)
    {
        // Bounds are ordered by their shown numbers because a complement reverses them: 0.1 and
        // 0.3 under %.0fc show as 90 and 70, so the text reads "70-90".
        double shownMinimum = number.shownNumber(minimum);
        double shownMaximum = number.shownNumber(maximum);
        Number shownFirst = shownMinimum <= shownMaximum ? minimum : maximum;
        Number shownLast = shownMinimum <= shownMaximum ? maximum : minimum;
        String lowest = number.format(shownFirst) + literal;
        String highest = number.format(shownLast) + literal;
        // Bounds that display the same collapse to one, e.g. 1.01 and 1.04 under %.1f both show
        // "1.0".
        if (lowest.equals(highest)) {
            return lowest;
        }

        // Negative bounds are joined with " to " instead of a dash.
        String separator = Math.min(shownMinimum, shownMaximum) < 0 ? " to " : "-";
        return lowest + separator + highest;
    }

    private static String lastColorTagBefore(String description, int index)
    {
        // The region ends at the placeholder, so only earlier tags count and the last match wins.
        Matcher tags = TextUtil.COLOR_TAG_PATTERN.matcher(description).region(0, index);
        String color = RESET_COLOR_TAG;
        while (tags.find()) {
            color = tags.group();
        }
        return color;
    }

    public enum NumberKind
    {
        WHOLE,      // %d
        DECIMAL,    // %.Nf
        TICKS_AS_SECONDS // %t
    }

    /**
     * end is the index just past the key, where scanning of the template continues; decimals
     * matters only for DECIMAL.
     */
    public record NumberPlaceholder(NumberKind kind,
                                     int decimals,
                                     boolean percentage,
                                     boolean complement,
                                     boolean trimmed,
                                     boolean signed,
                                     String key,
                                     int end)
    {
        private static final String PERCENTAGE_MARK = "fp";
        private static final String COMPLEMENT_PERCENTAGE_MARK = "fc";
        private static final String TRIMMED_MARK = "fn";

        @Nullable
        static NumberPlaceholder parse(String description, int start)
        {
            // A '+' right after '%' asks for a sign on non-negative numbers and moves the type
            // character one place along.
            boolean signed = description.charAt(start + 1) == '+';
            int conversion = start + (signed ? 2 : 1);
            // Catches "%+" at the end of the template.
            if (conversion >= description.length()) {
                return null;
            }

            char type = description.charAt(conversion);
            if (type == 'd' || type == 't') {
                String key = extractKey(description, conversion + 1);
                // %d or %t with no key is not a placeholder.
                if (key.isEmpty()) {
                    return null;
                }
                return new NumberPlaceholder(type == 'd' ? NumberKind.WHOLE : NumberKind.TICKS_AS_SECONDS,
                        0, false, false, false, signed, key, conversion + 1 + key.length());
            }

            if (type != '.') {
                return null;
            }

            // Reads the precision digits; at least one digit followed by 'f' is required, so "%.f"
            // and "%.2" give null.
            int zeros = conversion + 1;
            while (zeros < description.length() && Character.isDigit(description.charAt(zeros))) {
                zeros++;
            }
            if (zeros == conversion + 1 || zeros >= description.length() || description.charAt(zeros) != 'f') {
                return null;
            }

            // "fc" also counts as a percentage, so both scale by 100 and both use a two-character
            // mark.
            boolean complement = description.startsWith(COMPLEMENT_PERCENTAGE_MARK, zeros);
            boolean percentage = complement
                    || description.startsWith(PERCENTAGE_MARK, zeros);

            boolean trimmed = description.startsWith(TRIMMED_MARK, zeros);

            // Skips one character for plain 'f', or two for "fp", "fc" or "fn"; the marks exclude
            // each other, so trimming can't be combined with a percentage.
            int keyStart = zeros + ((percentage || trimmed) ? 2 : 1);
            String key = extractKey(description, keyStart);
            return new NumberPlaceholder(NumberKind.DECIMAL, Integer.parseInt(description.substring(conversion + 1, zeros)),
                    percentage, complement, trimmed, signed, key, keyStart + key.length());
        }

        double shownNumber(Number value)
        {
            // This is the value conditionals compare and range bounds are ordered by. Ticks are
            // halved, rounded and divided by ten, so 25 ticks gives 12.5, rounds to 13 and becomes
            // 1.3 seconds. Decimals go through floatValue, and a complement of 0.25 gives 75.0.
            return switch (kind) {
                case WHOLE -> value.doubleValue();
                case DECIMAL -> complement
                        ? (1.0 - value.floatValue()) * 100.0
                        : value.floatValue() * (percentage ? 100.0 : 1.0);
                case TICKS_AS_SECONDS -> Math.round(value.doubleValue() / 2) / 10d;
            };
        }

        String formatShown(Number value)
        {
            String magnitude = format(value);
            // The sign follows the shown number, so a complement above 1 shows as negative and
            // gets no '+'.
            return signed && shownNumber(value) >= 0 ? "+" + magnitude : magnitude;
        }

        String format(Number value)
        {
            return switch (kind) {
                // Float and Double are rounded half up, e.g. 2.5 shows "3"; other Number types
                // print through String.valueOf unchanged.
                case WHOLE -> (value instanceof Float || value instanceof Double)
                        ? String.valueOf(Math.round(value.doubleValue())) : String.valueOf(value);
                // Locale.ROOT keeps '.' as the decimal point whatever the locale, which
                // withoutTrailingZeros relies on.
                case DECIMAL -> trimmed
                        ? withoutTrailingZeros(String.format(Locale.ROOT, "%." + decimals + "f", shownNumber(value)))
                        : String.format(Locale.ROOT, "%." + decimals + "f", shownNumber(value));
                case TICKS_AS_SECONDS -> {
                    double seconds = shownNumber(value);
                    // Whole seconds print without ".0", e.g. 40 ticks shows "2" and 25 ticks shows
                    // "1.3".
                    yield seconds == Math.rint(seconds) ? String.valueOf((long) seconds) : String.valueOf(seconds);
                }
            };
        }
    }

    private static String withoutTrailingZeros(String decimal)
    {
        // Text without a decimal point keeps its zeros, so "100" is not cut to "1".
        if (decimal.indexOf('.') < 0) {
            return decimal;
        }
        String trimmed = decimal.replaceAll("0+$", "");
        // "2.50" becomes "2.5" and "2.00" becomes "2".
        return trimmed.endsWith(".") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    private static String applyConditionals(String input, Map<String, Double> values)
    {
        StringBuilder result = new StringBuilder();
        int index = 0;
        while (index < input.length()) {
            // Braces don't nest: a block runs from '{' to the first '}' after it.
            int start = input.indexOf('{', index);
            if (start == -1) {
                result.append(input.substring(index));
                break;
            }

            result.append(input, index, start);
            int end = input.indexOf('}', start);
            // An unclosed '{' and everything after it are kept as text.
            if (end == -1) {
                result.append(input.substring(start));
                break;
            }

            result.append(evaluateConditional(input.substring(start + 1, end), values));
            index = end + 1;
        }
        return result.toString();
    }

    /**
     * A clause is a key, an operator, a number, then '=' and the text to show, e.g. "count>=2=s"
     * gives count, >=, 2 and s. The two-character operators are listed first so ">=" isn't read as
     * '>'.
     */
    private static final Pattern CONDITIONAL_PATTERN = Pattern.compile(
            "([a-zA-Z_][a-zA-Z0-9_]*)\\s*(>=|<=|!=|>|<|=)\\s*(-?\\d+(?:\\.\\d+)?)=(.*)");

    private static String evaluateConditional(String expression, Map<String, Double> values)
    {
        // Clauses are tried in order and the first that matches and holds wins. With level shown
        // as 3, "{level>1=s|level=1=}" gives "s"; a block where nothing holds gives empty text, as
        // does any key that was never shown as a number.
        for (String clause : expression.split("\\|")) {
            Matcher matcher = CONDITIONAL_PATTERN.matcher(clause.trim());
            if (!matcher.matches()) {
                continue;
            }

            Double value = values.get(matcher.group(1));
            if (value != null && compare(value, matcher.group(2), Double.parseDouble(matcher.group(3)))) {
                return matcher.group(4);
            }
        }
        return "";
    }

    private static boolean compare(double value, String operator, double target)
    {
        return switch (operator) {
            case ">" -> value > target;
            case "<" -> value < target;
            case ">=" -> value >= target;
            case "<=" -> value <= target;
            // Exact comparison on the shown double, so "x=0.5" holds only when the displayed
            // number is exactly 0.5.
            case "=" -> value == target;
            case "!=" -> value != target;
            default -> false;
        };
    }

    private static String extractKey(String text, int start)
    {
        int end = start;
        // A key stops at the first character that can't be part of a Java identifier, so
        // "%dcount." has the key "count".
        while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
            end++;
        }
        return text.substring(start, end);
    }

    private static String extractKeyWithCase(String text, int start)
    {
        int end = start;
        // Also accepts '/', so a case after the slash is read as part of the same key.
        while (end < text.length() && (Character.isJavaIdentifierPart(text.charAt(end)) || text.charAt(end) == '/')) {
            end++;
        }
        return text.substring(start, end);
    }
}

package selnenor.vault.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

/**
 * Number formats for display, and colour tags in texts: {@code <#RRGGBB>} or a formatting name such
 * as {@code <gray>} colours the text that follows it, up to the next tag.
 */
public class TextUtil {

    public static final Pattern COLOR_TAG_PATTERN = Pattern.compile("<(#[0-9A-Fa-f]{6}|[a-z_]+)>");

    private static final DecimalFormat FULL = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * The number with thousands separators: 1234567 is "1,234,567".
     */
    public static String fullNumber(long number) {
        synchronized (FULL) {
            return FULL.format(number);
        }
    }

    /**
     * A fractional number rounded to the nearest whole, with thousands separators.
     */
    public static String fullNumber(double number) {
        return fullNumber(Math.round(number));
    }

    /**
     * Numbers of a thousand and more in thousands, millions or billions with one decimal: 1234 is
     * "1.2k", 2500000 is "2.5M"; smaller numbers as they are.
     */
    public static String compactNumber(long number) {
        long abs = Math.abs(number);

        if (abs >= 1_000_000_000L) {
            return oneDecimal(number / 1_000_000_000.0) + "B";
        }

        if (abs >= 1_000_000L) {
            return oneDecimal(number / 1_000_000.0) + "M";
        }

        if (abs >= 1_000L) {
            return oneDecimal(number / 1_000.0) + "k";
        }

        return String.valueOf(number);
    }

    /**
     * A fractional number rounded, in the compact form.
     */
    public static String compactNumber(double number) {
        return compactNumber(Math.round(number));
    }

    /**
     * Like {@link #compactNumber(long)}, for a fractional value: under a thousand it keeps one
     * decimal.
     */
    public static String shortNumber(double number) {
        if (Math.abs(number) >= 1_000.0) {
            return compactNumber(Math.round(number));
        }

        return oneDecimal(number);
    }

    /**
     * The number in millions with one decimal, as "12.3M".
     */
    public static String millionsNumber(double number) {
        return oneDecimal(number / 1_000_000.0) + "M";
    }

    /**
     * A multiplier or share as a whole percent: 1.25 is "125%".
     */
    public static String percent(double value) {
        return Math.round(value * 100.0) + "%";
    }

    /**
     * The text as a component, each part coloured by the tag before it; the tags themselves are
     * left out. Unknown formatting names are kept as plain text.
     */
    public static MutableComponent applyColorTags(String text) {
        MutableComponent root = new TextComponent("");

        if (text == null || text.isEmpty()) {
            return root;
        }

        Matcher matcher = COLOR_TAG_PATTERN.matcher(text);
        TextColor color = null;
        int last = 0;
        StringBuilder pending = new StringBuilder();

        while (matcher.find()) {
            String tag = matcher.group(1);
            TextColor next;

            if (tag.startsWith("#")) {
                next = TextColor.m_131266_(Integer.parseInt(tag.substring(1), 16));
            } else {
                ChatFormatting format = ChatFormatting.m_126657_(tag);
                next = format == null || format.m_126664_() == null ? null : TextColor.m_131270_(format);
            }

            pending.append(text, last, matcher.start());
            last = matcher.end();

            if (next == null) {
                pending.append(matcher.group());
                continue;
            }

            append(root, pending.toString(), color);
            pending.setLength(0);
            color = next;
        }

        pending.append(text.substring(last));
        append(root, pending.toString(), color);
        return root;
    }

    private static void append(MutableComponent root, String part, TextColor color) {
        if (part.isEmpty()) {
            return;
        }

        TextComponent component = new TextComponent(part);

        if (color != null) {
            component.m_130948_(component.m_7383_().m_131148_(color));
        }

        root.m_7220_(component);
    }

    private static String oneDecimal(double value) {
        synchronized (ONE_DECIMAL) {
            return ONE_DECIMAL.format(value);
        }
    }
}

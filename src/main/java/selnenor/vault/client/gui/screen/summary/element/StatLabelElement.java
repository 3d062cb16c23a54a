package selnenor.vault.client.gui.screen.summary.element;

import java.util.function.Function;

/**
 * The value formatters the summary stat rows use. Each takes the boxed stat value (a number) and
 * gives the text shown at the right end of its row.
 */
public final class StatLabelElement {
    public static final Function<Object, String> INTEGER_FORMATTER = value -> String.valueOf(((Number) value).intValue());
    public static final Function<Object, String> LONG_FORMATTER = value -> String.valueOf(((Number) value).longValue());
    public static final Function<Object, String> FLOAT_FORMATTER = value -> String.format("%.2f", ((Number) value).floatValue());
    /** Seconds as "h:mm:ss", or "m:ss" under an hour; 3725 gives "1:02:05". */
    public static final Function<Object, String> SECONDS_TO_HOURS_MINUTES_SECONDS_FORMATTER = value -> {
        long seconds = Math.max(0L, ((Number) value).longValue());
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        long secs = seconds % 60L;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, secs) : String.format("%d:%02d", minutes, secs);
    };

    private StatLabelElement() {
    }
}

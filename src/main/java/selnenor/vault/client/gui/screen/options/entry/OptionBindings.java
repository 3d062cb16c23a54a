package selnenor.vault.client.gui.screen.options.entry;

import selnenor.vault.client.gui.screen.options.MenuTab;
import selnenor.vault.options.VaultOption;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;

/**
 * Convenience constructors that bind menu entries to {@link VaultOption}s.
 */
public final class OptionBindings {

    private OptionBindings() {
    }

    public static ToggleEntry toggle(VaultOption<Boolean> option, MenuTab tab, String section,
            String label, String description) {
        return new ToggleEntry(keyOf(option), tab, section, label, description,
                option::getValue, option::setValue, option.getDefaultValue());
    }

    /** A toggle stored the opposite way round to how it is read, so switching it on writes false. */
    public static ToggleEntry invertedToggle(VaultOption<Boolean> option, MenuTab tab, String section,
            String label, String description) {
        // The getter, the setter and the default are all negated, so the entry works in shown
        // terms: an option that defaults to true makes an entry that defaults to off.
        return new ToggleEntry(keyOf(option), tab, section, label, description,
                () -> !option.getValue(), shown -> option.setValue(!shown), !option.getDefaultValue());
    }

    public static <T> CycleEntry<T> cycle(VaultOption<T> option, MenuTab tab, String section,
            String label, String description, List<CycleEntry.Choice<T>> choices) {
        return new CycleEntry<>(keyOf(option), tab, section, label, description, choices,
                option::getValue, option::setValue, option.getDefaultValue());
    }

    public static SliderEntry floatSlider(VaultOption<Float> option, MenuTab tab, String section,
            String label, String description, double min, double max, double step,
            DoubleFunction<String> format) {
        return new SliderEntry(keyOf(option), tab, section, label, description,
                option::getValue, value -> option.setValue((float) value),
                min, max, step, format, option.getDefaultValue());
    }

    public static SliderEntry intSlider(VaultOption<Integer> option, MenuTab tab, String section,
            String label, String description, int min, int max, int step,
            DoubleFunction<String> format) {
        return new SliderEntry(keyOf(option), tab, section, label, description,
                option::getValue, value -> option.setValue((int) Math.round(value)),
                min, max, step, format, option.getDefaultValue());
    }

    /** A colour setting. */
    public static ColourEntry colour(VaultOption<Integer> option, MenuTab tab, String section,
            String label, String description) {
        return new ColourEntry(keyOf(option), tab, section, label, description,
                option::getValue, option::setValue, option.getDefaultValue());
    }

    /** The path of the option's key, used as the entry id. */
    public static String keyOf(VaultOption<?> option) {
        return option.getKey().m_135815_();
    }

    /** Whole-number percentage. */
    public static String percent(double fraction) {
        // Rounds half up: 0.125 reads as 13% and 0.5 as 50%.
        return Math.round(fraction * 100) + "%";
    }

    /** Like {@link #percent} but reads OFF at or near zero. */
    public static String percentOrOff(double fraction) {
        // 0.001 and below read OFF; 0.01 reads 1%.
        return fraction <= 0.001 ? "OFF" : percent(fraction);
    }

    /** A duration in seconds to one decimal place. */
    public static String seconds(double seconds) {
        // Locale.ROOT keeps a dot as the decimal mark: 2.25 reads as 2.3s.
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }

    /**
     * A duration rounded to whole seconds: seconds on their own under a minute,
     * minutes and seconds beyond it. Zero or less reads as off.
     */
    public static String minutesAndSecondsOrOff(double totalSeconds) {
        // The value is rounded before it is split, so 59.6 reads as 1m rather than 0m 60s.
        int seconds = (int) Math.round(totalSeconds);

        // Negatives and anything under half a second round to zero or less and read OFF.
        if (seconds <= 0) {
            return "OFF";
        }

        int minutes = seconds / 60;
        int rest = seconds % 60;

        if (minutes == 0) {
            return rest + "s";
        }

        // 125 reads as 2m 5s; 120 reads as 2m, with no 0s.
        return rest == 0 ? minutes + "m" : minutes + "m " + rest + "s";
    }

    /** A whole number, for counts. */
    public static String wholeNumber(double value) {
        // Rounds half up: 2.5 reads as 3 and -2.5 as -2.
        return String.valueOf(Math.round(value));
    }
}

/*
 * A menu row whose value is one of a fixed, copied list of labelled choices, read and written
 * through a caller's getter and setter. Stepping finds the current choice, moves by the direction
 * with wraparound and writes that choice's value. A value missing from the list falls back to the
 * first choice for lookup and display. The text code is String.valueOf of the value and is matched
 * back against the choices' text, so only listed values can be applied.
 */
package selnenor.vault.client.gui.screen.options.entry;

import selnenor.vault.client.gui.screen.options.MenuTab;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * A setting chosen from a short, fixed list of choices, stepped through in order.
 */
public final class CycleEntry<T> extends OptionEntry {

    /**
     * One possible value of a cycle setting, with an optional description and an optional extra
     * tooltip line. Both are null when not given.
     */
    public record Choice<T>(T value, String label, @Nullable String description,
                            @Nullable String tooltipLine) {

        public static <T> Choice<T> of(T value, String label) {
            return new Choice<>(value, label, null, null);
        }

        public static <T> Choice<T> of(T value, String label, String description) {
            return new Choice<>(value, label, description, null);
        }

        public static <T> Choice<T> withTooltipLine(T value, String label, String tooltipLine) {
            return new Choice<>(value, label, null, tooltipLine);
        }
    }

    private final List<Choice<T>> choices;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final T defaultValue;

    public CycleEntry(String id, MenuTab tab, String section, String label, String description,
                      List<Choice<T>> choices, Supplier<T> getter, Consumer<T> setter, T defaultValue) {
        super(id, tab, section, label, description);
        // An empty list is refused here because choiceFor and step both fall back to index 0.
        if (choices.isEmpty()) {
            throw new IllegalArgumentException("Cycle option '" + id + "' needs at least one choice");
        }
        // Copied so that later edits to the caller's list cannot shift indices; List.copyOf also
        // rejects null elements.
        this.choices = List.copyOf(choices);
        this.getter = getter;
        this.setter = setter;
        this.defaultValue = defaultValue;
    }

    public T value() { return this.getter.get(); }

    public void setValue(T value) { if (!Objects.equals(value, this.value())) this.setter.accept(value); }

    public Choice<T> currentChoice() { return this.choiceFor(this.value()); }

    /** The choice holding the value, or the first choice when none does. */
    private Choice<T> choiceFor(T value) {
        for (Choice<T> choice : this.choices) if (Objects.equals(choice.value(), value)) return choice;
        return this.choices.get(0);
    }

    public void step(int direction) {
        // When the stored value is not listed, currentChoice returns the first choice, so index is
        // 0. With three choices at index 2, direction 1 gives floorMod(3, 3) = 0, and direction -1
        // from index 0 gives floorMod(-1, 3) = 2.
        int index = this.choices.indexOf(this.currentChoice());
        int next = Math.floorMod(index + direction, this.choices.size());
        this.setValue(this.choices.get(next).value());
    }

    @Override public boolean isChanged() { return !Objects.equals(this.value(), this.defaultValue); }

    @Override public void resetToDefault() { this.setValue(this.defaultValue); }

    @Override public Runnable snapshot() { T value = this.value(); return () -> this.setValue(value); }

    @Override public String defaultText() { return this.choiceFor(this.defaultValue).label(); }

    @Override public void activate(int direction, boolean bigStep) { this.step(direction); }

    @Override public String valueCode() { return String.valueOf(this.value()); }

    @Override
    public boolean applyValueCode(String code) {
        for (Choice<T> choice : this.choices) {
            // The first choice whose text matches wins, so of two values with equal text only the
            // earlier one can ever be applied.
            if (String.valueOf(choice.value()).equals(code)) {
                this.setValue(choice.value());
                return true;
            }
        }
        return false;
    }
}

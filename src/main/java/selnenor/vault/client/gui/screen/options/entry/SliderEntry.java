/*
 * A menu row for a number between min and max, read and written through a caller's double getter
 * and setter. Every write goes through snap and then a tolerance check, so setValue reports
 * whether the stored value really moved. Nudge, reset, snapshot restore and text codes also run
 * the commit hook when something changed. setValue and setFromFraction leave committing to the
 * caller, so a caller can set many times and commit once.
 */
package selnenor.vault.client.gui.screen.options.entry;

import selnenor.vault.client.gui.screen.options.MenuTab;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.util.Mth;

/**
 * A numeric setting edited by dragging.
 * <p>
 * <b>The snap grid.</b> Every value set is snapped to {@code min + k * step} and clamped to
 * {@code [min, max]}, so what is on screen is what is stored.
 */
public final class SliderEntry extends OptionEntry {

    /** Below this, setting a value is a no-op rather than a write. */
    private static final double SAME_VALUE = 1e-6;

    /** Steps moved by a big nudge. */
    private static final int BIG_STEP_MULTIPLIER = 5;

    private final DoubleSupplier getter;
    private final DoubleConsumer setter;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleFunction<String> format;
    private final double defaultValue;
    private Runnable onCommit = () -> {};

    public SliderEntry(String id, MenuTab tab, String section, String label, String description,
                       DoubleSupplier getter, DoubleConsumer setter,
                       double min, double max, double step, DoubleFunction<String> format,
                       double defaultValue) {
        super(id, tab, section, label, description);
        // Checked here because fraction divides by max - min and snap divides by step.
        if (max <= min || step <= 0) {
            throw new IllegalArgumentException("Slider option '" + id + "' needs min < max and a positive step");
        }
        this.getter = getter;
        this.setter = setter;
        this.min = min;
        this.max = max;
        this.step = step;
        this.format = format;
        this.defaultValue = defaultValue;
    }

    /** Sets the hook that {@link #commit()} runs. */
    public SliderEntry onCommit(Runnable onCommit) {
        this.onCommit = onCommit;
        return this;
    }

    public double value() { return this.getter.getAsDouble(); }

    /** Where the thumb sits, 0..1. */
    public float fraction() { return (float) ((this.value() - this.min) / (this.max - this.min)); }

    public String formattedValue() { return this.format.apply(this.value()); }

    /** Drives the value from a position along the track. */
    public boolean setFromFraction(double fraction) {
        // Passes the fraction through Mth.m_14008_ with bounds 0.0 and 1.0, then maps it onto the
        // range; with min 0, max 20 and fraction 0.25 this asks for 5.0 before snapping.
        return this.setValue(this.min + Mth.m_14008_(fraction, 0.0, 1.0) * (this.max - this.min));
    }

    /**
     * Snaps, writes, and reports whether anything changed.
     */
    public boolean setValue(double value) {
        value = this.snap(value);
        // The comparison is made after snapping, so a difference that snapping removes causes no
        // write.
        if (Math.abs(value - this.value()) < SAME_VALUE) return false;
        this.setter.accept(value);
        return true;
    }

    /**
     * Fires the slider's commit hook. Kept apart from {@link #setValue} so a set alone does not
     * run it.
     */
    public void commit() { this.onCommit.run(); }

    private double snap(double value) {
        // Example with min 0 and step 0.15: 20.0 / 0.15 is about 133.3, which rounds to 133, and
        // 133 times 0.15 gives about 19.95 before the three-decimal rounding.
        double snapped = Math.round((value - this.min) / this.step) * this.step + this.min;
        // Rounding the snapped value to 1e-3 is what turns 19.950000000000003 into 19.95.
        return Mth.m_14008_(Math.round(snapped * 1000.0) / 1000.0, this.min, this.max);
    }

    /** One step, or {@link #BIG_STEP_MULTIPLIER} steps for a big step; commits if changed. */
    public boolean nudge(int direction, boolean bigStep) {
        // With step 0.5 and bigStep set, direction -1 asks for the current value minus 2.5.
        boolean changed = this.setValue(this.value() + direction * this.step
                * (bigStep ? BIG_STEP_MULTIPLIER : 1));
        if (changed) this.commit();
        return changed;
    }

    @Override public boolean isChanged() { return Math.abs(this.value() - this.defaultValue) > SAME_VALUE; }

    @Override public void resetToDefault() { if (this.setValue(this.defaultValue)) this.commit(); }

    /**
     * The commit fires too, not only the set.
     */
    @Override
    public Runnable snapshot() {
        double value = this.value();
        return () -> { if (this.setValue(value)) this.commit(); };
    }

    @Override public String defaultText() { return this.format.apply(this.defaultValue); }

    @Override public void activate(int direction, boolean bigStep) { this.nudge(direction, bigStep); }

    @Override public String valueCode() { return Double.toString(this.value()); }

    @Override
    public boolean applyValueCode(String code) {
        try {
            // A parsable code that snaps to the current value still returns true, without writing
            // or committing.
            if (this.setValue(Double.parseDouble(code))) this.commit();
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}

/*
 * A menu row for a yes-or-no setting, read through a caller's getter and written through a boxed
 * setter only when the value actually flips. Activating toggles the value whatever the direction,
 * and the text code is exactly true or false.
 */
package selnenor.vault.client.gui.screen.options.entry;

import selnenor.vault.client.gui.screen.options.MenuTab;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A setting that is a yes or no, held through a plain {@link BooleanSupplier} /
 * {@link Consumer} pair.
 */
public final class ToggleEntry extends OptionEntry {

    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;
    private final boolean defaultValue;

    public ToggleEntry(String id, MenuTab tab, String section, String label, String description,
                       BooleanSupplier getter, Consumer<Boolean> setter, boolean defaultValue) {
        super(id, tab, section, label, description);
        this.getter = getter;
        this.setter = setter;
        this.defaultValue = defaultValue;
    }

    public boolean value() { return this.getter.getAsBoolean(); }

    /**
     * Skips the setter when the value is unchanged, so a reset or snapshot restore to an equal
     * value makes no write.
     */
    public void setValue(boolean value) { if (value != this.value()) this.setter.accept(value); }

    @Override public boolean isChanged() { return this.value() != this.defaultValue; }

    @Override public void resetToDefault() { this.setValue(this.defaultValue); }

    @Override public Runnable snapshot() { boolean value = this.value(); return () -> this.setValue(value); }

    @Override public String defaultText() { return this.defaultValue ? "On" : "Off"; }

    @Override public void activate(int direction, boolean bigStep) { this.setValue(!this.value()); }

    @Override public String valueCode() { return Boolean.toString(this.value()); }

    @Override
    public boolean applyValueCode(String code) {
        // Matched exactly because Boolean.parseBoolean accepts any letter case and turns every
        // other string into false, so text such as "yes" would otherwise switch the setting off.
        if (!"true".equals(code) && !"false".equals(code)) return false;
        this.setValue(Boolean.parseBoolean(code));
        return true;
    }
}

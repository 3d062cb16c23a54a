/*
 * A menu row that runs an action when activated instead of storing a setting. Its caption and its
 * block reason are read through suppliers on every call, so both can follow live state. Both press
 * and activate go through the same check, so the action runs only while the reason supplier
 * returns null. The value methods report no change, give a snapshot that restores nothing, and
 * give empty default text.
 */
package selnenor.vault.client.gui.screen.options.entry;

import selnenor.vault.client.gui.screen.options.MenuTab;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Fires an action instead of holding a value.
 * <p>
 * A disabled button still carries its entry; {@link #disabledReason()} says why it will not work.
 */
public final class ButtonEntry extends OptionEntry {

    private final Supplier<String> buttonLabel;
    private final Runnable action;
    private final Supplier<String> disabledReason;

    public ButtonEntry(String id, MenuTab tab, String section, String label, String description,
                       String buttonLabel, Runnable action, Supplier<String> disabledReason) {
        // Wraps the fixed caption in a supplier so both constructors share one field, and the
        // caption then never changes.
        this(id, tab, section, label, description, () -> buttonLabel, action, disabledReason);
    }

    /**
     * For a button whose caption depends on state.
     */
    public ButtonEntry(String id, MenuTab tab, String section, String label, String description,
                       Supplier<String> buttonLabel, Runnable action,
                       Supplier<String> disabledReason) {
        super(id, tab, section, label, description);
        this.buttonLabel = buttonLabel;
        this.action = action;
        this.disabledReason = disabledReason;
    }

    public String buttonLabel() { return this.buttonLabel.get(); }

    /** {@code null} when the action is available. */
    @Nullable
    public String disabledReason() { return this.disabledReason.get(); }

    /** Fires the action, but only when nothing blocks it. */
    public void press() {
        // The reason supplier is asked again on each press, so a button that becomes blocked
        // between presses does nothing.
        if (this.disabledReason() == null) this.action.run();
    }

    // --- A button has nothing to save, reset, or describe --------------------------------

    @Override
    public boolean isChanged() { return false; }

    @Override
    public void resetToDefault() { }

    @Override
    public Runnable snapshot() { return () -> { }; }

    @Override
    public String defaultText() { return ""; }

    @Override
    public void activate(int direction, boolean bigStep) { this.press(); }

    @Override
    public boolean hasValue() { return false; }
}

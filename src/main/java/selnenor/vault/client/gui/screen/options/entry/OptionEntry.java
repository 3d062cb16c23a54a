/*
 * Base of every menu row. It holds the fixed identity (id, tab, section, label, description) and
 * optional extras that are set by chained calls after construction. Subclasses supply the value
 * behaviour through abstract change, reset, snapshot, default-text and activate methods. They may
 * also override the text-code pair so a value can be written out and read back. Visibility comes
 * from a predicate that is always true until one is attached.
 */
package selnenor.vault.client.gui.screen.options.entry;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.screen.options.MenuTab;

import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

/**
 * One selectable row in the menu. Subclasses own the typed value; the screen edits
 * them through this interface and never sees {@code Object}.
 */
public abstract class OptionEntry {

    private final String id;
    private final MenuTab tab;
    private final String section;
    private final String label;
    private final String description;

    /** Null when this setting was not renamed. */
    @Nullable private String formerLabel;

    /** Null until an icon is attached. */
    @Nullable private TextureAtlasRegion icon;

    /**
     * Replacing this through shownWhen is the only way isConditional becomes true.
     */
    private BooleanSupplier shownWhen = () -> true;

    /** True once a predicate has been attached. */
    private boolean conditional;

    protected OptionEntry(String id, MenuTab tab, String section, String label, String description) {
        this.id = id;
        this.tab = tab;
        this.section = section;
        this.label = label;
        this.description = description;
    }

    public String id() { return this.id; }

    public MenuTab tab() { return this.tab; }

    public String section() { return this.section; }

    public String label() { return this.label; }

    public String description() { return this.description; }

    @Nullable
    public String formerLabel() { return this.formerLabel; }

    /**
     * Returns this so it can be chained after a constructor, as icon and shownWhen can; a second
     * call overwrites the first value.
     */
    public OptionEntry wasCalled(String formerLabel) { this.formerLabel = formerLabel; return this; }

    @Nullable
    public TextureAtlasRegion icon() { return this.icon; }

    public OptionEntry icon(TextureAtlasRegion icon) { this.icon = icon; return this; }

    public boolean isShown() { return this.shownWhen.getAsBoolean(); }

    public OptionEntry shownWhen(BooleanSupplier shownWhen) {
        this.shownWhen = shownWhen;
        // Set even when the new predicate always returns true, so the flag records that a
        // predicate was given, not what it returns.
        this.conditional = true;
        return this;
    }

    public boolean isConditional() { return this.conditional; }

    /** Whether the current value differs from the default. */
    public abstract boolean isChanged();

    public abstract void resetToDefault();

    /** Captures the current value; running the result restores it. */
    public abstract Runnable snapshot();

    /** Display text of the default value. */
    public abstract String defaultText();

    /**
     * Each subclass reads the direction in its own way: the cycle uses it as an index offset and
     * the slider multiplies it by the step. The toggle, colour and button rows ignore both
     * arguments, and only the slider reads bigStep.
     */
    public abstract void activate(int direction, boolean bigStep);

    /** Whether this entry holds a value at all; {@link ButtonEntry} does not. */
    public boolean hasValue() { return true; }

    /**
     * Text form of the entry's current value, read back by {@link #applyValueCode}.
     * {@code null} when the entry has none.
     */
    @Nullable
    public String valueCode() { return null; }

    /**
     * Sets the value from {@link #valueCode()}'s own output. {@code false} when the code is not
     * accepted.
     */
    public boolean applyValueCode(String code) { return false; }
}

/*
 * A menu row for an RGB colour that is read and written through a caller's int getter and setter.
 * Every path in or out masks the value to the low 24 bits, so high bits never reach the setter or
 * any comparison. Reset, snapshot restore and the text code all write through setRgb.
 */
package selnenor.vault.client.gui.screen.options.entry;

import selnenor.vault.client.gui.screen.options.MenuTab;

import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * An RGB colour held as a plain int in the low 24 bits; anything above them is masked off.
 */
public final class ColourEntry extends OptionEntry {

    private static final int RGB = 0x00FFFFFF;

    private final IntSupplier getter;
    private final IntConsumer setter;
    private final int defaultRgb;

    public ColourEntry(String id, MenuTab tab, String section, String label, String description,
                       IntSupplier getter, IntConsumer setter, int defaultRgb) {
        super(id, tab, section, label, description);
        this.getter = getter;
        this.setter = setter;
        this.defaultRgb = defaultRgb & RGB;
    }

    public int rgb() { return this.getter.getAsInt() & RGB; }

    public int defaultRgb() { return this.defaultRgb; }

    public void setRgb(int rgb) {
        // Writes only when the masked value differs from the current one; for example, 0xFF123456
        // against a stored 0x123456 makes no call.
        if ((rgb & RGB) != this.rgb()) this.setter.accept(rgb & RGB);
    }

    /** Formats the colour as {@code #RRGGBB}. */
    public static String hex(int rgb) {
        return String.format(Locale.ROOT, "#%06X", Integer.valueOf(rgb & RGB));
    }

    @Override public boolean isChanged() { return this.rgb() != this.defaultRgb; }

    @Override public void resetToDefault() { this.setRgb(this.defaultRgb); }

    @Override public Runnable snapshot() { int rgb = this.rgb(); return () -> this.setRgb(rgb); }

    @Override public String defaultText() { return hex(this.defaultRgb); }

    @Override public void activate(int direction, boolean bigStep) { }

    @Override public String valueCode() { return Integer.toString(this.rgb()); }

    @Override
    public boolean applyValueCode(String code) {
        try {
            // The code is the decimal form of the masked int, so parseInt reads it back; a
            // negative or larger number is masked rather than refused.
            this.setRgb(Integer.parseInt(code));
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}

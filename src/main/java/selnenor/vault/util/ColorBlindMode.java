/*
 * Colour-blind display modes; next() cycles through them in declared order, wrapping TRITANOPIA
 * back to NONE.
 */
package selnenor.vault.util;

public enum ColorBlindMode {
    NONE,
    PROTANOPIA,
    DEUTERANOPIA,
    TRITANOPIA;

    public ColorBlindMode next() {
        ColorBlindMode[] cycle = ColorBlindMode.values();
        return cycle[(this.ordinal() + 1) % cycle.length];
    }
}

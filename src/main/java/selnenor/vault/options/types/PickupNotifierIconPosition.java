/*
 * Where a pickup notifier's icon sits; cycle steps LEFT, RIGHT, OFF and wraps, and only OFF hides
 * the icon.
 */
package selnenor.vault.options.types;

public enum PickupNotifierIconPosition {
    LEFT,
    RIGHT,
    OFF;

    public PickupNotifierIconPosition cycle() {
        return values()[(this.ordinal() + 1) % values().length];
    }

    public boolean showsIcon() {
        return this != OFF;
    }

    public boolean isRightAligned() {
        return this == RIGHT;
    }
}

/*
 * Keeps one pickup mode in a static field: set overwrites it and get returns it.
 */
package selnenor.vault.item.magnet;

import selnenor.vault.item.MagnetItem;

// The magnet pickup mode as last sent to this client by the server.
public final class ClientMagnetMode {

    /**
     * Volatile, so a value set on one thread is seen on others; it stays VOID until the first set.
     */
    private static volatile MagnetItem.PickupState mode = MagnetItem.PickupState.VOID;

    private ClientMagnetMode() {
    }

    public static MagnetItem.PickupState get() {
        return mode;
    }

    public static void set(MagnetItem.PickupState newMode) {
        mode = newMode;
    }
}

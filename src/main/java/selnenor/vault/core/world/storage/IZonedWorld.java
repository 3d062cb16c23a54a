/*
 * Exposes a bypass flag and zone data on worlds that implement this interface, with helpers that
 * switch the bypass flag for the length of a task and then restore it.
 */
package selnenor.vault.core.world.storage;

import java.util.Optional;

/**
 * A proxy interface for getting vault data attached to mc worlds
 */
public interface IZonedWorld {
    boolean isBypassed();

    void setBypassed(boolean bypassed);

    WorldZones getZones();

    default void runWithBypass(boolean tmpBypass, Runnable runnable) {
        boolean bypass = isBypassed();
        setBypassed(tmpBypass);

        try {
            runnable.run();
        } finally {
            // The finally block restores the earlier flag even if the task throws, so nested calls
            // unwind to their prior state.
            setBypassed(bypass);
        }
    }

    static Optional<IZonedWorld> of(Object object) {
        if (object instanceof IZonedWorld proxy)
            return Optional.of(proxy);

        return Optional.empty();
    }

    static void runWithBypass(Object object, boolean tmpBypass, Runnable runnable) {
        // If the object does not implement this interface, the runnable is skipped entirely.
        IZonedWorld.of(object).ifPresent(proxy -> proxy.runWithBypass(tmpBypass, runnable));
    }
}

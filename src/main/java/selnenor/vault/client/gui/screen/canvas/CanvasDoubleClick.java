package selnenor.vault.client.gui.screen.canvas;

/** Detects two taps within {@link #WINDOW_MS} of each other. */
public final class CanvasDoubleClick {

    public static final long WINDOW_MS = 350L;

    private static final long NO_TAP = Long.MIN_VALUE;

    private long lastTapMs = NO_TAP;

    /** True when this tap lands within {@link #WINDOW_MS} of the previous one (and consumes the pair). */
    public boolean tap(long nowMs) {
        // The window is inclusive: a gap of exactly 350ms counts. A pair resets to NO_TAP, so a
        // third tap starts a new pair.
        if (lastTapMs != NO_TAP && nowMs - lastTapMs <= WINDOW_MS) {
            lastTapMs = NO_TAP;
            return true;
        }
        lastTapMs = nowMs;
        return false;
    }
}

package selnenor.vault.client.gui.framework.screen.layout;

/**
 * Lets any element ask the open element screen to lay its elements out again (after it changed
 * size or visibility). The request is a flag the screen takes before its next frame.
 */
public final class ScreenLayout {

    private static boolean layoutRequested = false;

    private ScreenLayout() {
    }

    public static void requestLayout() {
        layoutRequested = true;
    }

    /**
     * Whether a layout was requested since the last call; clears the request.
     */
    public static boolean takeLayoutRequest() {
        boolean requested = layoutRequested;
        layoutRequested = false;
        return requested;
    }

}

/*
 * Static helpers that call ClientSide and CanvasHits in this package by reflection, so a caller
 * only names the helper. Every wrapper goes through call, which looks the helper up by class name,
 * method name and parameter types and unwraps what it throws.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;

import java.lang.reflect.Method;
import java.util.List;

/** Calls the client tests' shared helpers (package selnenor.vault.client) that this folder reuses. */
final class Screens {

    private Screens() {
    }

    /**
     * The types array must match the helper's declared signature exactly, and invoke gets a null
     * receiver because every helper is static. A RuntimeException or Error thrown inside a helper
     * is rethrown as itself, so JUnit's failure messages survive. Any other cause, or a failed
     * lookup, becomes an AssertionError.
     */
    private static Object call(String helper, String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName("selnenor.vault.client." + helper).getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void clientSetup() {
        call("ClientSide", "clientSetup", new Class<?>[0]);
    }

    static net.minecraft.client.player.LocalPlayer joinLocalPlayer() {
        return (net.minecraft.client.player.LocalPlayer) call("ClientSide", "joinLocalPlayer", new Class<?>[0]);
    }

    /**
     * The screen is closed before the player leaves.
     */
    static void leave() {
        call("ClientSide", "closeScreen", new Class<?>[0]);
        call("ClientSide", "leaveLocalPlayer", new Class<?>[0]);
    }

    static <S extends net.minecraft.client.gui.screens.Screen> S open(S screen) {
        // Returning the argument lets a caller open a screen and keep a typed reference to it in
        // one expression.
        call("ClientSide", "open", new Class<?>[]{net.minecraft.client.gui.screens.Screen.class}, screen);
        return screen;
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> elements(net.minecraft.client.gui.screens.Screen screen, Class<T> type) {
        return (List<T>) call("ClientSide", "elements", new Class<?>[]{net.minecraft.client.gui.screens.Screen.class, Class.class}, screen, type);
    }

    static boolean click(net.minecraft.client.gui.screens.Screen screen, double x, double y) {
        // The unboxing cast throws NullPointerException if the helper returns null.
        return (Boolean) call("ClientSide", "click", new Class<?>[]{net.minecraft.client.gui.screens.Screen.class,
                double.class, double.class}, screen, x, y);
    }

    @SuppressWarnings("unchecked")
    static List<String> ids(CanvasContainerScreen<?> screen) {
        return (List<String>) call("CanvasHits", "ids", new Class<?>[]{CanvasContainerScreen.class}, screen);
    }

    static void click(CanvasContainerScreen<?> screen, String idPrefix) {
        call("CanvasHits", "click", new Class<?>[]{CanvasContainerScreen.class, String.class}, screen, idPrefix);
    }
}

package selnenor.vault.fixes5.forge;

import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/** The client tests' shared client half (selnenor.vault.client.ClientSide, CanvasHits), reached from this package. */
final class Kit {

    private Kit() {
    }

    private static Object call(String helper, String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName("selnenor.vault.client." + helper).getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setup() {
        call("ClientSide", "clientSetup", new Class<?>[0]);
    }

    /** The host's player joins on the client side. */
    static LocalPlayer join() {
        return (LocalPlayer) call("ClientSide", "joinLocalPlayer", new Class<?>[0]);
    }

    static void leave() {
        call("ClientSide", "closeScreen", new Class<?>[0]);
        call("ClientSide", "leaveLocalPlayer", new Class<?>[0]);
    }

    static <S extends Screen> S open(S screen) {
        call("ClientSide", "open", new Class<?>[]{Screen.class}, screen);
        return screen;
    }

    static void toClient(Object message) {
        call("ClientSide", "toClient", new Class<?>[]{Object.class}, message);
    }

    static void click(CanvasContainerScreen<?> screen, String idPrefix) {
        call("CanvasHits", "click", new Class<?>[]{CanvasContainerScreen.class, String.class}, screen, idPrefix);
    }

    @SuppressWarnings("unchecked")
    static java.util.List<String> ids(CanvasContainerScreen<?> screen) {
        return (java.util.List<String>) call("CanvasHits", "ids", new Class<?>[]{CanvasContainerScreen.class}, screen);
    }
}

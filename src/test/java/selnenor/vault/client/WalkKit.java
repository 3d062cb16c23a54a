/*
 * Gives tests in this package static calls that reach ClientSide methods by name through
 * reflection: joinClient runs setup then join, leaveClient closes the screen then leaves, and draw
 * passes one Screen.
 */
package selnenor.vault.client;

import java.lang.reflect.Method;

import net.minecraft.client.gui.screens.Screen;

/** The client tests' shared client half (selnenor.vault.client.ClientSide), reached from this package. */
final class WalkKit {

    private WalkKit() {
    }

    static void joinClient() {
        call("clientSetup", new Class<?>[0]);
        call("joinLocalPlayer", new Class<?>[0]);
    }

    static void leaveClient() {
        call("closeScreen", new Class<?>[0]);
        call("leaveLocalPlayer", new Class<?>[0]);
    }

    static void draw(Screen screen) {
        call("draw", new Class<?>[]{Screen.class}, screen);
    }

    /**
     * Looks the method up by name and exact parameter types and invokes it with a null receiver,
     * as it is static.
     */
    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A RuntimeException thrown inside the invoked method is rethrown as is, so assertion
            // and test failures keep their type; other causes are wrapped.
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Lookup and access failures become an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}

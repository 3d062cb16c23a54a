/*
 * Lets client tests reach the ClientSide helpers by looking each one up by name and exact
 * parameter types and invoking it reflectively, so every method here is a thin forward.
 * clientModBus also returns the mod's own event bus after client setup has run, with
 * ClientInitEvents registered on it once.
 */
package selnenor.vault.client;

import selnenor.vault.VaultMod;
import selnenor.vault.event.ClientInitEvents;

import java.lang.reflect.Method;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;

/**
 * The client tests' shared client half (selnenor.vault.client.ClientSide), reached from this package: client setup
 * fires once per JVM however many packages ask for it.
 */
final class ClientKit {

    private ClientKit() {
    }

    static void clientSetup() {
        call("clientSetup", new Class<?>[0]);
    }

    private static boolean clientInitEventsRegistered;

    /**
     * The mod's event bus with its client-only mod-bus subscriber (ClientInitEvents) on it, as Forge subscribes it on
     * a client (the shared host runs as a server).
     */
    static synchronized IEventBus clientModBus() {
        clientSetup();
        IEventBus bus = ModList.get().getModContainerById(VaultMod.MOD_ID).orElseThrow().getEventBus();
        // The flag is read and set under the class lock, so callers on several threads register
        // ClientInitEvents on the bus only once.
        if (!clientInitEventsRegistered) {
            clientInitEventsRegistered = true;
            bus.register(ClientInitEvents.class);
        }
        return bus;
    }

    static void toClient(Object message) {
        call("toClient", new Class<?>[]{Object.class}, message);
    }

    static void leaveLocalPlayer() {
        call("leaveLocalPlayer", new Class<?>[0]);
    }

    static void closeScreen() {
        call("closeScreen", new Class<?>[0]);
    }

    @SuppressWarnings("unchecked")
    static <T> java.util.List<T> elements(Screen screen, Class<T> type) {
        return (java.util.List<T>) call("elements", new Class<?>[]{Screen.class, Class.class}, screen, type);
    }

    /**
     * Forwards to joinLocalPlayer, so each call builds and installs a new client level and local
     * player rather than returning the current ones.
     */
    static net.minecraft.client.player.LocalPlayer localPlayer() {
        return (net.minecraft.client.player.LocalPlayer) call("joinLocalPlayer", new Class<?>[0]);
    }

    static <S extends Screen> S open(S screen) {
        call("open", new Class<?>[]{Screen.class}, screen);
        return screen;
    }

    static void draw(Screen screen) {
        call("draw", new Class<?>[]{Screen.class}, screen);
    }

    static boolean click(Screen screen, double x, double y) {
        return (Boolean) call("click", new Class<?>[]{Screen.class, double.class, double.class}, screen, x, y);
    }

    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod needs the exact parameter types, so a types array that differs
            // from the ClientSide signature fails as NoSuchMethodException, rethrown as
            // IllegalStateException.
            Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A RuntimeException thrown inside ClientSide passes through unchanged. Checked
            // exceptions and errors, assertion failures among them, arrive wrapped in
            // IllegalStateException.
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

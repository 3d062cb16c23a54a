/*
 * Gives the block tests access to client-side helpers under selnenor.vault.client by finding their
 * static methods by name and invoking them through reflection. setup, join and leave bracket a
 * client session. open shows a screen, click and ids work on canvas screens, and toClient passes a
 * message to the client. openArtisan builds a matching pair of artisan station menus: one served
 * for kit.player(), and one on the local player that shares its container id. It returns the
 * opened client screen.
 */
package selnenor.vault.block;

import selnenor.vault.client.gui.screen.block.artisan.ArtisanStationScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.container.ArtisanTab;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.init.ModBlocks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/** The client tests' shared client half (selnenor.vault.client.ClientSide, CanvasHits), reached from this package. */
final class Kit {

    private Kit() {
    }

    /**
     * Looks up a static method on selnenor.vault.client.<helper> with exactly these parameter
     * types and calls it with a null receiver. A RuntimeException thrown inside is rethrown
     * unchanged so the test shows the real failure. Any other cause, or a failed lookup such as a
     * wrong name or signature, becomes an AssertionError.
     */
    private static Object call(String helper, String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName("selnenor.vault.client." + helper).getDeclaredMethod(name, types);
            // Lets the call reach helper methods that are not public.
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

    /**
     * The client screen is closed before the local player leaves.
     */
    static void leave() {
        call("ClientSide", "closeScreen", new Class<?>[0]);
        call("ClientSide", "leaveLocalPlayer", new Class<?>[0]);
    }

    /**
     * The player, holding the materials, places and opens an artisan station with the gear in it; the client's screen
     * on the tab, with the server's menu reached through kit.player().
     */
    static ArtisanStationScreen openArtisan(BlockTestKit kit, ItemStack gear, ItemStack[] materials, ArtisanTab tab) {
        // Materials go into slots 9, 10 and onward on the server player, and into the same slots
        // on the local player below, so both sides hold the same stock.
        for (int i = 0; i < materials.length; i++) {
            kit.player().m_150109_().m_6836_(9 + i, materials[i].m_41777_());
        }
        BlockPos pos = kit.place(ModBlocks.VAULT_ARTISAN_STATION);
        kit.use(pos);
        VaultArtisanStationContainer served = (VaultArtisanStationContainer) kit.player().f_36096_;
        served.getGearInputSlot().m_5852_(gear.m_41777_());
        LocalPlayer local = join();
        for (int i = 0; i < materials.length; i++) {
            local.m_150109_().m_6836_(9 + i, materials[i].m_41777_());
        }
        // The client menu reuses the served menu's container id f_38840_, the same position and
        // the same tab, but is built on the local player's inventory.
        VaultArtisanStationContainer menu = new VaultArtisanStationContainer(served.f_38840_, kit.level(), pos,
                local.m_150109_(), false, tab);
        local.f_36096_ = menu;
        menu.getGearInputSlot().m_5852_(gear.m_41777_());
        // Runs on the served menu only after the client menu exists and holds the gear.
        served.m_38946_();
        return open(new ArtisanStationScreen(menu, local.m_150109_(), new TextComponent("Artisan")));
    }

    /**
     * Returns the screen it was given, so callers can open and keep it in one expression.
     */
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

    /**
     * The reflective call returns Object, so the list cast cannot be checked.
     */
    @SuppressWarnings("unchecked")
    static java.util.List<String> ids(CanvasContainerScreen<?> screen) {
        return (java.util.List<String>) call("CanvasHits", "ids", new Class<?>[]{CanvasContainerScreen.class}, screen);
    }
}

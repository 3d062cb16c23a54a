package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudEntry;
import selnenor.vault.client.hud.HudShow;
import selnenor.vault.client.render.InventoryHudRenderer;
import selnenor.vault.init.ModOptions;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Putting the backpack piece back in its default spot in the HUD editor keeps its Show choice. */
class BackpackPutBackTest {

    @Test
    void puttingTheBackpackBackKeepsItsShowChoice() throws Exception {
        client("clientSetup");
        HudEntry backpack = InventoryHudRenderer.entries().stream().filter(entry -> entry.id().equals("backpack"))
                .findFirst().orElseThrow();
        HudShow before = backpack.show();
        try {
            backpack.setShow(HudShow.ALWAYS);
            backpack.putBack();
            assertEquals(HudShow.ALWAYS, backpack.show());
            assertEquals(ModOptions.BACKPACK.getDefaultValue().getHudPosition(), ModOptions.BACKPACK.getValue().getHudPosition());
        } finally {
            backpack.setShow(before);
            InventoryHudRenderer.reset();
            HudEntries.adoptModules(new ArrayList<>());
        }
    }

    /** The client side of the shared host, as the client tests start it (package-private there). */
    private static void client(String method) throws ReflectiveOperationException {
        TestHost.get();
        Method m = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }
}

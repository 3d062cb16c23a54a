/*
 * Finds the Columns slider among the options of the HUD's cooldowns entry, sets it to 1, and
 * checks both the stored option and the slider's own value. Client setup runs by reflection on
 * ClientSide. The finally block restores the option and resets the HUD entries and modules.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.options.entry.SliderEntry;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.render.InventoryHudRenderer;
import selnenor.vault.init.ModOptions;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The ability cooldowns' Columns slider in the HUD editor stores the count it shows. */
class CooldownColumnsTest {

    @Test
    void oneColumnIsStoredAsOne() throws Exception {
        client("clientSetup");
        // Saved so the finally block can restore the previous column count.
        int before = ModOptions.ABILITIES_COOLDOWN_COLUMNS.getValue();
        try {
            // Finds the HUD entry with id cooldowns, then its option hud:cooldowns:columns; either
            // orElseThrow fails the test if one is missing.
            SliderEntry columns = (SliderEntry) InventoryHudRenderer.entries().stream().filter(entry -> entry.id().equals("cooldowns"))
                    .findFirst().orElseThrow().lookOptions().stream()
                    .filter(option -> option.id().equals("hud:cooldowns:columns")).findFirst().orElseThrow();
            columns.setValue(1);
            assertEquals(1, ModOptions.ABILITIES_COOLDOWN_COLUMNS.getValue());
            assertEquals(1.0, columns.value());
        } finally {
            ModOptions.ABILITIES_COOLDOWN_COLUMNS.setValue(before);
            InventoryHudRenderer.reset();
            HudEntries.adoptModules(new ArrayList<>());
        }
    }

    /** The client side of the shared host, as the client tests start it (package-private there). */
    private static void client(String method) throws ReflectiveOperationException {
        // Makes sure the shared host exists before the client method runs.
        TestHost.get();
        Method m = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(method);
        // Lifts Java's access checks so the non-public method can be invoked; invoking with a null
        // target works because it is static.
        m.setAccessible(true);
        m.invoke(null);
    }
}

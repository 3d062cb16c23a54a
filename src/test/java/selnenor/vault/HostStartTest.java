/*
 * Checks that the shared test host starts with the mod loaded and that command lines typed through
 * it reach the mod's command tree; each command test reads the text that was printed.
 */
package selnenor.vault;

import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: the host loads the mod, starts its server and runs typed commands as its player. */
class HostStartTest {

    @BeforeAll
    static void start() {
        // Starts the host before any test in the class, so start-up cost and failures fall on this
        // method rather than on the first test.
        TestHost.get();
    }

    static String run(String line) {
        return TestHost.run(line);
    }

    @Test
    void modIsLoaded() {
        assertTrue(ModList.get().isLoaded(VaultMod.MOD_ID));
        assertEquals("the_vault:vault_timer", VaultMod.id("vault_timer").toString());
    }

    @Test
    void modCommandsAreRegisteredUnderTheRoot() {
        String output = run("/the_vault team list");
        // The dispatcher marks the spot where it stopped parsing with "<--[HERE]", so its absence
        // means the whole line was recognised.
        assertTrue(!output.contains("<--[HERE]"), output);
    }

    @Test
    void mistypedCommandGetsTheDispatchersError() {
        String output = run("/the_vault no_such_command");
        assertTrue(output.contains("<--[HERE]") || output.toLowerCase().contains("unknown"), output);
    }
}

package selnenor.vault;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: the host loads the mod, starts its server and runs typed commands as its player. */
class HostStartTest {

    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("forge.gameDir", "target/host-test");
        host = new HostExample();
    }

    static String run(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            host.run(line);
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    void modIsLoaded() {
        assertTrue(ModList.get().isLoaded(VaultMod.MOD_ID));
        assertEquals("the_vault:vault_timer", VaultMod.id("vault_timer").toString());
    }

    @Test
    void modCommandsAreRegisteredUnderTheRoot() {
        String output = run("/the_vault particles");
        assertTrue(!output.contains("<--[HERE]"), output);
    }

    @Test
    void mistypedCommandGetsTheDispatchersError() {
        String output = run("/the_vault no_such_command");
        assertTrue(output.contains("<--[HERE]") || output.toLowerCase().contains("unknown"), output);
    }
}

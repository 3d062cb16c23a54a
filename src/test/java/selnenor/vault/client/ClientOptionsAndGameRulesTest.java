/*
 * Tests two client setting paths. The first edits the vault options JSON on disk, reruns
 * ModOptions.init and checks that a bad key or an unparsable file is tolerated, then restores the
 * file. The second starts a separate client-distribution JVM with the mixin agent. Its CreateWorld
 * main sets a vault game rule on the create world screen, confirms it, reopens the screen and
 * prints the value, which the test reads from the child's output.
 */
package selnenor.vault.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModOptions;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldGenSettingsComponent;
import net.minecraft.network.chat.TranslatableComponent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The options file and the create world screen's vault game rules. */
class ClientOptionsAndGameRulesTest {

    private static final Path OPTIONS_FILE = Path.of("vault-settings", "vaultOptions.json");

    /**
     * ModOptions reads its file only once client setup has run. ClientSide guards setup to once
     * per JVM, so calling it here again does nothing after the first time.
     */
    private static void clientSetup() throws Exception {
        Method setup = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod("clientSetup");
        setup.setAccessible(true);
        setup.invoke(null);
    }

    // A key that is no resource location, or a file that is no JSON, is skipped and logged; the options still load.
    @Test
    void anOddKeyOrABrokenFileDoesNotStopTheOptionsLoading() throws Exception {
        clientSetup();
        // The file text is kept as it was, so the finally block can write it back and reload,
        // leaving the original options for other tests.
        String before = Files.readString(OPTIONS_FILE, StandardCharsets.UTF_8);
        try {
            JsonObject file = JsonParser.parseString(before).getAsJsonObject();
            // The odd key has upper case and a space. The valid key beside it sets the cooldown
            // GUI to false while memory holds true, so reading false proves loading went past the
            // bad key.
            file.getAsJsonObject("options").addProperty("The Vault:Old Option", true);
            file.getAsJsonObject("options").addProperty("the_vault:cooldown_gui_enabled", false);
            Files.writeString(OPTIONS_FILE, file.toString(), StandardCharsets.UTF_8);
            ModOptions.COOLDOWN_GUI.setValue(true);
            assertDoesNotThrow(ModOptions::init);
            assertFalse(ModOptions.COOLDOWN_GUI.getValue());

            // The JSON is cut off mid-value, so parsing itself fails; init must still return
            // normally.
            Files.writeString(OPTIONS_FILE, "{\"options\": {\"the_vault:cooldown_gui_enabled\": tru", StandardCharsets.UTF_8);
            assertDoesNotThrow(ModOptions::init);
        } finally {
            Files.writeString(OPTIONS_FILE, before, StandardCharsets.UTF_8);
            ModOptions.init();
        }
    }

    // Vault game rules confirmed on their screen are still there when the screen is opened again. Client mixins apply
    // only on a client, so the screens are opened in a JVM started as one.
    @Test
    void confirmedVaultGameRulesSurviveOpeningTheirScreenAgain() throws Exception {
        // The child inherits this JVM's classpath and working directory, and the agent jar path is
        // relative to that directory.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dforge.dist=CLIENT",
                "-javaagent:target/the_vault-1.0-mixin-agent.jar", "-cp", System.getProperty("java.class.path"), CreateWorld.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's combined output is the failure message, so a crash inside it shows up in the
        // report.
        assertEquals(0, client.waitFor(), out);
        assertTrue(out.contains("team max size 5"), out);
    }

    public static final class CreateWorld {
        public static void main(String[] args) {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.m_91152_(new CreateWorldScreen(null, new WorldGenSettingsComponent(null, null, Optional.empty())));
            press(minecraft, "selectWorld.vaultGameRules");
            // The edit box is found by the key ModGameRules.TEAM_MAX_SIZE.m_46331_ returns,
            // searched in whatever screen is current at that moment.
            EditBox teamMaxSize = find(minecraft.f_91080_, EditBox.class, ModGameRules.TEAM_MAX_SIZE.m_46331_());
            teamMaxSize.m_94144_("5");
            press(minecraft, "gui.done");

            // The second press opens the rules screen anew, so the box found after it shows what
            // was kept rather than what was typed.
            press(minecraft, "selectWorld.vaultGameRules");
            teamMaxSize = find(minecraft.f_91080_, EditBox.class, ModGameRules.TEAM_MAX_SIZE.m_46331_());
            System.out.println("team max size " + teamMaxSize.m_94155_());
        }

        private static void press(Minecraft minecraft, String key) {
            Button button = find(minecraft.f_91080_, Button.class, key);
            button.m_5691_();
        }

        /** The first widget of the type, among the screen's and its lists' children, whose message starts with the key. */
        private static <T extends AbstractWidget> T find(GuiEventListener parent, Class<T> type, String key) {
            // A widget matches only when it is of the type and its message is a
            // TranslatableComponent whose key equals the given key exactly; plain text messages
            // never match.
            if (type.isInstance(parent) && ((AbstractWidget) parent).m_6035_() instanceof TranslatableComponent text
                    && text.m_131328_().equals(key)) {
                return type.cast(parent);
            }
            // Containers are searched depth first in their children's order, and the first match
            // returns at once; null means nothing matched anywhere below.
            if (parent instanceof ContainerEventHandler container) {
                for (GuiEventListener child : container.m_6702_()) {
                    T found = find(child, type, key);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}

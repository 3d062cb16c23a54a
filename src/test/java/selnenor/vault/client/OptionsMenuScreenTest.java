/*
 * Drives VaultOptionsMenuScreen through ClientSide with clicks and key codes, redrawing after each
 * key before the next check. Tests reach the HUD tab with a computed click, move between rows with
 * the arrow keys and act with Enter, then read ModOptions.TEAM_FEED_HIDDEN to see the effect. That
 * value is saved before each test and restored after it, along with closing the screen and leaving
 * the world. One test reads two game rules from the host server through WorldRules and checks that
 * a non-operator's edits leave them unchanged.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.hud.HudEditorScreen;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.VaultOptionsMenuScreen;
import selnenor.vault.client.gui.screen.options.WorldRules;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModOptions;
import selnenor.vault.world.VaultMode;

import net.minecraft.server.MinecraftServer;

import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Gui job 1: the options menu's tabs, rows worked from the keyboard, and the HUD editor it leads to and back. */
class OptionsMenuScreenTest {

    /**
     * Team feed value at the start of each test; tearDown writes it back so a toggled value does
     * not leak into later tests.
     */
    private boolean teamFeedHidden;

    @BeforeEach
    void setUp() {
        ClientSide.clientSetup();
        teamFeedHidden = ModOptions.TEAM_FEED_HIDDEN.getValue();
    }

    @AfterEach
    void tearDown() {
        ModOptions.TEAM_FEED_HIDDEN.setValue(teamFeedHidden);
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    /** Opens the menu on the Gear tab and clicks the HUD tab in the tab column left of the window. */
    private static VaultOptionsMenuScreen openOnHudTab() {
        VaultOptionsMenuScreen menu = ClientSide.open(new VaultOptionsMenuScreen(null, OptionsMenuTab.GEAR));
        // The window is the screen width minus 70, capped at 360, and centred; the column offset
        // adds 12. For a 427 px wide screen: min(360, 357) = 357, (427 - 357) / 2 = 35, plus 12
        // gives 47.
        int windowX = Math.round((menu.f_96543_ - Math.min(360, menu.f_96543_ - 70)) / 2F) + 12;
        // The window is the screen height minus 10, capped at 262, and centred; a 240 px screen
        // gives min(262, 230) = 230 and (240 - 230) / 2 = 5.
        int windowY = Math.round((menu.f_96544_ - Math.min(262, menu.f_96544_ - 10)) / 2F);
        // Clicks 8 px left of the window, in the tab column. Tabs start 6 px down and are 28 px
        // apart, and +12 aims near the middle of the HUD tab.
        ClientSide.click(menu, windowX - 8, windowY + 6 + OptionsMenuTab.HUD.ordinal() * 28 + 12);
        ClientSide.draw(menu);
        return menu;
    }

    private static void key(Screen screen, int keyCode) {
        // Sends the key with scan code and modifiers 0, then draws so the screen settles.
        screen.m_7933_(keyCode, 0, 0);
        ClientSide.draw(screen);
    }

    @Test
    void hudTabRowsChangeOptionsFromTheKeyboard() {
        VaultOptionsMenuScreen menu = openOnHudTab();
        // Two Down presses and then Enter flip the team feed option, so that row sits at this
        // position in the HUD tab.
        key(menu, GLFW.GLFW_KEY_DOWN);
        key(menu, GLFW.GLFW_KEY_DOWN);
        key(menu, GLFW.GLFW_KEY_ENTER);
        assertEquals(!teamFeedHidden, ModOptions.TEAM_FEED_HIDDEN.getValue());
        // Backspace sets the selected row to the option's default value, not to the value it had
        // before Enter.
        key(menu, GLFW.GLFW_KEY_BACKSPACE);
        assertEquals(ModOptions.TEAM_FEED_HIDDEN.getDefaultValue(), ModOptions.TEAM_FEED_HIDDEN.getValue());
    }

    @Test
    void hudEditorOpensFromTheHudTabAndReturnsToTheMenu() {
        ClientSide.joinLocalPlayer();
        VaultOptionsMenuScreen menu = openOnHudTab();
        // One Down and then Enter on the HUD tab picks the row that opens the HUD editor.
        key(menu, GLFW.GLFW_KEY_DOWN);
        key(menu, GLFW.GLFW_KEY_ENTER);
        HudEditorScreen editor = assertInstanceOf(HudEditorScreen.class, ClientSide.mc().f_91080_);

        // Not drawn: its pieces draw through Forge's in-game GUI, which the stand-in Minecraft does not install.
        editor.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        // Escape in the editor returns to the same menu instance. A second Escape closes it and
        // leaves no screen.
        assertSame(menu, ClientSide.mc().f_91080_);
        key(menu, GLFW.GLFW_KEY_ESCAPE);
        assertNull(ClientSide.mc().f_91080_);
    }

    @Test
    void hudEditorNeedsAWorldOpen() {
        // No joinLocalPlayer here, so no world is open, and Enter on the editor row leaves the
        // menu in place.
        VaultOptionsMenuScreen menu = openOnHudTab();
        key(menu, GLFW.GLFW_KEY_DOWN);
        key(menu, GLFW.GLFW_KEY_ENTER);
        assertSame(menu, ClientSide.mc().f_91080_);
    }

    @Test
    void worldRulesAreReadFromTheServerButOnlyAnOperatorChangesThem() {
        ClientSide.joinLocalPlayer();
        MinecraftServer server = ClientSide.host().getServer();
        // Rule values read straight from the server before the edits, to compare with afterwards.
        VaultMode modeBefore = server.m_129900_().m_46170_(ModGameRules.MODE).get();
        int timerBefore = server.m_129900_().m_46215_(ModGameRules.VAULT_TIMER);

        WorldRules rules = WorldRules.load();
        assertTrue(rules.isLoaded());
        // canEdit is false for the joined test player.
        assertFalse(WorldRules.canEdit());
        OptionEntry mode = rules.entries().stream().filter(entry -> entry.id().equals("vaultMode")).findFirst().orElseThrow();
        // Both rows are activated anyway; the assertions below require the server values to stay
        // unchanged.
        mode.activate(1, false);
        rules.entries().stream().filter(entry -> entry.id().equals("vaultTimer")).findFirst().orElseThrow().activate(1, true);

        assertEquals(modeBefore, server.m_129900_().m_46170_(ModGameRules.MODE).get());
        assertEquals(timerBefore, server.m_129900_().m_46215_(ModGameRules.VAULT_TIMER));
    }

    @Test
    void tabKeyWrapsFromTheLastTabToTheFirst() {
        // SOUNDS is the last tab: one Tab wraps to the first tab, and Escape closes the menu on
        // it.
        VaultOptionsMenuScreen menu = ClientSide.open(new VaultOptionsMenuScreen(null, OptionsMenuTab.SOUNDS));
        key(menu, GLFW.GLFW_KEY_TAB);
        key(menu, GLFW.GLFW_KEY_ESCAPE);
        // The menu remembers the last tab it showed and opens there next time.
        VaultOptionsMenuScreen reopened = ClientSide.open(new VaultOptionsMenuScreen(null));
        key(reopened, GLFW.GLFW_KEY_TAB);
        key(reopened, GLFW.GLFW_KEY_TAB);
        key(reopened, GLFW.GLFW_KEY_TAB);
        key(reopened, GLFW.GLFW_KEY_TAB);
        key(reopened, GLFW.GLFW_KEY_TAB);
        key(reopened, GLFW.GLFW_KEY_DOWN);
        key(reopened, GLFW.GLFW_KEY_DOWN);
        key(reopened, GLFW.GLFW_KEY_ENTER);
        assertEquals(!teamFeedHidden, ModOptions.TEAM_FEED_HIDDEN.getValue());
    }
}

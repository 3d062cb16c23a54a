/*
 * Drives the world rules page and VaultRulesScreen as a client would, while the test host's server
 * runs in the same process. A remote server is imitated in two ways: ServerLifecycleHooks' current
 * server is cleared while a page or screen is built, and NetworkRegistry's local sender routes
 * client packets to the host player. Each test records the game rules it touches and sets known
 * starting values. It then clicks or activates rows and checks the server's GameRules. In a
 * finally block it puts the recorded values back, so later tests see the old rules.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.options.WorldRules;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.entry.ToggleEntry;
import selnenor.vault.client.gui.screen.rules.VaultRulesScreen;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.world.VaultLoot;

import java.lang.reflect.Method;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Gui job 3 (world rules, connected to a remote server): the rules page asks the server for the rules and sends
 * the edited set back; a toggled rule reads back as toggled. The vault rules screen's co-op rules reach the server too,
 * and on a remote server it edits one rule and keeps the others as the server has them.
 */
class RemoteWorldRulesTest {

    /**
     * Invokes a no-argument static ClientSide method by name and returns its result. setAccessible
     * lets it reach a helper that is not public.
     */
    private static Object clientSide(String name) throws ReflectiveOperationException {
        Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    /** The page as a client on a remote server loads it: no server runs in the client's process. */
    private static ToggleEntry waypointsRow(MinecraftServer server) {
        // The sender and the cleared server last only for the load call, and the finally block
        // restores both, so a failing load cannot leave the host without its current server.
        ServerPlayer player = TestHost.get().getPlayer();
        NetworkRegistry.setLocalSender(() -> player);
        ServerLifecycleHooks.setCurrentServer(null);
        WorldRules rules;
        try {
            rules = WorldRules.load();
        } finally {
            ServerLifecycleHooks.setCurrentServer(server);
            NetworkRegistry.setLocalSender(null);
        }
        // The check runs after the server is restored, so the rules must have arrived during the
        // call to load.
        assertTrue(rules.isLoaded());
        for (OptionEntry entry : rules.entries()) {
            if (entry.id().equals("vaultAllowWaypoints")) {
                return (ToggleEntry) entry;
            }
        }
        // Reached only when no entry has the id vaultAllowWaypoints.
        throw new AssertionError("no waypoints row");
    }

    @Test
    void aToggledRuleReadsBackToggled() throws ReflectiveOperationException {
        MinecraftServer server = TestHost.get().getServer();
        GameRules gameRules = server.m_129900_();
        boolean waypoints = gameRules.m_46207_(ModGameRules.ALLOW_WAYPOINTS);
        // ALLOW_XAERO is recorded as well because it is also set below and must be restored.
        boolean xaero = gameRules.m_46207_(ModGameRules.ALLOW_XAERO);
        // The joined client knows its operator level, as the server tells it (entity event 24 + level).
        ((LocalPlayer) clientSide("joinLocalPlayer")).m_7822_((byte) 28);
        try {
            gameRules.m_46170_(ModGameRules.ALLOW_WAYPOINTS).m_46246_(true, server);
            gameRules.m_46170_(ModGameRules.ALLOW_XAERO).m_46246_(false, server);

            // Starting from waypoints on and xaero off, one activation of the row is expected to
            // turn waypoints off on the server.
            waypointsRow(server).activate(1, false);
            assertEquals(false, gameRules.m_46207_(ModGameRules.ALLOW_WAYPOINTS));
            // The page is loaded again, so this value comes from the server after the edit, not
            // from the old entry.
            assertEquals(false, waypointsRow(server).value());
        } finally {
            gameRules.m_46170_(ModGameRules.ALLOW_WAYPOINTS).m_46246_(waypoints, server);
            gameRules.m_46170_(ModGameRules.ALLOW_XAERO).m_46246_(xaero, server);
            clientSide("leaveLocalPlayer");
        }
    }

    @Test
    void theRulesScreensResearchPenaltyAndLevelSyncReachTheServer() {
        MinecraftServer server = TestHost.get().getServer();
        GameRules gameRules = server.m_129900_();
        boolean noPenalty = gameRules.m_46207_(ModGameRules.NO_RESEARCH_TEAM_PENALTY);
        boolean sync = gameRules.m_46207_(ModGameRules.LEVEL_SYNC_ENABLED);
        int syncPenalty = gameRules.m_46215_(ModGameRules.LEVEL_SYNC_PENALTY);
        ServerPlayer player = TestHost.get().getPlayer();
        NetworkRegistry.setLocalSender(() -> player);
        try {
            gameRules.m_46170_(ModGameRules.NO_RESEARCH_TEAM_PENALTY).m_46246_(false, server);
            gameRules.m_46170_(ModGameRules.LEVEL_SYNC_ENABLED).m_46246_(true, server);
            gameRules.m_46170_(ModGameRules.LEVEL_SYNC_PENALTY).m_151489_(30, server);
            VaultRulesScreen screen = ClientSide.open(new VaultRulesScreen(null));
            // A 280 wide panel, centred, its 100 wide tabs (30 apart) 4 into it; rows 4 apart below 30 + 12 px.
            int panelHeight = Math.min(450, screen.f_96544_ - 40);
            int panelX = (screen.f_96543_ - 280) / 2;
            int panelY = (screen.f_96544_ - panelHeight) / 2;
            // Rows start 32 right of the panel's left edge and 42 below its top.
            int rowX = panelX + 32;
            int top = panelY + 42;
            // Clicks 86 px left of the panel, at the third tab: 2 * 30 = 60 down, plus 14 into it.
            ClientSide.click(screen, panelX - 86, panelY + 2 * 30 + 14);
            // Co-op: four 28 tall rows, Research Penalty (shown on while there is a penalty), Boost Penalty, a 4 px
            // spacer, a 20 px header, Level Sync Enabled, the Level Sync Penalty slider.
            ClientSide.click(screen, rowX, top + 3 * 32 + 14);
            // The click before this hits row index 3, at 3 * 32 + 14 = 110 below top, and is
            // expected to turn NO_RESEARCH_TEAM_PENALTY from false to true.
            assertTrue(gameRules.m_46207_(ModGameRules.NO_RESEARCH_TEAM_PENALTY));

            // Scrolls by -20 at the first row so that the lower rows come into view. The offset is
            // then computed below instead of read from the screen.
            screen.m_6050_(rowX, top, -20);
            // The content is 7 rows of 32 plus 8 and 24 (256 in all), and panelHeight - 54 of it
            // is visible. The offset is clamped to 0 when it all fits: with panelHeight 440, 256 -
            // 386 is negative, so scrolled equals top. This assumes the scroll reaches the end of
            // the list.
            int scrolled = top - Math.max(0, 7 * 32 + 8 + 24 - (panelHeight - 54));
            // Row index 5 past the same 8 + 24 offset. Level Sync Enabled starts true here and is
            // expected to become false.
            ClientSide.click(screen, rowX, scrolled + 5 * 32 + 8 + 24 + 14);
            assertFalse(gameRules.m_46207_(ModGameRules.LEVEL_SYNC_ENABLED));
            // A frame is drawn between the toggle and the slider click.
            ClientSide.draw(screen);
            // panelX + 13 lies 19 px left of rowX, at the slider's left end, and the click is
            // expected to take the penalty from 30 to 0.
            ClientSide.click(screen, panelX + 13, scrolled + 6 * 32 + 8 + 24 + 14);
            assertEquals(0, gameRules.m_46215_(ModGameRules.LEVEL_SYNC_PENALTY));
        } finally {
            // The screen closes and the sender is cleared before the rules are restored.
            ClientSide.closeScreen();
            NetworkRegistry.setLocalSender(null);
            gameRules.m_46170_(ModGameRules.NO_RESEARCH_TEAM_PENALTY).m_46246_(noPenalty, server);
            gameRules.m_46170_(ModGameRules.LEVEL_SYNC_ENABLED).m_46246_(sync, server);
            gameRules.m_46170_(ModGameRules.LEVEL_SYNC_PENALTY).m_151489_(syncPenalty, server);
        }
    }

    @Test
    void theRulesScreenOnARemoteServerChangesOnlyTheRuleEdited() {
        MinecraftServer server = TestHost.get().getServer();
        GameRules gameRules = server.m_129900_();
        boolean noPenalty = gameRules.m_46207_(ModGameRules.NO_RESEARCH_TEAM_PENALTY);
        int timer = gameRules.m_46215_(ModGameRules.VAULT_TIMER);
        // LOOT is recorded in its string form so that setMode can restore it.
        String loot = gameRules.m_46170_(ModGameRules.LOOT).get().m_7912_();
        ServerPlayer player = TestHost.get().getPlayer();
        NetworkRegistry.setLocalSender(() -> player);
        try {
            gameRules.m_46170_(ModGameRules.NO_RESEARCH_TEAM_PENALTY).m_46246_(false, server);
            gameRules.m_46170_(ModGameRules.VAULT_TIMER).m_151489_(40, server);
            gameRules.m_46170_(ModGameRules.LOOT).setMode("plenty", server);
            // The screen is constructed while no current server is set, as on a remote client. The
            // server is put back before the screen is opened and clicked.
            ServerLifecycleHooks.setCurrentServer(null);
            VaultRulesScreen screen;
            try {
                screen = new VaultRulesScreen(null);
            } finally {
                ServerLifecycleHooks.setCurrentServer(server);
            }
            ClientSide.open(screen);
            int panelHeight = Math.min(450, screen.f_96544_ - 40);
            int panelX = (screen.f_96543_ - 280) / 2;
            int panelY = (screen.f_96544_ - panelHeight) / 2;
            ClientSide.click(screen, panelX - 86, panelY + 2 * 30 + 14);
            // The same tab and row as in the co-op test, expected to toggle
            // NO_RESEARCH_TEAM_PENALTY.
            ClientSide.click(screen, panelX + 32, panelY + 42 + 3 * 32 + 14);

            assertTrue(gameRules.m_46207_(ModGameRules.NO_RESEARCH_TEAM_PENALTY));
            // VAULT_TIMER and LOOT are still at the values set before the screen was built, which
            // shows that the edit did not send other values for them.
            assertEquals(40, gameRules.m_46215_(ModGameRules.VAULT_TIMER));
            assertEquals(VaultLoot.PLENTY, gameRules.m_46170_(ModGameRules.LOOT).get());
        } finally {
            ClientSide.closeScreen();
            NetworkRegistry.setLocalSender(null);
            gameRules.m_46170_(ModGameRules.NO_RESEARCH_TEAM_PENALTY).m_46246_(noPenalty, server);
            gameRules.m_46170_(ModGameRules.VAULT_TIMER).m_151489_(timer, server);
            gameRules.m_46170_(ModGameRules.LOOT).setMode(loot, server);
        }
    }
}

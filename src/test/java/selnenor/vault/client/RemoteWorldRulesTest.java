package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.options.WorldRules;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.entry.ToggleEntry;
import selnenor.vault.init.ModGameRules;

import java.lang.reflect.Method;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Gui job 3 (world rules, connected to a remote server): the rules page asks the server for the rules and sends
 * the edited set back; a toggled rule reads back as toggled.
 */
class RemoteWorldRulesTest {

    private static Object clientSide(String name) throws ReflectiveOperationException {
        Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    /** The page as a client on a remote server loads it: no server runs in the client's process. */
    private static ToggleEntry waypointsRow(MinecraftServer server) {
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
        assertTrue(rules.isLoaded());
        for (OptionEntry entry : rules.entries()) {
            if (entry.id().equals("vaultAllowWaypoints")) {
                return (ToggleEntry) entry;
            }
        }
        throw new AssertionError("no waypoints row");
    }

    @Test
    void aToggledRuleReadsBackToggled() throws ReflectiveOperationException {
        MinecraftServer server = TestHost.get().getServer();
        GameRules gameRules = server.m_129900_();
        boolean waypoints = gameRules.m_46207_(ModGameRules.ALLOW_WAYPOINTS);
        boolean xaero = gameRules.m_46207_(ModGameRules.ALLOW_XAERO);
        // The joined client knows its operator level, as the server tells it (entity event 24 + level).
        ((LocalPlayer) clientSide("joinLocalPlayer")).m_7822_((byte) 28);
        try {
            gameRules.m_46170_(ModGameRules.ALLOW_WAYPOINTS).m_46246_(true, server);
            gameRules.m_46170_(ModGameRules.ALLOW_XAERO).m_46246_(false, server);

            waypointsRow(server).activate(1, false);
            assertEquals(false, gameRules.m_46207_(ModGameRules.ALLOW_WAYPOINTS));
            assertEquals(false, waypointsRow(server).value());
        } finally {
            gameRules.m_46170_(ModGameRules.ALLOW_WAYPOINTS).m_46246_(waypoints, server);
            gameRules.m_46170_(ModGameRules.ALLOW_XAERO).m_46246_(xaero, server);
            clientSide("leaveLocalPlayer");
        }
    }
}

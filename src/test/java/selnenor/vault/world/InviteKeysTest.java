/*
 * Checks that an invite sent by command shows up on the client, and that posting an F1 key press
 * answers it and joins the team. The host creates a team and invites a second joined player. The
 * test then registers the client key handlers, makes outgoing messages come from the invited
 * player, posts the key event, and undoes both before asserting. Cleanup clears the client invite,
 * disbands every team and removes the joined player.
 */
package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientInviteState;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.event.InputEvents;
import selnenor.vault.world.data.TeamData;

import java.util.ArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 7 (cmd-net-world): a team invite pops up on the invited player's screen with "[F1] Accept"; pressing F1
 * answers the invite (ServerboundInviteResponseMessage) and the player joins the team.
 */
class InviteKeysTest {

    @Test
    void pressingF1OnTheInvitePopupJoinsTheTeam() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer mate = HostPlayers.join("KeyMate");
        try {
            TestHost.run("/the_vault team create KeyTeam true false true");
            TestHost.run("/the_vault team invite KeyMate");
            assertTrue(ClientInviteState.hasPendingInvite(), "the invite popup shows");

            // The invited player's client: its key handlers listen (the host runs as a server).
            MinecraftForge.EVENT_BUS.register(InputEvents.class);
            // Without this sender, the answer would be handled as coming from the host rather than
            // the invited player.
            NetworkRegistry.setLocalSender(() -> mate);
            try {
                // Key code F1 with action PRESS; scancode and modifiers are 0.
                MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent(GLFW.GLFW_KEY_F1, 0, GLFW.GLFW_PRESS, 0));
            } finally {
                NetworkRegistry.setLocalSender(null);
                MinecraftForge.EVENT_BUS.unregister(InputEvents.class);
            }
            // Being teammates with the host shows the answered invite was for the team the host
            // created.
            assertTrue(TeamData.get(server).areTeammates(TestHost.get().getPlayer().m_142081_(), mate.m_142081_()));
            assertFalse(ClientInviteState.hasPendingInvite(), "the answered popup closes");
        } finally {
            ClientInviteState.clearInvite();
            TeamData data = TeamData.get(server);
            // Each team is disbanded through its first member's id, while iterating over a copy of
            // the team list.
            for (TeamData.Team team : new ArrayList<>(data.getAllTeams())) {
                data.disbandTeam(server, team.getMemberIds().get(0));
            }
            HostPlayers.leave(mate);
        }
    }
}

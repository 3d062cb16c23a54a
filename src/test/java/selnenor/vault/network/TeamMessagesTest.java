/*
 * Round-trips a team message through the mod's channel and checks the client team data afterwards.
 * It also runs a shared vault XP payout between two team members. The first test encodes with the
 * channel and feeds the bytes back as a client-bound receive, covering both encoding and client
 * handling. The second builds a team by commands, pays XP through TeamData and reads the client's
 * feed; its finally block disbands the team and lets the joined player leave.
 */
package selnenor.vault.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientTeamData;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundTeamMessage;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The team messages on the mod's channel: what the server sends is what the client keeps. */
class TeamMessagesTest {

    @Test
    void teamStateCrossesTheChannelIntact() {
        TestHost.get();
        List<ClientboundTeamMessage.Member> members = List.of(
                new ClientboundTeamMessage.Member(UUID.randomUUID(), "Online", 31, true, 0L),
                new ClientboundTeamMessage.Member(UUID.randomUUID(), "Away", 7, false, 1_700_000_000_123L));
        ClientboundTeamMessage message = new ClientboundTeamMessage("Wire", EnumSet.of(TeamSharing.RESEARCH, TeamSharing.STASH), members, 5);

        FriendlyByteBuf buf = ModNetwork.getChannel(message).encodeMessage(message);
        try {
            ModNetwork.getChannel(message).receive(buf, new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_CLIENT, null));
            // No bytes left means the decoder read exactly what the encoder wrote.
            assertEquals(0, buf.readableBytes());
        } finally {
            // The buffer is released whether or not receive throws.
            buf.release();
        }
        assertEquals("Wire", ClientTeamData.getTeamName());
        assertEquals(EnumSet.of(TeamSharing.RESEARCH, TeamSharing.STASH), ClientTeamData.getSharing());
        assertEquals(members, ClientTeamData.getMembers());
        assertEquals(5, ClientTeamData.getMaxTeamSize());
    }

    @Test
    void sharedVaultXpPaysTheTeammateAndShowsInTheirFeed() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer me = TestHost.get().getPlayer();
        ServerPlayer mate = HostPlayers.join("FeedMate");
        TeamData data = TeamData.get(server);
        try {
            TestHost.run("/the_vault team create Feeders true false false");
            TestHost.run("/the_vault team invite FeedMate");
            HostPlayers.run(mate, "/the_vault team accept HostPlayer");
            // XP is compared against this earlier value, so the mate's existing XP does not
            // matter.
            int before = PlayerVaultStatsData.get(server).getVaultStats(mate).getExp();

            data.shareVaultExp(server, me.m_142081_(), 3);
            assertEquals(before + 3, PlayerVaultStatsData.get(server).getVaultStats(mate).getExp());
            // The first feed line visible at the current time must name the sender and show a plus
            // amount in XP.
            ClientTeamData.TeamFeedLine line = ClientTeamData.getVisibleFeedLines(System.currentTimeMillis()).get(0);
            assertEquals("HostPlayer", line.getTeammateName());
            assertTrue(line.getHead().getString().startsWith("+") && line.getHead().getString().endsWith(" XP"), line.getHead().getString());
        } finally {
            data.disbandTeam(server, me.m_142081_());
            HostPlayers.leave(mate);
        }
    }
}

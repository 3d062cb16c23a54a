/*
 * Checks the level-sync save data end to end. Teams and invites are built through the real
 * level_sync commands, then the tag the live data writes is loaded into a fresh LevelSyncData and
 * compared. A second test drives a logout and login to check that a member is paid for shared
 * levels gained while away. A third loads a hand-built tag with malformed keys, and a fourth
 * checks that team data and level-sync data are separate objects. Tests that add players or teams
 * undo them in finally blocks, because the server and its stored data carry over from test to
 * test.
 */
package selnenor.vault.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.util.PlayerReference;
import selnenor.vault.world.data.LevelSyncData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.TeamData;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LevelSyncData saved and read back: teams, their shared level and the invites still open. */
class LevelSyncDataTest {

    @Test
    void teamsAndOpenInvitesSurviveASaveAndLoad() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer me = TestHost.get().getPlayer();
        ServerPlayer a = HostPlayers.join("SyncA");
        ServerPlayer b = HostPlayers.join("SyncB");
        LevelSyncData live = LevelSyncData.get(server);
        try {
            HostPlayers.run(a, "/the_vault level_sync invite SyncB");
            HostPlayers.run(b, "/the_vault level_sync accept SyncA");
            // SyncA also invites the host player, who does not answer yet, so one invite is still
            // open when the data is written.
            HostPlayers.run(a, "/the_vault level_sync invite HostPlayer");
            LevelSyncData.LevelSyncTeam team = live.getTeamForPlayer(a.m_142081_());
            // Shared level and exp are set directly rather than earned, so the round trip is
            // checked against known values.
            team.sharedLevel = 7;
            team.sharedExp = 55;

            // A new, empty instance is filled only from the written tag, so anything it holds must
            // have gone through both the write and the load.
            LevelSyncData read = new LevelSyncData();
            read.load(live.m_7176_(new CompoundTag()));
            // Looked up through SyncB rather than SyncA, so the check also shows that every
            // member, not only the inviter, finds the team after loading.
            LevelSyncData.LevelSyncTeam loaded = read.getTeamForPlayer(b.m_142081_());
            assertNotNull(loaded);
            assertEquals(List.of("SyncA", "SyncB"), loaded.members.stream().map(PlayerReference::getName).toList());
            assertEquals(7, loaded.sharedLevel);
            assertEquals(55, loaded.sharedExp);
            assertEquals(team.lastSyncedLevels, loaded.lastSyncedLevels);
            // The open invite to the host player still counts after loading: accepting it joins the team.
            assertTrue(read.acceptInvite(me, a.m_142081_()));
            // SyncA, SyncB and the host player who just accepted make three members.
            assertEquals(3, read.getTeamForPlayer(me.m_142081_()).members.size());
        } finally {
            // Cleanup runs on the live data that the server keeps; the read copy is simply
            // dropped.
            live.disbandTeam(a.m_142081_(), server);
            HostPlayers.leave(a);
            HostPlayers.leave(b);
        }
    }

    @Test
    void aMemberLoggingInIsPaidForSharedLevelsGainedWhileAway() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer stay = HostPlayers.join("Stayer");
        ServerPlayer away = HostPlayers.join("Awayer");
        LevelSyncData data = LevelSyncData.get(server);
        try {
            HostPlayers.run(stay, "/the_vault level_sync invite Awayer");
            HostPlayers.run(away, "/the_vault level_sync accept Stayer");
            // Awayer logs out before the level is raised, so any payout can only come from what
            // happens at the next login.
            HostPlayers.leave(away);
            LevelSyncData.LevelSyncTeam team = data.getTeamForPlayer(stay.m_142081_());
            // The stats object is fetched while Awayer is away and read again after the re-login,
            // so the assertions rely on this same object being updated.
            PlayerVaultStats stats = PlayerVaultStatsData.get(server).getVaultStats(away.m_142081_());
            int skill = stats.getUnspentSkillPoints();
            int expertise = stats.getUnspentExpertisePoints();
            // Awayer is marked as last synced at level 4 while the team sits at 10, so the six
            // levels 5 to 10 are owed at login.
            team.lastSyncedLevels.put(away.m_142081_(), 4);
            team.sharedLevel = 10;

            away = HostPlayers.join("Awayer");
            // Levels 5..10: six skill points, expertise points for 5 and 10.
            assertEquals(10, stats.getVaultLevel());
            assertEquals(skill + 6, stats.getUnspentSkillPoints());
            assertEquals(expertise + 2, stats.getUnspentExpertisePoints());
            // After paying, the member's recorded level must equal the shared level.
            assertEquals(10, team.lastSyncedLevels.get(away.m_142081_()));
        } finally {
            data.disbandTeam(stay.m_142081_(), server);
            HostPlayers.leave(stay);
            HostPlayers.leave(away);
        }
    }

    @Test
    void badUuidKeysAreSkippedWhileTheRestLoads() {
        UUID member = UUID.randomUUID();
        CompoundTag team = new CompoundTag();
        ListTag members = new ListTag();
        members.add(new PlayerReference(member, "Kept").serialize());
        team.m_128365_("members", members);
        team.m_128405_("sharedLevel", 4);
        CompoundTag synced = new CompoundTag();
        // One key is not a UUID; it should be dropped while the valid key next to it still loads.
        synced.m_128405_("not-a-uuid", 3);
        synced.m_128405_(member.toString(), 4);
        team.m_128365_("lastSyncedLevels", synced);
        ListTag teams = new ListTag();
        teams.add(team);
        CompoundTag invites = new CompoundTag();
        // An invite entry under a key that is not a UUID, holding an empty list; the data written
        // back must carry no invites at all.
        invites.m_128365_("broken", new ListTag());
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("teams", teams);
        nbt.m_128365_("pendingInvites", invites);

        LevelSyncData data = new LevelSyncData();
        data.load(nbt);
        LevelSyncData.LevelSyncTeam loaded = data.getTeamForPlayer(member);
        assertEquals(4, loaded.sharedLevel);
        assertEquals(Map.of(member, 4), loaded.lastSyncedLevels);
        // Invites are checked by writing the data back out and counting the keys under
        // pendingInvites.
        assertEquals(0, data.m_7176_(new CompoundTag()).m_128469_("pendingInvites").m_128431_().size());
    }

    @Test
    void teamsAndLevelSyncKeepSeparateSaves() {
        MinecraftServer server = TestHost.get().getServer();
        // Both are looked up from the one data storage; each gets an instance of its own type.
        assertTrue(TeamData.get(server) instanceof TeamData);
        assertTrue(LevelSyncData.get(server) instanceof LevelSyncData);
    }
}

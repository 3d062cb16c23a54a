/*
 * Exercises level_sync invite, accept and leave with players joined to the shared host, and checks
 * the resulting levels, points and team data. The host player's level, exp, skill points and
 * expertise points are saved before each test. After each test every team is disbanded, joined
 * players leave, the stats are restored and the level sync rule is switched back on. The last test
 * shows shared exp raising every member of a team.
 */
package selnenor.vault.command;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.world.data.LevelSyncData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /the_vault level_sync: players pool their vault level; the lower one is lifted and paid the points in between. */
class LevelSyncCommandTest {

    private static MinecraftServer server;
    private static ServerPlayer me;
    private final List<ServerPlayer> joined = new ArrayList<>();
    /**
     * Level, exp, unspent skill points and unspent expertise points, in that order, taken before
     * each test.
     */
    private int[] saved;

    @BeforeAll
    static void start() {
        server = TestHost.get().getServer();
        me = TestHost.get().getPlayer();
    }

    @BeforeEach
    void remember() {
        PlayerVaultStats stats = stats(me);
        this.saved = new int[] {stats.getVaultLevel(), stats.getExp(), stats.getUnspentSkillPoints(), stats.getUnspentExpertisePoints()};
    }

    @AfterEach
    void cleanUp() {
        LevelSyncData data = LevelSyncData.get(server);
        // A copy is walked because disbanding removes teams from the list; each team is disbanded
        // by its first member's id.
        for (LevelSyncData.LevelSyncTeam team : new ArrayList<>(data.getAllTeams())) {
            data.disbandTeam(team.members.get(0).getId(), server);
        }
        // Every player joined in this test leaves its team and then the server.
        this.joined.forEach(player -> {
            data.leaveTeam(player);
            HostPlayers.leave(player);
        });
        PlayerVaultStats stats = stats(me);
        stats.setLevelAndExp(server, this.saved[0], this.saved[1]);
        stats.setSkillPoints(this.saved[2]);
        stats.setExpertisePoints(this.saved[3]);
        // Switched back on because a test turns the rule off.
        server.m_129900_().m_46170_(ModGameRules.LEVEL_SYNC_ENABLED).m_46246_(true, server);
    }

    /**
     * Records the player so cleanUp can take it off the server.
     */
    private ServerPlayer join(String name) {
        ServerPlayer player = HostPlayers.join(name);
        this.joined.add(player);
        return player;
    }

    private static PlayerVaultStats stats(ServerPlayer player) {
        return PlayerVaultStatsData.get(server).getVaultStats(player);
    }

    @Test
    void acceptingLiftsTheLowerPlayerAndLeavingKeepsTheSharedLevel() {
        ServerPlayer high = this.join("HighLevel");
        stats(me).setLevelAndExp(server, 5, 0);
        stats(high).setLevelAndExp(server, 12, 0);
        int skillBefore = stats(me).getUnspentSkillPoints();
        int expertiseBefore = stats(me).getUnspentExpertisePoints();

        // The invite is sent by the higher player; its captured output includes the message to
        // HostPlayer and the accept command to type.
        String invite = HostPlayers.run(high, "/the_vault level_sync invite HostPlayer");
        assertTrue(invite.contains("[HostPlayer] HighLevel invited you to a level sync team."), invite);
        assertTrue(invite.contains("/the_vault level_sync accept HighLevel"), invite);

        String accepted = TestHost.run("/the_vault level_sync accept HighLevel");
        assertTrue(accepted.contains("Successfully joined the level sync team!"), accepted);
        // The team takes the higher member's level, 12.
        assertTrue(accepted.contains("Level Sync Team - Level 12 (0/"), accepted);
        assertTrue(accepted.contains("[HighLevel] HostPlayer joined the level sync team."), accepted);

        // Levels 6..12 pay one skill point each, level 10 one expertise point.
        assertEquals(12, stats(me).getVaultLevel());
        // From level 5 to 12 the host player gains seven levels, so seven skill points.
        assertEquals(skillBefore + 7, stats(me).getUnspentSkillPoints());
        assertEquals(expertiseBefore + 1, stats(me).getUnspentExpertisePoints());

        String left = TestHost.run("/the_vault level_sync leave");
        assertTrue(left.contains("Successfully left your level sync team!"), left);
        // A team of one is removed; both keep the shared level.
        assertNull(LevelSyncData.get(server).getTeamForPlayer(high.m_142081_()));
        assertEquals(12, stats(me).getVaultLevel());
        assertEquals(12, stats(high).getVaultLevel());
    }

    @Test
    void acceptIsRefusedWithoutAnInviteAndWhileTheRuleIsOff() {
        ServerPlayer other = this.join("NoInvite");
        // No invite came from this player, so accept is refused.
        String refused = TestHost.run("/the_vault level_sync accept NoInvite");
        assertTrue(refused.contains("You were not invited by NoInvite!"), refused);

        server.m_129900_().m_46170_(ModGameRules.LEVEL_SYNC_ENABLED).m_46246_(false, server);
        // With the rule off the invite is refused, so HostPlayer never enters a team.
        String disabled = HostPlayers.run(other, "/the_vault level_sync invite HostPlayer");
        assertTrue(disabled.contains("Level sync is disabled!"), disabled);
        assertFalse(LevelSyncData.get(server).isInTeam(me.m_142081_()));
    }

    @Test
    void sharedExpFillsTheTeamLevelAndPaysEveryMember() {
        ServerPlayer mate = this.join("ExpMate");
        stats(me).setLevelAndExp(server, 3, 0);
        stats(mate).setLevelAndExp(server, 3, 0);
        HostPlayers.run(mate, "/the_vault level_sync invite HostPlayer");
        TestHost.run("/the_vault level_sync accept ExpMate");
        LevelSyncData data = LevelSyncData.get(server);
        LevelSyncData.LevelSyncTeam team = data.getTeamForPlayer(me.m_142081_());
        int skillBefore = stats(mate).getUnspentSkillPoints();

        // Exp earned by one member goes into the pool; a full bar raises every member.
        int tnl = data.getScaledTnl(server, team);
        // The exp given is tnl divided by the level exp multiplier, rounded up, plus one, so once
        // scaled by that multiplier it passes the bar; with tnl 100 and multiplier 2.0 this gives
        // 51.
        stats(me).addVaultExp(server, (int) Math.ceil(tnl / selnenor.vault.init.ModConfigs.LEVELS_META.getExpMultiplier()) + 1);
        assertEquals(4, team.sharedLevel);
        assertEquals(4, stats(mate).getVaultLevel());
        // Going from level 3 to 4 pays the other member one skill point.
        assertEquals(skillBefore + 1, stats(mate).getUnspentSkillPoints());
    }
}

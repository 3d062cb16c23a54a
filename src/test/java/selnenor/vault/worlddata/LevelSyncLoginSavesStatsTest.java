/*
 * Saves the host player's vault level, exp and unspent points, then adds a level-sync team whose
 * shared level is two above the player's level. The team is added to LevelSyncData's private teams
 * list by reflection. After a flag on the stats data is reset, a login event is posted, and the
 * test expects the raised level and the flag to be set again. The finally block removes the team
 * and restores every saved value.
 */
package selnenor.vault.worlddata;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.util.PlayerReference;
import selnenor.vault.world.data.LevelSyncData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A level-sync team's level applied at login is saved with the player's stats. */
class LevelSyncLoginSavesStatsTest {

    @Test
    @SuppressWarnings("unchecked")
    void loginLevelIsSaved() throws Exception {
        ServerPlayer player = TestHost.get().getPlayer();
        LevelSyncData sync = LevelSyncData.get(player.m_20194_());
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(player.m_20194_());
        PlayerVaultStats stats = statsData.getVaultStats(player);
        int level = stats.getVaultLevel(), exp = stats.getExp();
        int skill = stats.getUnspentSkillPoints(), expertise = stats.getUnspentExpertisePoints();
        // The player is the team's only member, with both the shared level and the last synced
        // level at level + 2; at level 10 the login should leave 12.
        LevelSyncData.LevelSyncTeam team = new LevelSyncData.LevelSyncTeam();
        team.members.add(new PlayerReference(player));
        team.sharedLevel = level + 2;
        team.lastSyncedLevels.put(player.m_142081_(), level + 2);
        Field teams = LevelSyncData.class.getDeclaredField("teams");
        teams.setAccessible(true);
        List<LevelSyncData.LevelSyncTeam> list = (List<LevelSyncData.LevelSyncTeam>) teams.get(sync);
        list.add(team);
        try {
            // The flag is reset first, so the later check passes only if the login handler set it
            // again.
            statsData.m_77760_(false);

            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

            assertEquals(level + 2, stats.getVaultLevel());
            assertTrue(statsData.m_77764_(), "the level the team gave is written on the next save");
        } finally {
            // Level, exp, skill points and expertise points are all restored, since the login may
            // have changed any of them.
            list.remove(team);
            stats.setLevelAndExp(player.m_20194_(), level, exp);
            stats.setSkillPoints(skill);
            stats.setExpertisePoints(expertise);
        }
    }
}

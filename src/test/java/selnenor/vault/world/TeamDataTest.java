/*
 * Exercises TeamData's persistence and its rules. One test builds a team with the real team
 * commands, writes the data to a file in a temporary folder, reads the file back into a fresh
 * TeamData and compares id, name, sharing, member order and the whole written tag. Another loads a
 * hand-built tag to check how loading repairs older or malformed saves. A third tests name
 * cleaning on its own, and the last checks which teammates count for vault xp sharing. Tests that
 * create teams disband them in finally blocks.
 */
package selnenor.vault.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.util.PlayerReference;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;

import java.io.File;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** TeamData as the world stores it: saved to its file and read back, and the rules its loading applies. */
class TeamDataTest {

    @Test
    void teamsMadeByCommandsSurviveTheSaveFile(@TempDir Path dir) throws Exception {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer me = TestHost.get().getPlayer();
        ServerPlayer mate = HostPlayers.join("FileMate");
        TeamData live = TeamData.get(server);
        try {
            // The three flags after the name choose the sharing kinds; only the second is true
            // here, and the team ends up sharing research alone.
            TestHost.run("/the_vault team create Keepers false true false");
            TestHost.run("/the_vault team invite FileMate");
            HostPlayers.run(mate, "/the_vault team accept HostPlayer");
            // Logging out stamps the member's last-seen time.
            HostPlayers.leave(mate);

            File file = dir.resolve("the_vault_Teams.dat").toFile();
            // The data goes to a file of its own in the temporary folder; the read below takes the
            // compound stored under data in that file.
            live.m_77757_(file);
            TeamData read = new TeamData();
            read.load(NbtIo.m_128937_(file).m_128469_("data"));

            // The team is found through the mate in the read copy and through the host player in
            // the live data, so both members must map to it.
            TeamData.Team team = read.getTeam(mate.m_142081_()).orElseThrow();
            TeamData.Team original = live.getTeam(me.m_142081_()).orElseThrow();
            assertEquals(original.getTeamId(), team.getTeamId());
            assertEquals("Keepers", team.getName());
            assertEquals(Set.of(TeamSharing.RESEARCH), team.getSharing());
            assertEquals(List.of("HostPlayer", "FileMate"), team.getMembers().stream().map(PlayerReference::getName).toList());
            assertTrue(read.areTeammates(me.m_142081_(), mate.m_142081_()));
            // The last-seen stamp is written too: saving the read copy gives the same tag.
            assertEquals(live.m_7176_(new CompoundTag()), read.m_7176_(new CompoundTag()));
        } finally {
            // Only the live data needs cleaning up; the file lives in the temporary folder.
            live.disbandTeam(server, me.m_142081_());
        }
    }

    @Test
    void loadingDropsEmptyTeamsAndFillsWhatOlderSavesLack() {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        ListTag teams = new ListTag();

        // A team as an older save might store it: no name, no sharing list, a repeated member id
        // and a last-seen entry for someone outside the team.
        CompoundTag old = new CompoundTag();
        ListTag members = new ListTag();
        members.add(new PlayerReference(first, "Alpha").serialize());
        members.add(new PlayerReference(second, "Beta").serialize());
        members.add(new PlayerReference(first, "AlphaAgain").serialize());
        old.m_128365_("members", members);
        CompoundTag lastSeen = new CompoundTag();
        lastSeen.m_128356_(second.toString(), 1234L);
        // A last-seen time for a random id that is not a member; the resaved tag is expected to
        // keep only Beta's entry.
        lastSeen.m_128356_(UUID.randomUUID().toString(), 99L);
        old.m_128365_("lastSeen", lastSeen);
        teams.add(old);

        // A named team whose only sharing name is unknown, with one member of its own.
        CompoundTag odd = new CompoundTag();
        odd.m_128359_("name", "Odd");
        ListTag sharing = new ListTag();
        sharing.add(StringTag.m_129297_("no_such_sharing"));
        odd.m_128365_("sharing", sharing);
        ListTag oddMembers = new ListTag();
        UUID third = UUID.randomUUID();
        oddMembers.add(new PlayerReference(third, "Gamma").serialize());
        odd.m_128365_("members", oddMembers);
        teams.add(odd);

        // A team with no members at all; loading drops it, which is why two teams remain.
        CompoundTag empty = new CompoundTag();
        empty.m_128359_("name", "Nobody");
        teams.add(empty);

        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("teams", teams);
        TeamData data = new TeamData();
        data.load(nbt);

        assertEquals(2, data.getAllTeams().size());
        TeamData.Team loaded = data.getTeam(first).orElseThrow();
        // No stored name: named after the first member; no sharing list: vault xp only; a repeated id keeps its first entry.
        assertEquals("Alpha's Team", loaded.getName());
        assertEquals(EnumSet.of(TeamSharing.VAULT_XP), loaded.getSharing());
        assertEquals(List.of("Alpha", "Beta"), loaded.getMembers().stream().map(PlayerReference::getName).toList());
        // The first team in the resaved list is Alpha's, so the order of the loaded list is kept.
        CompoundTag resaved = data.m_7176_(new CompoundTag()).m_128437_("teams", 10).m_128728_(0);
        assertEquals(Set.of(second.toString()), resaved.m_128469_("lastSeen").m_128431_());
        // Unknown sharing names are skipped.
        assertTrue(data.getTeam(third).orElseThrow().getSharing().isEmpty());
        // Gamma's team loads as a separate team, not merged into Alpha's.
        assertFalse(data.areTeammates(first, third));
    }

    /**
     * Inner whitespace runs become one space and the ends are trimmed; a blank name falls back to
     * the founder's name plus 's Team. The 20-character cut can leave a trailing space, as with
     * "The Quick Brown Fox ", which the second trim removes.
     */
    @Test
    void teamNamesAreCleanedAndCut() {
        assertEquals("Red Fox", TeamData.cleanTeamName("  Red \t  Fox  ", "Founder"));
        assertEquals("Founder's Team", TeamData.cleanTeamName("   ", "Founder"));
        // Cut at 20 characters, then trimmed again.
        assertEquals("The Quick Brown Fox", TeamData.cleanTeamName("The Quick Brown Fox Jumps", "Founder"));
    }

    @Test
    void sharingDecidesWhoGetsVaultXp() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer me = TestHost.get().getPlayer();
        ServerPlayer runner = HostPlayers.join("XpRunner");
        TeamData data = TeamData.get(server);
        try {
            // Only the first flag is true, which gives vault xp sharing, unlike the research-only
            // team in the save test.
            TestHost.run("/the_vault team create Sharers true false false");
            TestHost.run("/the_vault team invite XpRunner");
            HostPlayers.run(runner, "/the_vault team accept HostPlayer");
            // Only the runner is listed: the player asked about is left out of their own teammate
            // list.
            assertEquals(List.of(runner.m_142081_()), data.getTeammateIdsSharing(me.m_142081_(), TeamSharing.VAULT_XP));
            assertEquals(List.of(), data.getTeammateIdsSharing(me.m_142081_(), TeamSharing.RESEARCH));
            // Only a teammate in the same run makes it a team run.
            assertTrue(data.getVaultXpTeamInRun(me.m_142081_(), List.of(me.m_142081_(), runner.m_142081_())).isPresent());
            // Alone in the run, the same player gets no team even though their team shares vault
            // xp.
            assertTrue(data.getVaultXpTeamInRun(me.m_142081_(), List.of(me.m_142081_())).isEmpty());
        } finally {
            data.disbandTeam(server, me.m_142081_());
            HostPlayers.leave(runner);
        }
    }
}

/*
 * Checks that firing the login event fills the client's ability, talent, expertise and
 * prestige-power stores from the server's player data. Each client store is first reset to an
 * empty tree, the logged-in event is fired for the host player, and then the skills in each store
 * are counted. Ability and expertise counts must equal the server's own trees, while talents and
 * prestige powers only need to be non-empty.
 */
package selnenor.vault.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientAbilityData;
import selnenor.vault.client.data.ClientExpertiseData;
import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.network.message.KnownPrestigePowersMessage;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.ExpertiseTree;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerExpertisesData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ForgeEventFactory;

/** A player who logs in gets their ability, talent, expertise and prestige trees, which the HUD, shop prices and prestige ladder read. */
class SkillTreesLoginSyncTest {

    @Test
    void loginSendsTheSkillTrees() {
        ServerPlayer player = TestHost.get().getPlayer();
        // The client as it is right after joining: nothing received yet.
        ClientAbilityData.updateAbilities(new AbilityTree());
        ClientTalentData.updateTalents(new TalentTree());
        ClientExpertiseData.updateExpertises(new ExpertiseTree());
        // The prestige store takes a whole message rather than a tree, so an empty tree is wrapped
        // with its flag set to false.
        ClientPrestigePowersData.updatePrestigePowers(new KnownPrestigePowersMessage(new PrestigeTree(), false));

        ForgeEventFactory.firePlayerLoggedIn(player);

        // The always-true filter keeps every skill, so this is the server's total ability count.
        // It is read so the check compares client against server rather than against a fixed
        // number.
        int abilities = PlayerAbilitiesData.get(player.f_8924_).getAbilities(player).getAll(Skill.class, skill -> true).size();
        assertFalse(ClientAbilityData.getTree().getAll(Skill.class, skill -> true).isEmpty());
        // Equal counts alone would pass for two empty trees; the line above rules that out.
        assertEquals(abilities, ClientAbilityData.getTree().getAll(Skill.class, skill -> true).size());
        // Talents and prestige powers are only checked as non-empty, so a partial sync of either
        // would still pass.
        assertFalse(ClientTalentData.getTree().getAll(Skill.class, skill -> true).isEmpty());
        assertEquals(PlayerExpertisesData.get(player.f_8924_).getExpertises(player).getAll(Skill.class, skill -> true).size(),
                ClientExpertiseData.getExpertises().getAll(Skill.class, skill -> true).size());
        assertFalse(ClientPrestigePowersData.getTree().getAll(Skill.class, skill -> true).isEmpty());
    }
}

/*
 * Checks that AbilitySelectSpecializationMessage switches a family's form only while no level of
 * that family is learnt. The test swaps the player's ability tree for a one-family tree built from
 * two dash forms. It calls the message handlers directly with a server-bound context for this
 * player, skipping the network. The finally block puts back the previous tree and resets skill
 * points.
 */
package selnenor.vault.skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.AbilitySelectSpecializationMessage;
import selnenor.vault.skill.ability.effect.DashAbility;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The ability screen's specialize message chooses a form while nothing of the family is learned, and no longer after. */
class AbilitySpecializationTest {

    @Test
    void aSpecializationIsChosenBeforeLearningAndKeptOnceLearned() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerAbilitiesData abilities = PlayerAbilitiesData.get(player.m_183503_());
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        // Kept so the player's real tree can be restored, since the shared player's data outlives
        // the test.
        AbilityTree previous = abilities.getAbilities(player);
        // The handlers read the sender from this context, so they act on this player.
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        try {
            AbilityTree tree = new AbilityTree();
            SpecializedSkill family = new SpecializedSkill(0, 1, 1, List.of(form("test_dash"), form("test_dash_far")));
            family.setId("test_dash_family");
            tree.add(family);
            abilities.setAbilities(player, tree);

            AbilitySelectSpecializationMessage.handle(new AbilitySelectSpecializationMessage("test_dash_family", "test_dash_far"), () -> context);
            assertEquals("test_dash_far", family.getSpecialization().getId());

            stats.addSkillPoints(player, 1);
            AbilityLevelMessage.handle(new AbilityLevelMessage("test_dash_family", true), () -> context);
            // The learnt ability id is the chosen form's id plus the "_1" that form() gives its
            // single tier, proving the far form was the one learnt.
            assertEquals("test_dash_far_1", AbilityTree.getAbility(family).getId());

            // The family now has a learnt level, so this request to go back to the other form must
            // change nothing.
            AbilitySelectSpecializationMessage.handle(new AbilitySelectSpecializationMessage("test_dash_family", "test_dash"), () -> context);
            assertEquals("test_dash_far", family.getSpecialization().getId(), "a learned family keeps its form");
        } finally {
            abilities.setAbilities(player, previous);
            stats.resetSkillPoints(player);
        }
    }

    /**
     * Builds a one-tier form whose only dash ability carries the form id plus "_1", the id the
     * learning check expects.
     */
    private static TieredSkill form(String id) {
        DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
        dash.setId(id + "_1");
        TieredSkill form = new TieredSkill(0, 1, 1, List.of(dash));
        form.setId(id);
        return form;
    }
}

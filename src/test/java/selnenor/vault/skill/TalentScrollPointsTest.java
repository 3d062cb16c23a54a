/*
 * Checks that using a talent scroll learns the talent it names, spends one skill point, shows the
 * points left on the client's vault bar and sets the stats' save flag. A one-tier talent tree is
 * installed and three fresh points are given. A scroll naming that talent is put in the main hand,
 * used, and one tick runs. The finally block restores the held item, empties the talent tree and
 * resets the points.
 */
package selnenor.vault.skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.talent.type.GearAttributeTalent;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 29: a talent scroll spends a skill point; the client is told the points left and the stats are saved. */
class TalentScrollPointsTest {

    @Test
    void scrollLearnSyncsPointsLeft() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        // A single tier granting a health gear attribute. The tier and the talent holding it each
        // get an id, and the scroll's Talent tag names the outer one.
        GearAttributeTalent tier = new GearAttributeTalent(0, 1, 1, ModGearAttributes.HEALTH, 2.0D);
        tier.setId("scroll_health_1");
        TieredSkill talent = new TieredSkill(0, 1, 1, List.of(tier));
        talent.setId("scroll_health");
        TalentTree tree = new TalentTree();
        tree.add(talent);
        PlayerTalentsData.get(player.m_183503_()).setTalents(player, tree);
        // Resetting before adding three makes the expected count independent of earlier tests: 3
        // minus the one point the scroll spends leaves 2.
        stats.resetSkillPoints(player);
        stats.addSkillPoints(player, 3);
        // The held item is kept so the finally block can put it back.
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack scroll = new ItemStack(ModItems.TALENT_SCROLL);
        scroll.m_41784_().m_128359_("Talent", "scroll_health");
        player.m_21008_(InteractionHand.MAIN_HAND, scroll);
        try {
            // The flag is cleared first, so the later check on it passes only if using the scroll
            // sets it again.
            stats.m_77760_(false);
            ModItems.TALENT_SCROLL.m_7203_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            // One tick runs before the checks so the client-side overlay value has been updated
            // when it is read.
            TestHost.get().tick();
            assertEquals(1, talent.getUnmodifiedTier());
            assertEquals(2, stats.getVaultStats(player).getUnspentSkillPoints());
            assertEquals(2, VaultBarOverlay.unspentSkillPoints, "client shows the points left");
            assertTrue(stats.m_77764_(), "spent points are saved");
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, held);
            PlayerTalentsData.get(player.m_183503_()).setTalents(player, new TalentTree());
            stats.resetSkillPoints(player);
        }
    }
}

/*
 * Checks that loading an empty saved build at a Skill Altar refunds the points spent on talents,
 * and that after a tick the client overlay shows the new count. The player gets a one-tier health
 * talent at tier 1, two unspent points, one vault gold to pay the fee, and a saved build named
 * Empty with no picks. The finally block deletes that build and restores the talents, points and
 * vault level.
 */
package selnenor.vault.skill;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.container.SkillAltarContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.network.message.ServerboundSkillAltarMessage;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.builds.SkillBuild;
import selnenor.vault.skill.talent.type.GearAttributeTalent;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerSkillBuildsData;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 31: loading a build at the Skill Altar refunds points; the client is told the points it now has. */
class SkillAltarPointsTest {

    @Test
    void loadedBuildSyncsPointsLeft() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        // The current level is saved so that finally can put it back.
        int level = stats.getVaultStats(player).getVaultLevel();
        stats.setVaultLevel(player, 0); // the altar's fee grows with the level; at level 0 one gold pays it
        GearAttributeTalent tier = new GearAttributeTalent(0, 1, 1, ModGearAttributes.HEALTH, 2.0D);
        tier.setId("altar_health_1");
        TieredSkill talent = new TieredSkill(0, 1, 1, List.of(tier));
        talent.setId("altar_health");
        TalentTree tree = new TalentTree();
        tree.add(talent);
        // The talent is already at tier 1 when the points are set. Loading the empty build refunds
        // its one-point tier, so 2 unspent plus 1 gives the 3 expected below.
        talent.setTier(1, SkillContext.of(player));
        PlayerTalentsData.get(player.m_183503_()).setTalents(player, tree);
        stats.resetSkillPoints(player);
        stats.addSkillPoints(player, 2);
        PlayerSkillBuildsData builds = PlayerSkillBuildsData.get(player.f_8924_);
        SkillBuild empty = builds.add(player.m_142081_(),
                SkillBuild.capture(new AbilityTree(), new TalentTree(), List.of()).withName("Empty")).orElseThrow();
        player.m_150109_().m_36054_(new ItemStack(ModBlocks.VAULT_GOLD));
        try {
            // The altar is built directly on the player's inventory with container id 7, so the
            // gold placed there is what it can take as the fee.
            SkillAltarContainer altar = new SkillAltarContainer(7, player.m_150109_(), BlockPos.f_121853_);
            altar.handleAction(player, ServerboundSkillAltarMessage.Action.LOAD_SKILLS, empty.id(), "");
            TestHost.get().tick();
            assertEquals(3, stats.getVaultStats(player).getUnspentSkillPoints());
            assertEquals(3, VaultBarOverlay.unspentSkillPoints, "client shows the points it now has");
        } finally {
            builds.delete(player.m_142081_(), empty.id());
            PlayerTalentsData.get(player.m_183503_()).setTalents(player, new TalentTree());
            stats.resetSkillPoints(player);
            stats.setVaultLevel(player, level);
        }
    }
}

/*
 * Places a skill altar, uses it on the server, then builds a client SkillAltarContainer from the
 * server menu's f_38840_ and opens SkillAltarScreen over it. Before that, the player is given one
 * learned talent tier. The test clicks the canvas element whose id starts with side:save and
 * expects one more stored build. close deletes every build whose id was not there before and
 * restores the previous talent tree, so builds and talents do not leak into later tests.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.skillaltar.SkillAltarScreen;
import selnenor.vault.container.SkillAltarContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.talent.type.GearAttributeTalent;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerSkillBuildsData;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Gui job 29: Save on the skill altar, with the current build shown, stores the player's build on the server. */
class SkillAltarScreenTest {

    private BlockTestKit kit;
    private PlayerSkillBuildsData data;
    private UUID id;
    private List<String> before;
    private TalentTree talentsBefore;

    @AfterEach
    void close() {
        // The new ids are collected into a list first and only then deleted one at a time, so the
        // deletes do not run while getBuilds is being streamed.
        data.getBuilds(id).stream().map(build -> build.id()).filter(buildId -> !before.contains(buildId)).toList()
                .forEach(buildId -> data.delete(id, buildId));
        // Restores the talents captured before the test replaced them.
        PlayerTalentsData.get(kit.level()).setTalents(kit.player(), talentsBefore);
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    @Test
    void saveStoresTheCurrentBuild() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        id = kit.player().m_142081_();
        data = PlayerSkillBuildsData.get(kit.level().m_142572_());
        before = data.getBuilds(id).stream().map(build -> build.id()).toList();
        // A build is only saved once something is learned: one tier of a talent.
        talentsBefore = PlayerTalentsData.get(kit.level()).getTalents(kit.player());
        GearAttributeTalent tier = new GearAttributeTalent(0, 1, 1, ModGearAttributes.HEALTH, 2.0D);
        tier.setId("altar_health_1");
        TieredSkill talent = new TieredSkill(0, 1, 1, List.of(tier));
        talent.setId("altar_health");
        TalentTree talents = new TalentTree();
        talents.add(talent);
        // The talent has a single tier and is set to tier 1, so exactly one tier counts as
        // learned.
        talent.setTier(1, SkillContext.of(kit.player()));
        PlayerTalentsData.get(kit.level()).setTalents(kit.player(), talents);
        BlockPos pos = kit.place(ModBlocks.SKILL_ALTAR);
        kit.use(pos);
        SkillAltarContainer served = (SkillAltarContainer) kit.player().f_36096_;
        Inventory inventory = ClientSide.joinLocalPlayer().m_150109_();
        // The client menu reuses f_38840_ from the served menu so that the two sides match.
        SkillAltarContainer menu = new SkillAltarContainer(served.f_38840_, inventory, pos);
        SkillAltarScreen screen = ClientSide.open(new SkillAltarScreen(menu, inventory, new TextComponent("Skill Altar")));
        // The screen is drawn once, so the canvas has a rendered frame before CanvasHits searches
        // it.
        ClientSide.draw(screen);

        CanvasHits.click(screen, "side:save");

        // Exactly one more build shows that Save added the current build instead of replacing an
        // existing one.
        assertEquals(before.size() + 1, data.getBuilds(id).size());
    }
}

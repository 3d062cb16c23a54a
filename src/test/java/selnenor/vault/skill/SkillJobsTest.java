package selnenor.vault.skill;

import com.google.gson.JsonObject;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.network.message.TalentLevelMessage;
import selnenor.vault.network.message.ServerboundPrestigeLearnMessage;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.builds.SkillBuild;
import selnenor.vault.skill.builds.SkillBuildShareString;
import selnenor.vault.skill.prestige.BountyDoubleRewardPrestigePower;
import selnenor.vault.skill.prestige.PrestigeLadder;
import selnenor.vault.skill.talent.type.GearAttributeTalent;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerGreedData;
import selnenor.vault.world.data.PlayerPrestigePowersData;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Talents, prestige powers and skill builds (jobs 29-31 of items-gear-skills). The shipped talent and prestige configs
 * hold no entries, so the trees are given to the player as the config would load them.
 */
class SkillJobsTest {

    @BeforeAll
    static void start() {
        TestHost.get();
    }

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    static PlayerVaultStatsData stats() {
        return PlayerVaultStatsData.get(player().m_183503_());
    }

    static NetworkEvent.Context context() {
        return new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player());
    }

    static void talent(String id, boolean upgrade) {
        NetworkEvent.Context context = context();
        TalentLevelMessage.handle(new TalentLevelMessage(id, upgrade), () -> context);
    }

    /** A two-tier health talent: tier 1 for one point, tier 2 for two points from vault level 5. */
    static TieredSkill healthTalent() {
        GearAttributeTalent first = new GearAttributeTalent(0, 1, 1, ModGearAttributes.HEALTH, 2.0D);
        first.setId("test_health_1");
        GearAttributeTalent second = new GearAttributeTalent(5, 2, 1, ModGearAttributes.HEALTH, 4.0D);
        second.setId("test_health_2");
        TieredSkill talent = new TieredSkill(0, 1, 1, List.of(first, second));
        talent.setId("test_health");
        return talent;
    }

    /** A prestige power on the given ladder tier, read the way the config reads it. */
    static TieredSkill power(String id, int tier) {
        BountyDoubleRewardPrestigePower power = new BountyDoubleRewardPrestigePower(0, 0, 0, 0.5F);
        JsonObject json = power.writeJson().orElseThrow();
        json.addProperty("tier", tier);
        power.readJson(json);
        power.setId(id + "_1");
        TieredSkill tiered = new TieredSkill(0, 0, 0, List.of(power));
        tiered.setId(id);
        return tiered;
    }

    /** The learn message as the server decodes it off the wire. */
    static ServerboundPrestigeLearnMessage learnMessage(String powerId) {
        net.minecraft.network.FriendlyByteBuf buffer = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        buffer.m_130130_(1);
        buffer.m_130070_(powerId);
        return ServerboundPrestigeLearnMessage.decode(buffer);
    }

    @AfterEach
    void restore() {
        PlayerTalentsData.get(player().m_183503_()).setTalents(player(), new TalentTree());
        PlayerPrestigePowersData.get(player().m_183503_()).setPrestige(player(), new PrestigeTree());
        stats().resetSkillPoints(player());
        stats().resetKnowledge(player());
        stats().setVaultLevel(player(), 0);
        PlayerGreedData.get(player().m_20194_()).get(player().m_142081_()).setCompletedHerald(false);
    }

    // Job 29: a talent is raised tier by tier through the level message, each tier at its level and price, and a
    // downgrade refunds the tier's price.
    @Test
    void talentIsLevelledAndRegrettedByMessage() {
        TieredSkill talent = healthTalent();
        TalentTree tree = new TalentTree();
        tree.add(talent);
        PlayerTalentsData.get(player().m_183503_()).setTalents(player(), tree);
        stats().addSkillPoints(player(), 3);

        talent("test_health", true);
        talent("test_health", true);
        assertEquals(1, talent.getUnmodifiedTier(), "tier 2 needs vault level 5");
        assertEquals(2, stats().getVaultStats(player()).getUnspentSkillPoints());

        stats().setVaultLevel(player(), 5);
        talent("test_health", true);
        assertEquals(2, talent.getUnmodifiedTier());
        assertEquals(0, stats().getVaultStats(player()).getUnspentSkillPoints());
        assertTrue(talent.getChild().isUnlocked());

        talent("test_health", false);
        assertEquals(1, talent.getUnmodifiedTier());
        assertEquals(2, stats().getVaultStats(player()).getUnspentSkillPoints());
    }

    // Job 30: once the ladder is open, the learn message buys the planned powers and charges their knowledge.
    @Test
    void prestigePowersAreBoughtWithKnowledge() {
        PrestigeTree tree = new PrestigeTree();
        tree.add(power("test_bounty", 1));
        PlayerPrestigePowersData data = PlayerPrestigePowersData.get(player().m_183503_());
        data.setPrestige(player(), tree);
        int price = ModConfigs.PRESTIGE_POWERS.getLadder().getTierPrice(1);
        stats().refundKnowledgePoints(player(), price);

        // sealed below the ladder's level: nothing is bought
        NetworkEvent.Context context = context();
        ServerboundPrestigeLearnMessage.handle(learnMessage("test_bounty"), () -> context);
        assertTrue(PrestigeLadder.getLearnedPowerIds(data.getPowers(player())).isEmpty());

        stats().setVaultLevel(player(), ModConfigs.PRESTIGE_POWERS.getLadder().getUnlockLevel());
        PlayerGreedData.get(player().m_20194_()).get(player().m_142081_()).setCompletedHerald(true);
        ServerboundPrestigeLearnMessage.handle(learnMessage("test_bounty"), () -> context);
        assertEquals(java.util.Set.of("test_bounty"), PrestigeLadder.getLearnedPowerIds(data.getPowers(player())));
        assertEquals(0, stats().getVaultStats(player()).getUnspentKnowledgePoints());
    }

    // Job 30: the ladder's rules: a tier opens only with more owned below it, prices rise per power owned on the tier,
    // and a plan beyond the knowledge at hand is refused as a whole.
    @Test
    void prestigeLadderRules() {
        var ladder = ModConfigs.PRESTIGE_POWERS.getLadder();
        PrestigeTree tree = new PrestigeTree();
        tree.add(power("a", 1));
        tree.add(power("b", 1));
        tree.add(power("c", 2));
        var open = new PrestigeLadder.UnlockProgress(ladder.getUnlockLevel(), true);
        int plenty = 1_000_000;

        assertFalse(PrestigeLadder.checkPlan(ladder, tree, open, plenty, List.of("c")).isAccepted());
        assertTrue(PrestigeLadder.checkPlan(ladder, tree, open, plenty, List.of("a", "c")).isAccepted());

        int first = PrestigeLadder.getPrice(ladder, 1, 0);
        int second = PrestigeLadder.getPrice(ladder, 1, 1);
        assertTrue(second > first);
        assertEquals(first + second, PrestigeLadder.checkPlan(ladder, tree, open, plenty, List.of("a", "b")).totalPrice());
        assertFalse(PrestigeLadder.checkPlan(ladder, tree, open, first + second - 1, List.of("a", "b")).isAccepted());
        // the shipped ladder also wants the Herald done
        assertFalse(PrestigeLadder.checkPlan(ladder, tree, new PrestigeLadder.UnlockProgress(ladder.getUnlockLevel(), false),
                plenty, List.of("a")).isAccepted());
    }

    // Job 31: a build captured from the learned trees survives the share string; other text is refused with its reason.
    @Test
    void skillBuildSharedAsTextReadsBackTheSamePicks() {
        TieredSkill talent = healthTalent();
        TalentTree talents = new TalentTree();
        talents.add(talent);
        talent.setTier(1, selnenor.vault.skill.base.SkillContext.of(player()));
        SkillBuild build = SkillBuild.capture(new AbilityTree(), talents, List.of("greed_node")).withName("Tank");

        SkillBuildShareString.Decoded decoded = SkillBuildShareString.decode(SkillBuildShareString.encode(build));
        assertTrue(decoded.isValid(), decoded.error());
        assertTrue(decoded.build().sameSkillsAs(build));
        assertTrue(decoded.build().sameGreedAs(build));
        assertEquals(1, decoded.build().talentTier("test_health"));
        assertEquals("Tank", decoded.build().name());

        assertEquals(SkillBuildShareString.ERROR_EMPTY, SkillBuildShareString.decode("  ").error());
        assertEquals(SkillBuildShareString.ERROR_OLD_FORMAT, SkillBuildShareString.decode("a;b;c").error());
        assertEquals(SkillBuildShareString.ERROR_NOT_A_BUILD, SkillBuildShareString.decode("hello").error());
    }
}

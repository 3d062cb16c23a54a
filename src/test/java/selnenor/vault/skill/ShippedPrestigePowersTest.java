/*
 * Checks against the shipped prestige config that a power learned through
 * ServerboundPrestigeLearnMessage is recorded, and that after the next tick it doubles the
 * player's attribute value. The test first meets the ladder's conditions: the vault level at the
 * unlock level, the Herald completed, and knowledge equal to the tier 1 price. restore undoes all
 * of these and removes the modifier after each test, because this player is the same TestHost
 * player that SkillJobsTest uses.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.ServerboundPrestigeLearnMessage;
import selnenor.vault.skill.prestige.PrestigeLadder;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.world.data.PlayerGreedData;
import selnenor.vault.world.data.PlayerPrestigePowersData;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 30 with the prestige tree the mod ships: its power is bought on the ladder and, once learned, works on the
 * next player tick.
 */
class ShippedPrestigePowersTest {
    /** The modifier id MovementSpeedMultiplierPrestigePower puts on the player's speed. */
    private static final UUID SPEED_MODIFIER = UUID.fromString("a3f2c8d1-7e4b-4f9a-b6d5-e8c1f0a2b3d4");

    @AfterEach
    void restore() {
        ServerPlayer player = SkillJobsTest.player();
        PlayerPrestigePowersData.get(player.m_183503_()).setPrestige(player, new PrestigeTree());
        // The modifier is removed by its id, so restore works whether or not the power ever
        // applied it.
        player.m_21051_(Attributes.f_22279_).m_22120_(SPEED_MODIFIER);
        SkillJobsTest.stats().resetKnowledge(player);
        SkillJobsTest.stats().setVaultLevel(player, 0);
        PlayerGreedData.get(player.m_20194_()).get(player.m_142081_()).setCompletedHerald(false);
    }

    @Test
    void theShippedPowerIsBoughtAndSpeedsThePlayerUp() {
        ServerPlayer player = SkillJobsTest.player();
        PlayerPrestigePowersData data = PlayerPrestigePowersData.get(player.m_183503_());
        data.setPrestige(player, ModConfigs.PRESTIGE_POWERS.get().orElseThrow().copy());
        var ladder = ModConfigs.PRESTIGE_POWERS.getLadder();
        SkillJobsTest.stats().setVaultLevel(player, ladder.getUnlockLevel());
        PlayerGreedData.get(player.m_20194_()).get(player.m_142081_()).setCompletedHerald(true);
        // Knowledge is set to exactly the ladder's tier 1 price before the learn message is
        // handled.
        SkillJobsTest.stats().refundKnowledgePoints(player, ladder.getTierPrice(1));

        NetworkEvent.Context context = SkillJobsTest.context();
        ServerboundPrestigeLearnMessage.handle(SkillJobsTest.learnMessage("movement_speed"), () -> context);
        assertEquals(Set.of("movement_speed"), PrestigeLadder.getLearnedPowerIds(data.getPowers(player)));

        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        TestHost.get().tick();
        // The computed value must be the base value times two; for example, a base of 0.1 must
        // become 0.2. The tick comes first because the power is expected to act on a player tick.
        assertEquals(2.0 * speed.m_22115_(), speed.m_22135_(), 1e-6);
    }
}

/*
 * Buys greed nodes by handling unlock messages at a raised tier, then reads their effects through
 * the game's own paths. These are the damage a mob takes from a direct hit, Forge's critical-hit
 * hook, attribute values, mana regeneration, dig speed and the attribute snapshot. buy asserts
 * that every node was learned, so a refused purchase fails there and not as a wrong number later.
 * forget clears the nodes and restores the tier after each test.
 */
package selnenor.vault.greed;

import selnenor.vault.TestHost;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.mana.Mana;
import selnenor.vault.network.message.GreedUnlockNodeMessage;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player who buys greed nodes gets their stats: the ids the nodes grant are registered and read. */
class GreedNodeStatsTest {

    private final ServerPlayer player = TestHost.get().getPlayer();
    private final PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());
    private final int tierBefore = greed.getGreedTier(player);

    private void buy(String... nodes) {
        greed.setGreedTier(player, 20);
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        for (String node : nodes) {
            GreedUnlockNodeMessage.handle(new GreedUnlockNodeMessage(node), () -> context);
        }
        TestHost.get().tick(); // the snapshot is rebuilt on the next tick
        assertTrue(greed.getGreedTree(player).getLearnedNodes().containsAll(List.of(nodes)));
    }

    @AfterEach
    void forget() {
        greed.replaceLearnedNodes(player, List.of());
        greed.setGreedTier(player, tierBefore);
        TestHost.get().tick();
    }

    @Test
    void combatNodesRaiseDamageToTheirMobsCritsAndVanillaStats() {
        TestHost.get().tick(); // a snapshot rebuild another test left pending
        // Baselines are taken before buying, each on a fresh mob of the same type, so each later
        // hit is compared against the same kind of mob without nodes.
        float dweller = hit(EntityType.f_20493_.m_20615_(player.m_183503_()));
        float tank = hit(EntityType.f_20518_.m_20615_(player.m_183503_()));
        double speed = player.m_21133_(Attributes.f_22283_);
        double reach = player.m_21133_(ForgeMod.REACH_DISTANCE.get());
        buy("offensive_root", "off_t1_dweller", "off_t1_tank", "off_t1_atk_ap", "off_t1_crit", "off_t1_crit_2", "off_t1_atk_speed",
                "defensive_root", "def_t1_knockback", "utility_root", "util_t1_cooldown", "util_t1_reach");
        // +6% from off_t1_atk_ap on every hit, +10% more on the node's kind of mob
        assertEquals(dweller * 1.16F, hit(EntityType.f_20493_.m_20615_(player.m_183503_())), 0.01F, "a vindicator is a dweller");
        assertEquals(tank * 1.16F, hit(EntityType.f_20518_.m_20615_(player.m_183503_())), 0.01F, "a ravager is a tank");
        int crits = 0;
        // 400 samples of a 4% chance average 16; the bounds allow for chance but fail a chance of
        // zero or of 10% and more.
        for (int i = 0; i < 400; i++) {
            crits += ForgeHooks.getCriticalHit(player, player, false, 1.0F) != null ? 1 : 0;
        }
        assertTrue(crits > 0 && crits < 40, "a 4% crit chance: " + crits);
        assertEquals(speed * 1.03, player.m_21133_(Attributes.f_22283_), 1e-6);
        // 0.2 is checked as an absolute value, so it relies on the player having none of this
        // attribute before the nodes are bought.
        assertEquals(0.2, player.m_21133_(Attributes.f_22278_), 1e-6);
        assertEquals(reach + 0.5, player.m_21133_(ForgeMod.REACH_DISTANCE.get()), 1e-6);
    }

    @Test
    void utilityNodesRegenerateManaAndMineFaster() {
        TestHost.get().tick();
        float plain = Mana.getRegenPerTick(player);
        float dig = player.getDigSpeed(Blocks.f_50069_.m_49966_(), player.m_142538_());
        buy("utility_root", "util_t1_mana_regen", "util_t1_mana_regen_2", "util_t1_movement", "util_t1_mining_speed");
        // The bought nodes together must give 1.2 times the base regeneration; for example, 0.05
        // per tick would become 0.06.
        assertEquals(plain * 1.2F, Mana.getRegenPerTick(player), 1e-6F);
        assertEquals(dig * 1.05F, player.getDigSpeed(Blocks.f_50069_.m_49966_(), player.m_142538_()), 1e-6F);
    }

    @Test
    void theCritMultiplierNodeMakesCritsHitHarderAndLeavesTheCritChance() {
        TestHost.get().tick();
        buy("offensive_root", "off_t1_atk_ap", "off_t1_crit", "off_t2_crit_multi");
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
        float chance = snapshot.getAttributeValue(ModGearAttributes.CRITICAL_HIT_CHANCE, VaultGearAttributeTypeMerger.floatSum());
        // The summed chance must be exactly 0.02 with the multiplier node bought, so that node
        // must add nothing to the chance.
        assertEquals(0.02F, chance, 1e-6F);
        snapshot.addAttributeValue("test", ModGearAttributes.CRITICAL_HIT_CHANCE, 1.0F - chance); // every hit a crit
        // With the chance raised to 1 the hook returns a crit, so getDamageModifier is read
        // without a null check; 1.6 is the multiplier expected with the node.
        assertEquals(1.6F, ForgeHooks.getCriticalHit(player, player, false, 1.0F).getDamageModifier(), 1e-6F);
    }

    /** Damage the mob takes from the player's direct melee hit of 10 (before its other modifiers, the same each time). */
    private float hit(LivingEntity mob) {
        mob.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        float health = mob.m_21223_();
        // Health is read just before a fixed hit of 10, so the return value is exactly this hit's
        // damage and the baseline and node readings can be compared.
        mob.m_6469_(DamageSource.m_19344_(player), 10.0F);
        return health - mob.m_21223_();
    }
}

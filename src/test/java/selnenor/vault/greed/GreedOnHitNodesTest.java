/*
 * Buys twelve offensive greed nodes for the host's player through the same unlock message a client
 * would send, then checks each on-hit effect in turn against two villagers spawned beside him. The
 * chances the nodes give are read from the player's attribute snapshot and zeroed by set, so only
 * the effect under test can fire. hit measures the health one melee hit of 2 takes from a freshly
 * healed mob, and the first plain hit serves as the baseline for later checks. The fields capture
 * the tier before the test so that forget can restore the tier, learned nodes, villagers and
 * health afterwards.
 */
package selnenor.vault.greed;

import selnenor.vault.TestHost;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.network.message.GreedUnlockNodeMessage;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A player who buys the greed tree's offensive on-hit nodes leeches, stuns, sweeps, shocks and double hits on his melee hits. */
class GreedOnHitNodesTest {

    private final ServerPlayer player = TestHost.get().getPlayer();
    private final PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());
    /**
     * Read when the test instance is built, before the test changes the tier, so forget can put
     * this exact value back.
     */
    private final int tierBefore = greed.getGreedTier(player);
    /**
     * struck is offset by 2 and near by 3 on the same axis, so near stands 1 block beyond struck,
     * on the far side from the player.
     */
    private final Villager struck = spawn(2), near = spawn(3);

    @AfterEach
    void forget() {
        // Nodes are cleared before the tier is restored, and both happen before the mobs go.
        greed.replaceLearnedNodes(player, List.of());
        greed.setGreedTier(player, tierBefore);
        struck.m_146870_();
        near.m_146870_();
        player.m_21153_(player.m_21233_());
        // One tick lets the host act on the removals and the reset before the next test runs.
        TestHost.get().tick();
    }

    @Test
    void offensiveNodesLeechStunSweepShockAndDoubleHit() {
        // Tier 20 is set before any node is bought, so every unlock below is made at that tier.
        greed.setGreedTier(player, 20);
        // A context with the player as sender and a server-bound direction, as if the packet had
        // come from his client.
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        // One message is sent per node, in this order, with the root first.
        for (String node : List.of("offensive_root", "off_t1_atk_ap", "off_t1_crit", "off_t2_flat_atk_ap", "off_t2_double_hit", "off_t1_dweller",
                "off_t1_leech", "off_t2_stun", "off_t2_sweep", "off_t1_dungeon", "off_t1_assassin", "off_t2_shock")) {
            GreedUnlockNodeMessage.handle(new GreedUnlockNodeMessage(node), () -> context);
        }
        // One tick passes before the chances are read, so they come from the snapshot as it stands
        // after the purchases.
        TestHost.get().tick();
        // the bought nodes give their chances; each is set to none, then made sure in its turn
        assertEquals(0.02F, set(ModGearAttributes.ON_HIT_STUN, 0.0F), 1e-6F);
        assertEquals(0.05F, set(ModGearAttributes.SWEEPING_HIT_CHANCE, 0.0F), 1e-6F);
        assertEquals(0.03F, set(ModGearAttributes.SHOCKING_HIT_CHANCE, 0.0F), 1e-6F);
        assertEquals(0.01F, set(ModGearAttributes.DOUBLE_HIT_CHANCE, 0.0F), 1e-6F);
        // Health is set to 10 so the leech heal can show. If plain came out as 4, health should
        // then read 10.04.
        player.m_21153_(10.0F);
        // Every proc chance is zero here, so this is the bare damage the later double-hit check
        // compares against.
        float plain = hit(struck);
        assertEquals(10.0F + plain * 0.01F, player.m_21223_(), 1e-5F, "1% leech heals a hundredth of the hit");
        // The stun chance is still zero, so this hit must not stun.
        assertFalse(struck.m_21023_(ModEffects.NO_AI));
        set(ModGearAttributes.ON_HIT_STUN, 1.0F);
        hit(struck);
        assertTrue(struck.m_21023_(ModEffects.NO_AI), "stunned");
        // With the sweep chance still at zero, the neighbour has taken no damage yet.
        assertEquals(near.m_21233_(), near.m_21223_());
        set(ModGearAttributes.SWEEPING_HIT_CHANCE, 1.0F);
        hit(struck);
        assertTrue(near.m_21223_() < near.m_21233_(), "the sweep reaches the mob beside");
        set(ModGearAttributes.SWEEPING_HIT_CHANCE, 0.0F);
        // The sweep is switched off and near healed, so any damage near shows in the shock check
        // can only come from the mob thrown into it.
        near.m_21153_(near.m_21233_());
        set(ModGearAttributes.DOUBLE_HIT_CHANCE, 1.0F);
        // With the chance at 1.0 every hit doubles. A plain of 4 must now read 8 within 1e-4.
        assertEquals(plain * 2.0F, hit(struck), 1e-4F, "a double hit lands twice");
        set(ModGearAttributes.SHOCKING_HIT_CHANCE, 1.0F);
        hit(struck);
        // The shocked mob needs ticks to travel into its neighbour, so this waits up to 10 ticks
        // and stops as soon as near loses health.
        for (int i = 0; i < 10 && near.m_21223_() == near.m_21233_(); i++) TestHost.get().tick();
        assertTrue(near.m_21223_() < near.m_21233_(), "the shocked mob flies into the one behind it");
    }

    private Villager spawn(double dx) {
        // Creates a villager in the player's level at his position, offset by dx on the first
        // coordinate, then adds it to the level.
        Villager villager = EntityType.f_20492_.m_20615_(player.m_183503_());
        villager.m_6027_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_());
        player.m_183503_().m_7967_(villager);
        return villager;
    }

    /** Sets the player's chance in his snapshot (until it is next rebuilt); returns the chance it had. */
    private float set(VaultGearAttribute<Float> attribute, float chance) {
        var snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
        float had = snapshot.getAttributeValue(attribute, VaultGearAttributeTypeMerger.floatSum());
        // Adds the difference under the "test" key so the floatSum total becomes chance. For
        // example, had 0.02 and chance 0 adds -0.02.
        snapshot.addAttributeValue("test", attribute, chance - had);
        return had;
    }

    /** The health the healed mob loses to the player's melee hit of 2. */
    private float hit(LivingEntity mob) {
        mob.f_19802_ = 0;
        mob.m_21153_(mob.m_21233_());
        mob.m_6469_(DamageSource.m_19344_(player), 2.0F);
        // Because the mob was healed to full first, max minus current is this hit's damage alone;
        // a double hit shows as twice that amount.
        return mob.m_21233_() - mob.m_21223_();
    }
}

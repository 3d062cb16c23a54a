/*
 * Learns seventeen nodes across the offensive and defensive branches in one batch message, decoded
 * from a buffer written the way a client would write it. It then checks the XP gain and imbuement
 * helpers and the cryonic focus's lock modification. The snapshot is refreshed by hand so the
 * helpers see the new attributes without waiting for a tick. The finally block refunds every node,
 * restores the tier and refreshes again, so the shared player gets back his old state even when an
 * assertion fails.
 */
package selnenor.vault.greed;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;
import selnenor.vault.network.message.ServerboundGreedTreeLearnMessage;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** The XP gain, imbuement chance and cryonic focus greed nodes, once learned, give the effects their names say. */
class GreedSpecialNodesTest {

    @Test
    void learnedSpecialNodesGiveXpImbuementChanceAndTheLegendaryFreeze() {
        BlockTestKit kit = new BlockTestKit();
        ServerPlayer player = kit.player();
        PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());
        // The tier is kept so the finally block can restore it.
        int tier = greed.getGreedTier(player);
        List<String> path = List.of(
                "offensive_root", "off_t1_dweller", "off_t1_leech", "off_t2_stun", "off_t1_aoe", "off_t3_imbuement",
                "off_t1_dungeon", "off_t1_assassin", "off_t2_shock", "off_t1_atk_ap_3", "off_t3_cryonic",
                "defensive_root", "def_t1_knockback", "def_t1_thorns", "def_t2_thorns_dmg", "def_t1_knockback_2", "def_t3_xp_gain");
        try {
            greed.setGreedTier(player, 10);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            // The buffer holds the count and then each id with a limit of 64, the layout decode
            // reads back.
            buffer.m_130130_(path.size());
            path.forEach(id -> buffer.m_130072_(id, 64));
            NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
            ServerboundGreedTreeLearnMessage.handle(ServerboundGreedTreeLearnMessage.decode(buffer), () -> context);
            // containsAll only requires these seventeen nodes; any others already unlocked are
            // allowed.
            assertTrue(greed.getUnlockedNodes(player.m_142081_()).containsAll(path));
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player); // as the next tick does

            assertEquals(0.1F, GreedNodeHelper.getXpGainMultiplier(player), 1.0E-4F);
            // A base chance of 0.5 comes back as 0.6 with the learned nodes.
            assertEquals(0.6F, GreedNodeHelper.getImbuementSuccessChance(player, 0.5F), 1.0E-4F);

            // An unaimed cryonic focus now always freezes the gear's legendary affix.
            ItemStack sword = new ItemStack(ModItems.SWORD);
            VaultGearData data = VaultGearData.read(sword);
            // The item level is written onto the stack before it is used.
            data.setItemLevel(20);
            data.write(sword);
            player.m_21008_(InteractionHand.MAIN_HAND, sword);
            sword.m_41682_(kit.level(), player, InteractionHand.MAIN_HAND); // identifies it
            // A copy of the held result is kept and the hand emptied, so the sword stays out of
            // the player's hand after the test.
            ItemStack gear = player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            VaultGearData identified = VaultGearData.read(gear);
            // Two lines: a plain prefix and a legendary suffix. The focus must pick the legendary
            // one.
            identified.addModifier(VaultGearModifier.AffixType.PREFIX, new VaultGearModifier<>(ModGearAttributes.ATTACK_DAMAGE, 1.0F), true);
            identified.addModifier(VaultGearModifier.AffixType.SUFFIX, new VaultGearModifier<>(ModGearAttributes.ATTACK_SPEED, 0.1F)
                    .addCategory(VaultGearModifier.AffixCategory.LEGENDARY), true);
            identified.write(gear);
            // Eight seeds guard against luck: if the focus chose evenly between the two lines, all
            // eight landing on the legendary one would happen 1 time in 256.
            for (int seed = 0; seed < 8; seed++) {
                // Each seed works on a fresh copy, so earlier locks don't carry over.
                ItemStack frozen = gear.m_41777_();
                assertTrue(ModGearModifications.LOCK_MODIFIER.doModification(frozen, new ItemStack(ModItems.CRYONIC_FOCUS), player, new Random(seed)).success());
                // Takes the first line that carries the FROZEN category after the modification.
                VaultGearModifier<?> line = VaultGearData.read(frozen).getModifiersFulfilling(modifier -> modifier.hasCategory(VaultGearModifier.AffixCategory.FROZEN)).get(0);
                assertTrue(line.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY));
            }
        } finally {
            // The refund covers every node of the player's tree, not only the path above.
            greed.refundAllNodes(player, greed.getGreedTree(player), "test over");
            greed.setGreedTier(player, tier);
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
            kit.clear();
        }
    }
}

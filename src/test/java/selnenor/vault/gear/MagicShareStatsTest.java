/*
 * Measures PlayerHeadlineStats.magicDamageTakenShare first as the player stands, then with swords
 * whose added MAGIC_RESISTANCE prefix is 10 and then 40. The share must be exactly 1 at first and
 * must fall strictly at each step. The private static PlayerHeadline.effectiveHealthTooltip is
 * then called by reflection, and one of its lines must end with the 40-resistance share as a
 * rounded percentage. The finally block resets MAIN_HAND and refreshes the snapshot, so the
 * resistance sword does not carry into later tests.
 */
package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.player.stats.PlayerHeadline;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.calc.PlayerHeadlineStats;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The stats screen's magic damage taken share is 1 with no magic resistance and falls as it rises. */
class MagicShareStatsTest {

    @Test
    void theStatsScreensMagicShareFallsAsMagicResistanceRises() throws ReflectiveOperationException {
        ServerPlayer player = TestHost.get().getPlayer();
        try {
            // none is read before any sword is wielded, so the equality to 1.0 depends on the
            // player starting with no magic resistance.
            float none = PlayerHeadlineStats.of(player).magicDamageTakenShare();
            float some = wieldingMagicResistance(player, 10);
            // The second call puts a new sword in hand, so more comes from the 40 line plus that
            // sword's own rolled lines and not from 10 plus 40.
            float more = wieldingMagicResistance(player, 40);
            assertEquals(1.0F, none);
            assertTrue(some < 1.0F && more < some, none + " " + some + " " + more);
            // The method is looked up by name and by its PlayerHeadlineStats parameter and made
            // accessible. invoke gets null as the target, which works because the method is
            // static.
            Method tooltip = PlayerHeadline.class.getDeclaredMethod("effectiveHealthTooltip", PlayerHeadlineStats.class);
            tooltip.setAccessible(true);
            List<?> lines = (List<?>) tooltip.invoke(null, PlayerHeadlineStats.of(player));
            // The expected suffix is the share times 100, rounded. For example, a share of 0.8
            // must appear as a line ending "(80% taken)".
            assertTrue(lines.stream().anyMatch(line -> ((Component) line).getString().endsWith("(" + Math.round(more * 100) + "% taken)")), lines.toString());
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
        }
    }

    /** The share the stats screen shows with a sword of that much magic resistance in hand. */
    private static float wieldingMagicResistance(ServerPlayer player, int resistance) {
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        data.setItemLevel(PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player).getVaultLevel());
        data.write(sword);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        sword.m_41682_(player.m_183503_(), player, InteractionHand.MAIN_HAND); // identifies it
        sword = player.m_21120_(InteractionHand.MAIN_HAND);
        data = VaultGearData.read(sword);
        // addModifier adds the resistance next to the lines rolled by m_41682_ rather than
        // replacing them, with the flag passed as true.
        data.addModifier(VaultGearModifier.AffixType.PREFIX, new VaultGearModifier<>(ModGearAttributes.MAGIC_RESISTANCE, resistance), true);
        data.write(sword);
        AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
        return PlayerHeadlineStats.of(player).magicDamageTakenShare();
    }
}

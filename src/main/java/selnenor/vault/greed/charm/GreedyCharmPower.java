/*
 * Turns the greedy charm into combat numbers. recordWorn multiplies the charm's per-reputation
 * rates by the player's total reputation and stores both products on the attribute snapshot. The
 * two multiplier methods later read those stored values back from the player's current snapshot.
 */
package selnenor.vault.greed.charm;

import selnenor.vault.item.gear.GreedyCharmItem;
import selnenor.vault.item.gear.VaultCharmItem;
import selnenor.vault.item.gear.VaultUsesHelper;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerReputationData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class GreedyCharmPower {

    private GreedyCharmPower() {
    }

    public static void recordWorn(ServerPlayer player, AttributeSnapshot snapshot) {
        // A missing charm falls back to the empty stack, whose item is not a GreedyCharmItem, so
        // the early return covers it.
        ItemStack charm = VaultCharmItem.getCharm(player).orElse(ItemStack.f_41583_);
        if (!(charm.m_41720_() instanceof GreedyCharmItem) || !VaultUsesHelper.isUsable(charm, player)) {
            return;
        }

        int reputation = PlayerReputationData.getTotalReputation(player.m_142081_());
        // Both values grow linearly with reputation; for example, a rate of 0.01 at 30 reputation
        // stores 0.3.
        snapshot.setGreedyCharm(
                GreedyCharmItem.getDamagePerReputation(charm) * reputation,
                GreedyCharmItem.getDamageTakenPerReputation(charm) * reputation
        );
    }

    public static float damageMultiplier(ServerPlayer player) {
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
        // A negative bonus is clamped to zero, so the result never drops below 1.0; a bonus of 0.3
        // gives 1.3.
        return 1.0F + Math.max(0.0F, snapshot.getGreedyCharmDamageBonus());
    }

    /**
     * For example, a stored reduction of 0.25 gives 0.75, and 1.5 clamps to 1, giving 0.
     */
    public static float damageTakenMultiplier(ServerPlayer player) {
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);

        // the reduction is a share of the incoming damage, kept within 0..1
        float reduction = Mth.m_14036_(snapshot.getGreedyCharmDamageTakenReduction(), 0.0F, 1.0F);

        // therefore the incoming damage multiplier is (1.0 - reduction)
        return 1.0F - reduction;
    }
}

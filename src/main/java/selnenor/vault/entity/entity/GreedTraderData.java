package selnenor.vault.entity.entity;

import selnenor.vault.init.ModItems;
import selnenor.vault.util.InventoryUtil;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The greed coins a player pays the greed trader, greed tree and greed challenges with: the coin
 * stacks in the player's inventory.
 */
public class GreedTraderData {

    private GreedTraderData() {
    }

    /** Every greed coin in the player's inventory. */
    public static int getGreedCoinCount(Player player) {
        int count = 0;
        for (InventoryUtil.ItemAccess access : InventoryUtil.findAllItems(player)) {
            if (access.getItem() == ModItems.GREED_COIN) {
                count += access.getStack().m_41613_();
            }
        }
        return count;
    }

    /**
     * Takes amount greed coins from the inventory; nothing is taken and false comes back when the
     * player holds fewer. An amount of 0 or less always succeeds.
     */
    public static boolean consumeGreedCoins(Player player, int amount) {
        if (amount <= 0) {
            return true;
        }
        if (getGreedCoinCount(player) < amount) {
            return false;
        }
        int remaining = amount;
        for (InventoryUtil.ItemAccess access : InventoryUtil.findAllItems(player)) {
            if (remaining <= 0) {
                break;
            }
            if (access.getItem() != ModItems.GREED_COIN) {
                continue;
            }
            ItemStack stack = access.getStack().m_41777_();
            int taken = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(taken);
            access.setStack(stack.m_41619_() ? ItemStack.f_41583_ : stack);
            remaining -= taken;
        }
        player.m_150109_().m_6596_();
        return true;
    }
}

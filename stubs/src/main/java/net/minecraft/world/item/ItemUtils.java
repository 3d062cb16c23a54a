// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.ItemUtils (only what the mod uses).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ItemUtils {
    public static InteractionResultHolder<ItemStack> m_150959_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    public static ItemStack m_41817_(ItemStack stack, Player player, ItemStack result, boolean preventDuplicates) {
        boolean creative = player.m_150110_().f_35937_;
        if (preventDuplicates && creative) {
            if (!player.m_150109_().m_36063_(result)) {
                player.m_150109_().m_36054_(result);
            }
            return stack;
        }
        if (!creative) {
            stack.m_41774_(1);
        }
        if (stack.m_41619_()) {
            return result;
        }
        if (!player.m_150109_().m_36054_(result)) {
            player.m_36176_(result, false);
        }
        return stack;
    }

    public static ItemStack m_41813_(ItemStack stack, Player player, ItemStack result) {
        return m_41817_(stack, player, result, true);
    }
}

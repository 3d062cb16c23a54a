// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.BoneMealItem (only what the mod uses).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, Player player) {
        // Unlike Forge, no bone meal event is fired first, so listeners cannot cancel or handle
        // it.
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof BonemealableBlock growable && growable.m_7370_(level, pos, state, level.f_46443_)) {
            if (level instanceof ServerLevel serverLevel) {
                if (growable.m_5491_(level, level.f_46441_, pos, state)) {
                    growable.m_7719_(serverLevel, level.f_46441_, pos, state);
                }
                stack.m_41774_(1);
            }
            return true;
        }
        return false;
    }
}

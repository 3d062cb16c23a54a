/*
 * Replaces a block's normal drops with loot rolled by its tile when a non-creative player breaks
 * it on the server.
 */
package selnenor.vault.block.base;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * A block that is its loot: breaking it (outside creative) rolls its tile's loot and drops that
 * instead of the block.
 */
public abstract class LootableBlock extends Block implements EntityBlock {
    protected LootableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // All four conditions must hold: server side only, creative breaking yields nothing,
        // generateLoot needs a ServerPlayer, and the tile must be a LootableTileEntity.
        if (!level.m_5776_() && !player.m_7500_() && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof LootableTileEntity tile) {
            this.dropLoot(level, pos, tile.generateLoot(serverPlayer));
        }
        // The parent's break handling still runs whether or not loot was dropped.
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        // With no regular drops, the block never adds its own item or table drops on top of the
        // rolled loot.
        return List.of();
    }

    protected void dropLoot(Level level, BlockPos pos, List<ItemStack> loot) {
        for (ItemStack stack : loot) {
            // Empty stacks in the rolled list are skipped.
            if (!stack.m_41619_()) {
                Block.m_49840_(level, pos, stack);
            }
        }
    }
}

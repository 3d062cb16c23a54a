/*
 * Defines an unbreakable, non-occluding block whose only behaviour is to create an error-block
 * tile at its position.
 */
package selnenor.vault.block;

import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;

/**
 * Stands in for a block whose id no longer exists; its tile keeps the missing block's data.
 */
public class ErrorBlock extends Block implements EntityBlock {
    public ErrorBlock() {
        // Hardness -1 makes it unbreakable like bedrock, and a resistance of 3600000 keeps
        // explosions from destroying it.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.ERROR_BLOCK_TILE_ENTITY.m_155264_(pos, state);
    }
}

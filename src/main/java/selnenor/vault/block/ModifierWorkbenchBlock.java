/*
 * Defines a workbench block that does not occlude and is paired with a modifier-workbench tile
 * entity, which is created for each position through the registered entity type. When the block at
 * a position gives way to a different block, the tile's inventory is spilled into the world and
 * emptied, and only then does the base removal run. The block answers false to every
 * path-computation query.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.ModifierWorkbenchTileEntity;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;

public class ModifierWorkbenchBlock extends FacedBlock implements EntityBlock {
    public ModifierWorkbenchBlock() {
        super(Properties.m_60939_(Material.f_76278_)
                .m_60913_(0.5F, 3600000.0F)
                .m_60955_());
    }



    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        return false;
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The old state is checked against the new state's block, so a state change that keeps
        // this block skips the drop. Items spill only when the block itself is replaced.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity tile = level.m_7702_(pos);
            if (tile instanceof ModifierWorkbenchTileEntity) {
                Containers.m_19002_(level, pos, ((ModifierWorkbenchTileEntity) tile).getInventory());
                ((ModifierWorkbenchTileEntity) tile).getInventory().m_6211_();
                level.m_46717_(pos, this);
            }
        }

        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.MODIFIER_WORKBENCH_ENTITY.m_155264_(pos, state);
    }

}

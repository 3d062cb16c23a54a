/*
 * A plain block with a fixed, smaller shape that is never pathable; all other behaviour comes from
 * the properties passed to it.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CakeBlock extends Block {
   /**
    * Inset from 1 to 15 on both horizontal axes and running from 0 to 8 vertically; built once and
    * shared by every state.
    */
   protected static final VoxelShape SHAPE = m_49796_(1.0, 0.0, 1.0, 15.0, 8.0, 15.0);

   public CakeBlock(Properties properties) {
      super(properties);
   }

   public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
      return SHAPE;
   }

   /**
    * Returns false for every path type.
    */
   public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos, PathComputationType type) {
      return false;
   }
}

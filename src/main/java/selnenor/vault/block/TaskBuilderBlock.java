/*
 * Placing this block lays out one station per configured team task, each a 3x3 base with a task
 * pillar on its centre whose tile receives the task id. Stations form a grid
 * ModConfigs.TEAM_TASKS.width cells wide, filled in the order of the config's task stream and
 * oriented by the placer's facing. Only replaceable blocks are overwritten, so existing terrain
 * can leave stations incomplete.
 */
package selnenor.vault.block;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.Task;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class TaskBuilderBlock extends Block {
    public TaskBuilderBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);

        if(level.f_46443_) {
            // Don't run on client
            return;
        }

        // NORTH is used when there is no placer.
        Direction dir = Direction.NORTH;
        if (placer != null) {
            dir = placer.m_6350_();
        }

        final int width = ModConfigs.TEAM_TASKS.width;

        // Half the row's length in blocks, at 3 blocks per cell: width 4 gives a 12-block row and
        // an offset of 6, while width 3 gives 9 / 2 = 4 because integer division drops the half.
        final int startOffset = width * 3 / 2;
        final BlockPos startPos = pos.m_7495_()
                .m_142300_(dir)
                .m_5484_(dir.m_122428_(), startOffset);

        // Index of the current task
        int i = 0;

        // Task order follows the stream, and index i alone decides each task's cell.
        for (Task task : ModConfigs.TEAM_TASKS.streamTasks().toList()) {
            // Column i % width and row i / width, 3 blocks apart: with width 4, task 5 sits 3
            // blocks along dir.m_122427_() and 3 along dir.
            final BlockPos firstCorner = startPos
                    .m_5484_(dir.m_122427_(), (i % width) * 3)
                    .m_5484_(dir, (i / width) * 3);

            // Adding 2 on both axes makes the inclusive corner range cover exactly 3x3.
            final BlockPos secondCorner = firstCorner
                    .m_5484_(dir, 2)
                    .m_5484_(dir.m_122427_(), 2);

            // Place the 3x3 base
            BlockPos.m_121940_(firstCorner, secondCorner).forEach(
                    blockPos -> placeBlock(level, blockPos, Blocks.f_50069_.m_49966_())
            );

            // Place the pillar one block above the middle of the base
            final BlockPos pillarPos = firstCorner
                    .m_5484_(dir, 1)
                    .m_5484_(dir.m_122427_(), 1)
                    .m_7494_();

            // The id is set only if the pillar was placed and a pillar tile is found; otherwise
            // the task gets no working station, but i still advances, so its cell stays unused.
            if (placeBlock(level, pillarPos, ModBlocks.TASK_PILLAR.m_49966_())) {
                level.m_141902_(pillarPos, ModBlocks.TASK_PILLAR_TILE_ENTITY).ifPresent(
                        tileEntity -> tileEntity.setTaskId(task.getId()));
            }

            i++;
        }
    }

    /**
     * @return if the block was placed
     */
    private static boolean placeBlock(Level level, BlockPos blockPos, BlockState stateToPlace) {
        // Only replace replaceable blocks
        if (level.m_8055_(blockPos).m_60767_().m_76336_()) {
            level.m_7731_(blockPos, stateToPlace, 11);
            return true;
        }

        return false;
    }
}

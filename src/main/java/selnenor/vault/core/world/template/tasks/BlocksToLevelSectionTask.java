package selnenor.vault.core.world.template.tasks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Writes into a loaded chunk. Block entities of replaced blocks are removed; those of new blocks
 * are created and kept until the caller adds them to the level all at once.
 */
public class BlocksToLevelSectionTask extends BlocksToSectionTask<LevelChunk> {

    private final List<BlockEntity> placedBlockEntitiesAwaitingLoad = new ArrayList<>();

    public BlocksToLevelSectionTask(LevelChunk chunk) {
        super(chunk);
    }

    @Override
    protected void onBlockSet(BlockPos pos, BlockState old, BlockState state) {
        if (old != null && old.m_155947_()) {
            this.chunk.m_8114_(pos);
        }

        if (state.m_155947_() && state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.m_142194_(pos.m_7949_(), state);

            if (blockEntity != null) {
                this.placedBlockEntitiesAwaitingLoad.add(blockEntity);
            }
        }
    }

    public List<BlockEntity> getPlacedBlockEntitiesAwaitingLoad() {
        return this.placedBlockEntitiesAwaitingLoad;
    }
}

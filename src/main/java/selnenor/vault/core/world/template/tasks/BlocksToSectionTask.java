package selnenor.vault.core.world.template.tasks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Writes block states straight into one section of a chunk, without neighbour updates, and
 * reports the positions whose light has to be recomputed.
 */
public abstract class BlocksToSectionTask<C extends ChunkAccess> {

    protected final C chunk;

    protected BlocksToSectionTask(C chunk) {
        this.chunk = chunk;
    }

    public C getChunk() {
        return this.chunk;
    }

    /**
     * Sets every block of the list (all inside the section at sectionIndex, counted from the
     * lowest section of the world) and returns the positions where a light source was placed or
     * removed.
     */
    public List<BlockPos> setBlocks(int sectionIndex, List<Pair<BlockPos, BlockState>> blocks, boolean useLocks) {
        LevelChunkSection section = this.chunk.m_183278_(sectionIndex);
        List<BlockPos> lights = new ArrayList<>();

        for (Pair<BlockPos, BlockState> block : blocks) {
            BlockPos pos = block.getFirst();
            BlockState state = block.getSecond();
            BlockState old = section.m_62991_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state, useLocks);

            if (old == state) {
                continue;
            }

            if (old != null && old.m_60791_() != state.m_60791_()) {
                lights.add(pos);
            } else if (old == null && state.m_60791_() > 0) {
                lights.add(pos);
            }

            this.onBlockSet(pos, old, state);
        }

        this.chunk.m_8092_(true);
        return lights;
    }

    /**
     * Called after each block is written, with the state it replaced (null when unknown).
     */
    protected abstract void onBlockSet(BlockPos pos, BlockState old, BlockState state);
}

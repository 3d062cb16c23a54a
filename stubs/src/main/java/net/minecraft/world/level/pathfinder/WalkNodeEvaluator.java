// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.pathfinder.WalkNodeEvaluator (only what the mod uses).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/** Classifies a position as walkable (room to stand on a solid block), open, water or blocked. */
public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob, int width, int height, int depth, boolean canOpenDoors, boolean canEnterDoors) {
        BlockPathTypes result = BlockPathTypes.OPEN;
        for (int dx = 0; dx < width; dx++) {
            for (int dy = 0; dy < height; dy++) {
                for (int dz = 0; dz < depth; dz++) {
                    BlockPathTypes type = m_77604_(level, new BlockPos.MutableBlockPos(x + dx, y + dy, z + dz));
                    if (type == BlockPathTypes.BLOCKED || type == BlockPathTypes.DOOR_WOOD_CLOSED && !canOpenDoors) {
                        return BlockPathTypes.BLOCKED;
                    }
                    if (dy == 0 && type == BlockPathTypes.WALKABLE && result == BlockPathTypes.OPEN) {
                        result = BlockPathTypes.WALKABLE;
                    }
                    if (type == BlockPathTypes.WATER) {
                        result = BlockPathTypes.WATER;
                    }
                }
            }
        }
        return result;
    }

    public static BlockPathTypes m_77604_(BlockGetter level, BlockPos.MutableBlockPos pos) {
        BlockPos at = pos.m_7949_();
        BlockState state = level.m_8055_(at);
        if (state.m_60734_() instanceof DoorBlock) {
            // Counts every closed door as wooden; the game gives closed iron doors a separate
            // type.
            return state.m_61143_(DoorBlock.f_52727_) ? BlockPathTypes.DOOR_OPEN : BlockPathTypes.DOOR_WOOD_CLOSED;
        }
        // Finds water by sameness with water, where the game checks the water fluid tag.
        if (state.m_60819_().m_76152_().m_6212_(Fluids.f_76193_)) {
            return BlockPathTypes.WATER;
        }
        if (!state.m_60812_(level, at).m_83281_()) {
            return BlockPathTypes.BLOCKED;
        }
        BlockPos below = at.m_7495_();
        return level.m_8055_(below).m_60812_(level, below).m_83281_() ? BlockPathTypes.OPEN : BlockPathTypes.WALKABLE;
    }
}

// Stand-in for Minecraft 1.18.2: net.minecraft.client.color.block.BlockColors (only what the mod uses).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import javax.annotation.Nullable;
import java.util.IdentityHashMap;
import java.util.Map;

public class BlockColors {
    private final Map<Block, BlockColor> blockColors = new IdentityHashMap<>();

    /** register */
    public void m_92589_(BlockColor color, Block... blocks) {
        for (Block block : blocks) {
            this.blockColors.put(block, color);
        }
    }

    /** getColor: the registered tint, or -1 when the block has none */
    public int m_92577_(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        BlockColor color = this.blockColors.get(state.m_60734_());
        return color == null ? -1 : color.m_92566_(state, level, pos, tintIndex);
    }
}

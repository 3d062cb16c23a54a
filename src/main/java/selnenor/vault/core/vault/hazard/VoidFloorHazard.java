/*
 * When ground gives way, it turns the block into the mod's void liquid block and first fires level
 * event 2001 with the old state's id. Nothing happens if either state check fails or the position
 * holds a block entity.
 */
package selnenor.vault.core.vault.hazard;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class VoidFloorHazard extends UnstableGroundHazard {
    @Override
    protected void giveWay(Level level, BlockPos groundPos, BlockState groundState) {
        if (groundState.m_60795_() || !groundState.m_60819_().m_76178_()) {
            return;
        }

        if (level.m_7702_(groundPos) != null) {
            return;
        }

        level.m_46796_(2001, groundPos, Block.m_49956_(groundState));
        level.m_7731_(groundPos, ModBlocks.VOID_LIQUID_BLOCK.m_49966_(), 3);
    }
}

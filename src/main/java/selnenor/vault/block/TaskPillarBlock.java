/*
 * Defines a plain, mineable pillar block whose only behaviour beyond the base block is to create
 * its registered task pillar tile entity.
 */
package selnenor.vault.block;

import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;

/**
 * A pillar the task builder puts under each team task; its tile names the task.
 */
public class TaskPillarBlock extends Block implements EntityBlock {
    public TaskPillarBlock() {
        // A strength of 1.5 with resistance 6 keeps it breakable in normal time, unlike the -1
        // vault blocks.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56742_).m_60955_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.TASK_PILLAR_TILE_ENTITY.m_155264_(pos, state);
    }
}

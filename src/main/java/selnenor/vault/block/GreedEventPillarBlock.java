/*
 * Ties an unbreakable pillar to the greed event pillar tile type and ticks that tile on both
 * client and server through ChallengeControllerBlockEntity's static tick method.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;

/**
 * The pillar that starts a greed event; its block entity runs the event's challenge.
 */
public class GreedEventPillarBlock extends Block implements EntityBlock {
    public GreedEventPillarBlock() {
        // Hardness -1 and a 3600000 resistance make it unbreakable and blast-proof; occlusion is
        // off.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.GREED_EVENT_PILLAR_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No side check here: both client and server receive a ticker, built by
        // BlockHelper.getTicker from the requested type and the pillar tile type.
        return BlockHelper.getTicker(type, ModBlocks.GREED_EVENT_PILLAR_TILE_ENTITY, ChallengeControllerBlockEntity::tick);
    }
}

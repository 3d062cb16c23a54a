/*
 * Defines the altar block. It is drawn through its tile with the animated render shape and ticks
 * ScavengerAltarTileEntity. It has no use handler of its own, so use falls through to the base
 * block.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.ScavengerAltarTileEntity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;

/**
 * The scavenger altar where a hunt is handed in; the scavenger objective handles its use.
 */
public class ScavengerAltarBlock extends Block implements EntityBlock {
    public ScavengerAltarBlock() {
        // As with the pylon, a destroy time of -1 makes it unmineable and the huge resistance
        // makes it blast-proof.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Animated entity rendering hands drawing to the tile entity's renderer instead of a
        // static block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.SCAVENGER_ALTAR_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // BlockHelper.getTicker receives the altar tile type to compare with the requested one and
        // is wired to ScavengerAltarTileEntity.tick.
        return BlockHelper.getTicker(type, ModBlocks.SCAVENGER_ALTAR_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> ScavengerAltarTileEntity.tick(tickLevel, tickPos, tickState, tile));
    }
}

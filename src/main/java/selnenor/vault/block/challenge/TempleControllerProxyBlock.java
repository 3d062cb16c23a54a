/*
 * Defines a block that keeps a TempleControllerProxyBlockEntity at its position and forwards that
 * entity's ticking to the entity class's static tick. Properties are fixed in the constructor. The
 * entity factory gives each placed block its own entity, and BlockHelper matches the ticker
 * against the registered temple proxy type.
 */
package selnenor.vault.block.challenge;

import selnenor.vault.block.entity.challenge.TempleControllerProxyBlockEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;

public class TempleControllerProxyBlock extends Block implements EntityBlock {

    public TempleControllerProxyBlock() {
        // The property chain passes a lambda that ignores its argument and returns 10, so no state
        // changes that value.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76275_)
                .m_60918_(SoundType.f_56742_)
                .m_60913_(-1, 3600000.0F)
                .m_60953_(b -> 10)
                .m_60910_()
                .m_60955_()
                .m_60993_()
        );
        // The state definition's base state becomes the default state once the properties are
        // applied.
        this.m_49959_(f_49792_.m_61090_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each call builds a fresh temple proxy entity for the given position and state.
        return new TempleControllerProxyBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> beType) {
        // The requested type is handed to BlockHelper.getTicker together with
        // ModBlocks.TEMPLE_CONTROLLER_PROXY_TILE_ENTITY; the lambda just passes level, position,
        // state and entity to the static tick.
        return BlockHelper.getTicker(beType, ModBlocks.TEMPLE_CONTROLLER_PROXY_TILE_ENTITY,
                (level1, pos, state1, blockEntity) ->
                        TempleControllerProxyBlockEntity.tick(level1, pos, state1, blockEntity));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block renders through its model in every state.
        return RenderShape.MODEL;
    }
}

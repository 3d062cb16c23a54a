/*
 * Gives a block one horizontal facing value in its state, starting at north. The value is set at
 * placement from the placing context and kept consistent when the block is rotated or mirrored.
 */
package selnenor.vault.block.base;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A block with a horizontal facing; when placed its front turns toward the player.
 */
public class FacedBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public FacedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or the default state and every setValue on FACING would
        // fail for this block.
        builder.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Flips the context's horizontal direction, so a placer looking north gets a block whose
        // FACING is south, turned toward them.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into a rotation worked out from the current facing and applied
        // through the state's own rotate, so it ends in the rotate method above.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}

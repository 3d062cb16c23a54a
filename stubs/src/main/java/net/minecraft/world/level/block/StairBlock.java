// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.StairBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

import java.util.function.Supplier;

/**
 * This stub has no stair shape property. The game's stairs store and update straight, inner and
 * outer corner shapes, and mirroring also swaps their left and right corners.
 */
public class StairBlock extends Block implements SimpleWaterloggedBlock {
    public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<Half> f_56842_ = EnumProperty.m_61587_("half", Half.class);
    public static final BooleanProperty f_56844_ = BlockStateProperties.f_61362_;
    private final Supplier<BlockState> baseState;

    public StairBlock(Supplier<BlockState> baseState, BlockBehaviour.Properties properties) {
        super(properties);
        this.baseState = baseState;
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_56841_, Direction.NORTH).m_61124_(f_56842_, Half.BOTTOM).m_61124_(f_56844_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56841_, f_56842_, f_56844_);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_56841_, rotation.m_55954_(state.m_61143_(f_56841_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_56841_)));
    }
}

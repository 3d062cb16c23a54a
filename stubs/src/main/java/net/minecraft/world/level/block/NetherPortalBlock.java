// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.NetherPortalBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> f_54904_ = EnumProperty.m_61594_("axis", Direction.Axis.class, axis -> axis != Direction.Axis.Y);
    protected static final VoxelShape f_54905_ = Block.m_49796_(0.0D, 0.0D, 6.0D, 16.0D, 16.0D, 10.0D);
    protected static final VoxelShape f_54906_ = Block.m_49796_(6.0D, 0.0D, 0.0D, 10.0D, 16.0D, 16.0D);

    /**
     * This stub has no random ticks, no shape updates and no entity teleporting. In the game, the
     * portal moves entities inside it to another dimension and breaks when its frame does.
     */
    public NetherPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54904_, Direction.Axis.X));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(f_54904_) == Direction.Axis.Z ? f_54906_ : f_54905_;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        if (rotation == Rotation.COUNTERCLOCKWISE_90 || rotation == Rotation.CLOCKWISE_90) {
            return state.m_61124_(f_54904_, state.m_61143_(f_54904_) == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z);
        }
        return state;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54904_);
    }
}

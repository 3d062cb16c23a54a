// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.LecternBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LecternBlock extends Block {
    public static final DirectionProperty f_54465_ = HorizontalDirectionalBlock.f_54117_;
    private static final VoxelShape BASE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 2.0D, 16.0D);
    private static final VoxelShape POST = Block.m_49796_(4.0D, 2.0D, 4.0D, 12.0D, 14.0D, 12.0D);
    public static final VoxelShape f_54470_ = Shapes.m_83110_(BASE, POST);
    private static final VoxelShape TOP_PLATE = Block.m_49796_(0.0D, 15.0D, 0.0D, 16.0D, 15.0D, 16.0D);
    public static final VoxelShape f_54472_ = Shapes.m_83110_(f_54470_, TOP_PLATE);
    public static final VoxelShape f_54473_ = Shapes.m_83124_(Block.m_49796_(15.0D, 10.0D, 0.0D, 10.666667D, 14.0D, 16.0D), Block.m_49796_(10.666667D, 12.0D, 0.0D, 6.333333D, 16.0D, 16.0D), Block.m_49796_(6.333333D, 14.0D, 0.0D, 2.0D, 18.0D, 16.0D), f_54470_);
    public static final VoxelShape f_54474_ = Shapes.m_83124_(Block.m_49796_(0.0D, 10.0D, 15.0D, 16.0D, 14.0D, 10.666667D), Block.m_49796_(0.0D, 12.0D, 10.666667D, 16.0D, 16.0D, 6.333333D), Block.m_49796_(0.0D, 14.0D, 6.333333D, 16.0D, 18.0D, 2.0D), f_54470_);
    public static final VoxelShape f_54475_ = Shapes.m_83124_(Block.m_49796_(1.0D, 10.0D, 0.0D, 5.333333D, 14.0D, 16.0D), Block.m_49796_(5.333333D, 12.0D, 0.0D, 9.666667D, 16.0D, 16.0D), Block.m_49796_(9.666667D, 14.0D, 0.0D, 14.0D, 18.0D, 16.0D), f_54470_);
    public static final VoxelShape f_54476_ = Shapes.m_83124_(Block.m_49796_(0.0D, 10.0D, 1.0D, 16.0D, 14.0D, 5.333333D), Block.m_49796_(0.0D, 12.0D, 5.333333D, 16.0D, 16.0D, 9.666667D), Block.m_49796_(0.0D, 14.0D, 9.666667D, 16.0D, 18.0D, 14.0D), f_54470_);

    /**
     * The game's lectern also defines facing, powered and has-book properties and sets them in its
     * default state; this stub registers none of them.
     */
    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

/*
 * Block whose collision box is only 14 units tall, so entities stand two units below its top,
 * while its other two shapes come from Shapes.m_83144_(). It damages some living entities on step
 * via m_141947_. It reports false for every pathfinding type.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AshenMagmaBlock extends Block {
    private static final VoxelShape COLLISION_SHAPE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 14.0D, 16.0D);

    public AshenMagmaBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLISION_SHAPE;
    }

    @Override
    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83144_();
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        // The 1.0 damage applies only to a LivingEntity for which both m_5825_ and m_6144_ return
        // false. The superclass step handling runs afterwards in every case, whether or not damage
        // was dealt.
        if (!entity.m_5825_() && entity instanceof LivingEntity livingEntity &&
                !livingEntity.m_6144_()) {
            entity.m_6469_(DamageSource.f_19309_, 1.0F);
        }

        super.m_141947_(level, pos, state, entity);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}

// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.ClipContext (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import javax.annotation.Nullable;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    public Vec3 m_45693_() {
        return this.to;
    }

    public Vec3 m_45702_() {
        return this.from;
    }

    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return this.block.shape(state, level, pos, this.collisionContext);
    }

    public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) {
        // A pickable fluid counts as a full block here; Minecraft uses the fluid state's own
        // shape, whose height follows the fluid level.
        return this.fluid.canPick(state) ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL;

        VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // VISUAL falls back to the outline shape here; Minecraft uses the state's visual shape
            // for it.
            return this == COLLIDER ? state.m_60742_(level, pos, context) : state.m_60651_(level, pos, context);
        }
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY;

        boolean canPick(FluidState state) {
            return this == ANY ? !state.m_76178_() : this == SOURCE_ONLY && state.m_76170_();
        }
    }
}

// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.CollisionGetter (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;

public interface CollisionGetter extends BlockGetter {
    WorldBorder m_6857_();

    /** The collision shapes (moved to their positions) of the blocks whose shapes touch the box. */
    default Iterable<VoxelShape> m_186431_(@Nullable Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_ - 1.0E-7D) - 1;
        int x1 = (int) Math.floor(box.f_82291_ + 1.0E-7D) + 1;
        int y0 = (int) Math.floor(box.f_82289_ - 1.0E-7D) - 1;
        int y1 = (int) Math.floor(box.f_82292_ + 1.0E-7D) + 1;
        int z0 = (int) Math.floor(box.f_82290_ - 1.0E-7D) - 1;
        int z1 = (int) Math.floor(box.f_82293_ + 1.0E-7D) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = this.m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    VoxelShape shape = state.m_60742_(this, pos, context);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    VoxelShape moved = shape.m_83216_(x, y, z);
                    for (AABB part : moved.m_83299_()) {
                        if (part.m_82381_(box)) {
                            shapes.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    default boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Unlike Minecraft, collidable entities are ignored, and the border is tested even for a
        // null entity, which Minecraft skips.
        return !this.m_186431_(entity, box).iterator().hasNext() && this.m_6857_().m_61935_(box);
    }

    default boolean m_45772_(AABB box) {
        return this.m_45756_(null, box);
    }

    default boolean m_45786_(Entity entity) {
        return this.m_45756_(entity, entity.m_142469_());
    }

    default boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        // Always true here; Minecraft tests the state's collision shape at that position against
        // entity collisions.
        return true;
    }
}

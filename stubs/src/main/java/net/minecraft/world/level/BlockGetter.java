// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.BlockGetter (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import javax.annotation.Nullable;
import java.util.Optional;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    default <T extends BlockEntity> Optional<T> m_141902_(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity blockEntity = this.m_7702_(pos);
        return blockEntity != null && blockEntity.m_58903_() == type ? Optional.of(type.m_58949_(this, pos)) : Optional.empty();
    }

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    default int m_7469_() {
        return 15;
    }

    default int m_7146_(BlockPos pos) {
        return this.m_8055_(pos).m_60791_();
    }

    /** Walks the blocks along the segment and returns the first block or fluid shape it hits, else a miss. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        // The miss side is the nearest direction of to minus from; Minecraft takes from minus to,
        // so its miss faces back toward the start.
        BlockHitResult miss = BlockHitResult.m_82426_(to, Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_), new BlockPos(to));
        if (from.equals(to)) {
            return miss;
        }
        double ex = to.f_82479_ + (from.f_82479_ - to.f_82479_) * 1.0E-7D;
        double ey = to.f_82480_ + (from.f_82480_ - to.f_82480_) * 1.0E-7D;
        double ez = to.f_82481_ + (from.f_82481_ - to.f_82481_) * 1.0E-7D;
        double sx = from.f_82479_ + (to.f_82479_ - from.f_82479_) * -1.0E-7D;
        double sy = from.f_82480_ + (to.f_82480_ - from.f_82480_) * -1.0E-7D;
        double sz = from.f_82481_ + (to.f_82481_ - from.f_82481_) * -1.0E-7D;
        int x = (int) Math.floor(sx);
        int y = (int) Math.floor(sy);
        int z = (int) Math.floor(sz);
        BlockHitResult hit = this.clipAt(context, new BlockPos(x, y, z));
        if (hit != null) {
            return hit;
        }
        double dx = ex - sx;
        double dy = ey - sy;
        double dz = ez - sz;
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tMaxX = tDeltaX * (stepX > 0 ? 1.0D - (sx - Math.floor(sx)) : sx - Math.floor(sx));
        double tMaxY = tDeltaY * (stepY > 0 ? 1.0D - (sy - Math.floor(sy)) : sy - Math.floor(sy));
        double tMaxZ = tDeltaZ * (stepZ > 0 ? 1.0D - (sz - Math.floor(sz)) : sz - Math.floor(sz));
        while (tMaxX <= 1.0D || tMaxY <= 1.0D || tMaxZ <= 1.0D) {
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    x += stepX;
                    tMaxX += tDeltaX;
                } else {
                    z += stepZ;
                    tMaxZ += tDeltaZ;
                }
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
            hit = this.clipAt(context, new BlockPos(x, y, z));
            if (hit != null) {
                return hit;
            }
        }
        return miss;
    }

    @Nullable
    private BlockHitResult clipAt(ClipContext context, BlockPos pos) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        BlockState state = this.m_8055_(pos);
        FluidState fluid = this.m_6425_(pos);
        // Minecraft passes the block shape through its interaction-shape override, which can
        // change the hit face; this takes the plain shape's clip.
        BlockHitResult blockHit = context.m_45694_(state, this, pos).m_83220_(from, to, pos);
        BlockHitResult fluidHit = context.m_45698_(fluid, this, pos).m_83220_(from, to, pos);
        if (blockHit == null) {
            return fluidHit;
        }
        if (fluidHit == null) {
            return blockHit;
        }
        return from.m_82557_(blockHit.m_82450_()) <= from.m_82557_(fluidHit.m_82450_()) ? blockHit : fluidHit;
    }
}

/*
 * Defines a thin mine block that sets off its block entity when a living entity touches it on the
 * server. Both stepping on it and being inside it call LandmineBlockEntity.trigger. Losing its
 * support from below makes the entity expire. Removal that replaces it with a different block
 * calls onRemoved. The entity also ticks, but only on the server. Anyone other than the mine's
 * owner breaks it at a tenth of the usual speed. The block is allowed in every WorldZone.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.IAllowZone;
import selnenor.vault.block.entity.LandmineBlockEntity;
import selnenor.vault.core.world.storage.WorldZone;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LandmineBlock extends BaseEntityBlock implements IAllowZone {
    /**
     * Outline of a flat plate: 2 to 14 across and 0 to 2 high.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0.0D, 2, 14, 2, 14);

    public LandmineBlock() {
        super(Properties.m_60939_(Material.f_76279_)
                .m_60978_(0.5F)
                .m_60955_()
                .m_60922_((state, world, pos, type) -> false)
                .m_60924_((state, world, pos) -> false)
                .m_60960_((state, world, pos) -> false)
                .m_60971_((state, world, pos) -> false));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * Collision is empty, so entities walk into the block space and reach the inside and step
     * callbacks instead of standing on it.
     */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public void m_141947_(Level world, BlockPos pos, BlockState state, Entity entity) {
        // Only living entities trigger, and only on the server.
        if (!world.f_46443_ && entity instanceof LivingEntity) {
            BlockEntity blockEntity = world.m_7702_(pos);
            if (blockEntity instanceof LandmineBlockEntity mine)
                mine.trigger((LivingEntity) entity);
        }
        // The superclass step handling still runs after triggering.
        super.m_141947_(world,pos,state,entity);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos neighborPos, boolean moved) {
        if (!level.f_46443_) {
            // Reacts only when the neighbour that changed is the one directly below and that block
            // no longer passes the state check.
            if (neighborPos.equals(pos.m_7495_()) && !level.m_8055_(neighborPos).m_60804_(level, neighborPos)) {
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity instanceof LandmineBlockEntity mine) {
                    mine.expire();
                } else {
                    level.m_7471_(pos, false);
                }
            }
        }
    }

    @Override
    public void m_7892_(BlockState state, Level world, BlockPos pos, Entity entity) {
        // Client calls and non-living entities are ignored, matching the step handler.
        if (world.f_46443_ || !(entity instanceof LivingEntity)) return;

        BlockEntity blockEntity = world.m_7702_(pos);
        if (!(blockEntity instanceof LandmineBlockEntity mine)) return;

        mine.trigger((LivingEntity) entity);
    }

    @Override
    public void m_6810_(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
        // Skipped when the new state is still this block, so a state change alone does not count
        // as removal.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = world.m_7702_(pos);
            if (blockEntity instanceof LandmineBlockEntity mine) {
                mine.onRemoved();
            }
        }

        // Superclass removal runs last, after onRemoved has seen the block entity.
        super.m_6810_(state, world, pos, newState, isMoving);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Rendered as a normal model rather than the default entity-block render shape.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return new LandmineBlockEntity(pPos, pState);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level world, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; on the server the given type is matched against the landmine
        // entity type before LandmineBlockEntity.tick is used.
        return world.f_46443_ ? null : m_152132_(type, ModBlocks.LANDMINE_TILE_ENTITY, (l, p, s, t) -> LandmineBlockEntity.tick(l, p, s, t));
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter world, BlockPos pos) {
        BlockEntity blockEntity = world.m_7702_(pos);
        // Without a landmine entity, everyone breaks the block at the base speed.
        if (!(blockEntity instanceof LandmineBlockEntity mine)) return super.m_5880_(state, player, world, pos);

        // Only the owner breaks the mine at normal speed
        if (mine.isOwner(player))
            return super.m_5880_(state, player, world, pos);

        // Non-owners get a tenth of the base progress; for example, 0.05 per tick becomes 0.005,
        // so breaking takes ten times as many ticks.
        return super.m_5880_(state, player, world, pos) * 0.1F;
    }

    @Override
    public boolean isAllowed(WorldZone zone) {
        // Allowed in any zone, whatever its value.
        return true;
    }
}

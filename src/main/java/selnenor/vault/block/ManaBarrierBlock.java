/*
 * Defines a barrier block that is solid to most entities but lets players, pets, the vessel boss
 * and treasure goblins pass through. The barrier lets skylight through and reports full shade
 * brightness. Faces between two barrier blocks are skipped in rendering. Its properties are copied
 * from a vanilla block, then made unbreakable and non-occluding. The block entity comes from the
 * mana barrier type registered in ModBlocks.
 */
package selnenor.vault.block;

import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.entity.DragonTreasureGoblinEntity;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ManaBarrierBlock extends Block implements EntityBlock {
    public ManaBarrierBlock() {
        super(Properties.m_60926_(Blocks.f_50058_)
                .m_60913_(-1.0F, 3600000.0F)
                .m_60955_()
                .m_60960_((state, level, pos) -> false)
                .m_60971_((state, level, pos) -> false)
        );
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        // Full brightness, so the barrier casts no ambient-occlusion darkening.
        return 1.0F;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // Always lets skylight pass down through the barrier.
        return true;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Players, pets, the vessel and treasure goblins pass through the barrier
        if (context instanceof EntityCollisionContext entity) {
            // Reads the entity behind the collision context; contexts that are not
            // EntityCollisionContext fall through to the normal shape.
            Entity e = entity.m_193113_();
            if (e instanceof Player || e instanceof PetEntity || e instanceof TheVesselEntity || e instanceof DragonTreasureGoblinEntity)
                return Shapes.m_83040_();
        }

        // Every other entity, and calls without an entity context, get the superclass collision
        // shape.
        return super.m_5939_(state, level, pos, context);
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacentState, Direction side) {
        // A face is skipped when the block beside it is also a barrier, so a wall of barriers
        // shows only its outer faces.
        return adjacentState.m_60713_(this) || super.m_6104_(state, adjacentState, side);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return ModBlocks.MANA_BARRIER_ENTITY.m_155264_(pPos, pState);
    }
}

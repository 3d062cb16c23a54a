/*
 * A block with a block entity whose outline and collision shapes depend on the entity that asks.
 * Its outline becomes Shapes.m_83040_ for any player who fails isVisibleTo. Its collision becomes
 * Shapes.m_83040_ for players, eternals, pets and necromancy summons, so the inherited shape is
 * kept only for other entities and for contexts that carry no entity. Both checks find the entity
 * through entityOf.
 */
package selnenor.vault.block;

import selnenor.vault.entity.entity.EternalEntity;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.necromancy.INecromancySummon;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class MobBarrier extends Block implements EntityBlock {
    
    public MobBarrier() {
        // Properties are copied from Blocks.f_50058_ and then adjusted. The two lambdas return
        // false for every state and position.
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50058_)
            .m_60913_(-1.0F, 3.6E06F)
            .m_60955_()
            .m_60960_((state, worldIn, pos) -> false)
            .m_60971_((state, worldIn, pos) -> false));
    }
    
    @Override
    public float m_7749_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        return 1.0F;
    }
    
    @Override
    public boolean m_7420_(BlockState pState, BlockGetter pReader, BlockPos pPos) {
        return true;
    }

    /**
     * A null player, as passed for contexts without an entity, is never visible. Otherwise either
     * player check alone is enough.
     */
    public static boolean isVisibleTo(@Nullable Player player) {
        return player != null && (player.m_7500_() || player.m_5833_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A null entity fails the instanceof test, so non-entity contexts and non-player entities
        // keep the inherited shape.
        if (entityOf(context) instanceof Player player && !isVisibleTo(player)) {
            return Shapes.m_83040_();
        }

        return super.m_5940_(state, level, pos, context);
    }

    // Players and friendly summons pass through; everything else is blocked
    @Override
    public VoxelShape m_5939_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // A context with no entity yields null here and matches none of the four types below, so
        // it falls through to the inherited collision shape.
        Entity entity = entityOf(pContext);
        if (entity instanceof Player
            || entity instanceof EternalEntity
            || entity instanceof PetEntity
            || entity instanceof INecromancySummon) {
            return Shapes.m_83040_();
        }

        return super.m_5939_(pState, pLevel, pPos, pContext);
    }

    @Nullable
    private static Entity entityOf(CollisionContext context) {
        // Only an EntityCollisionContext can supply an entity. Any other context kind gives null.
        return context instanceof EntityCollisionContext entityCollisionContext ?
            entityCollisionContext.m_193113_() : null;
    }
    
    @Override
    public boolean m_6104_(BlockState pState, BlockState pAdjacentBlockState, Direction pSide) {
        // When the neighbouring state is this same block, true is returned without asking super.
        // Other neighbours use the inherited answer.
        return pAdjacentBlockState.m_60713_(this) ? true : super.m_6104_(pState, pAdjacentBlockState, pSide);
    }
    
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        // A block entity is created for every state, with no condition.
        return ModBlocks.MOB_BARRIER_ENTITY.m_155264_(pPos, pState);
    }
}

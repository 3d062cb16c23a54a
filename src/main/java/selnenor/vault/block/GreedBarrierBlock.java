/*
 * Defines an unbreakable, glass-like barrier that always gives light level 6. It blocks mob
 * spawning and does not count as a redstone conductor, a suffocating block or a view-blocking
 * block. Its collision shape is chosen per entity, and SealedRooms decides which players may pass
 * through at a given position.
 */
package selnenor.vault.block;

import selnenor.vault.world.SealedRooms;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class GreedBarrierBlock extends AbstractGlassBlock {

    private static final int LIGHT_LEVEL = 6;

    public GreedBarrierBlock() {
        // A destroy time of -1 means mining never breaks the barrier. The four predicates that
        // always return false turn off spawning, redstone conduction, suffocation and view
        // blocking.
        super(
                BlockBehaviour.Properties
                        .m_60939_(Material.f_76275_)
                        .m_60913_(-1f, 3_600_000f)
                        .m_60918_(SoundType.f_154654_)
                        .m_60993_()
                        .m_60955_()
                        .m_60988_()
                        .m_60953_(blockState -> LIGHT_LEVEL)
                        .m_60922_((blockState, blockGetter, blockPos, entityType) -> false)
                        .m_60924_((blockState, blockGetter, blockPos) -> false)
                        .m_60960_((blockState, blockGetter, blockPos) -> false)
                        .m_60971_((blockState, blockGetter, blockPos) -> false)
        );
    }

    @Override
    public VoxelShape m_5939_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // Only a player can ever pass, and only when SealedRooms allows it at this position.
        // Non-player entities and contexts that are not tied to an entity always get the normal
        // glass collision.
        if (context instanceof EntityCollisionContext ecc && ecc.m_193113_() instanceof Player player
                && SealedRooms.canWalkThrough(player, pos)
        ) {
            // An empty shape lets the allowed player walk straight through the block.
            return Shapes.m_83040_();
        }

        return super.m_5939_(state, level, pos, context);
    }
}

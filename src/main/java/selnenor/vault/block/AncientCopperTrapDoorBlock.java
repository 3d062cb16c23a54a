/*
 * Trapdoor block that lets dropped items and experience orbs pass through it and that a player can
 * open or close by using it. Collision is decided per entity from the collision context. Use flips
 * the open state directly, updates the water if the trapdoor is waterlogged, and plays the
 * matching sound.
 */
package selnenor.vault.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AncientCopperTrapDoorBlock extends TrapDoorBlock {
    public AncientCopperTrapDoorBlock(BlockBehaviour.Properties pProperties) {
        super(pProperties);
    }

    @Override
    public VoxelShape m_5939_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // Only entity-based contexts carry an entity; other contexts fall through to the normal
        // shape.
        @Nullable
        Entity entity = pContext instanceof EntityCollisionContext ?
                ((EntityCollisionContext) pContext).m_193113_() : null;

        // Items and experience orbs get an empty collision shape, so they drop through even a
        // closed trapdoor, while players and mobs still collide.
        if (entity != null && (entity instanceof ItemEntity || entity instanceof ExperienceOrb)) {
            return Shapes.m_83040_();
        }
        return super.m_5939_(pState, pLevel, pPos, pContext);
    }

    /**
     * Toggles the trapdoor when used, without requiring a redstone signal.
     */
    @Override
    public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, InteractionHand pHand, BlockHitResult pHit) {
        // Flips the open property and stores the new state; flag 2 sends the change to clients.
        pState = pState.m_61122_(f_57514_);
        pLevel.m_7731_(pPos, pState, 2);
        // A waterlogged trapdoor schedules a water tick at its position so the fluid is updated
        // after the toggle.
        if (pState.m_61143_(f_57517_)) {
            pLevel.m_186469_(pPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(pLevel));
        }

        // Plays the open or close sound for the new state; the result is success on the client and
        // consume on the server.
        m_57527_(pPlayer, pLevel, pPos, pState.m_61143_(f_57514_));
        return InteractionResult.m_19078_(pLevel.f_46443_);
    }
}

/*
 * An EndPortalBlock variant that copies another block's properties, gives every state the light
 * value 11, and creates its own DragonPortalBlockEntity. A DragonTreasureGoblinEntity touching it
 * is discarded, and a particle spawns where it stood; this method does nothing to any other
 * entity. Client particle ticks are left empty, and players get a separate collision shape while
 * other contexts keep the inherited one.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.DragonPortalBlockEntity;
import selnenor.vault.entity.entity.DragonTreasureGoblinEntity;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DragonPortalBlock extends EndPortalBlock {
    public DragonPortalBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50257_).m_60953_(state -> 11)
                .m_155949_(MaterialColor.f_76366_));
    }

    @Override
    public void m_7892_(BlockState pState, Level pLevel, BlockPos pPos, Entity pEntity) {
        // Only the goblin is handled, and super is never called, so no entity gets
        // EndPortalBlock's own entry handling here.
        if (pEntity instanceof DragonTreasureGoblinEntity dragonGoblin) {
            dragonGoblin.m_142687_(Entity.RemovalReason.DISCARDED);
            // The particle appears one block above the goblin's position with zero velocity, using
            // the coordinates it still holds after removal.
            pLevel.m_7106_(ParticleTypes.f_123759_, dragonGoblin.m_20185_(), dragonGoblin.m_20186_() + 1, dragonGoblin.m_20189_(), 0, 0, 0);
        }
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DragonPortalBlockEntity(pos, state);
    }

    @Override
    public void m_7100_(BlockState pState, Level pLevel, BlockPos pPos, Random pRandom) {
        // No client-side portal particles
    }

    @Override
    public VoxelShape m_5939_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        if (pContext instanceof EntityCollisionContext entity) {
            // When the context belongs to a Player, the collision shape comes from
            // Shapes.m_83144_; every other context falls through to the EndPortalBlock shape.
            if (entity.m_193113_() instanceof Player) return Shapes.m_83144_();
        }
        return super.m_5939_(pState, pLevel, pPos, pContext);
    }
}

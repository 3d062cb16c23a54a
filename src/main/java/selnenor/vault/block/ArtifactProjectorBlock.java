/*
 * Defines a lectern-shaped projector block that works with an ArtifactProjectorTileEntity. When
 * placed on the server, the tile records the placer as its owner, and it starts completed if
 * PlayerGreedData reports that player has completed artifacts. A click while the tile is not
 * consuming either places a held vault artifact block into it or asks it to consume for the
 * player. Client and server each get their own static tick method on the tile.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.ArtifactProjectorTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.world.data.PlayerGreedData;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ArtifactProjectorBlock extends FacedBlock implements EntityBlock {

    public ArtifactProjectorBlock() {
        // Block properties are copied from an existing vanilla block, so hardness and sound match
        // it.
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50075_));
    }

    @Override
    public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, InteractionHand pHand, BlockHitResult pHit) {
        BlockEntity be = pLevel.m_7702_(pPos);

        if (be instanceof ArtifactProjectorTileEntity tile) {
            // While the tile is consuming, the click is not handled here and falls to the
            // superclass result below.
            if(!tile.consuming) {
                if (pLevel instanceof ServerLevel sWorld) {
                    ItemStack heldItem = pPlayer.m_21120_(pHand);

                    // Completed tiles always consume on click, whatever is held; otherwise a held
                    // item whose block is a VaultArtifactBlock is offered to the tile, and any
                    // other item triggers consume.
                    if (tile.completed) {
                        tile.consume(pPlayer);
                    } else if (Block.m_49814_(heldItem.m_41720_()) instanceof VaultArtifactBlock) {
                        tile.tryPlaceArtifact(sWorld, pPlayer, pHand);
                    } else {
                        tile.consume(pPlayer);
                    }
                }

                // Returned on both sides whenever the tile is not consuming, even though only the
                // server acts.
                return InteractionResult.SUCCESS;
            }
        }

        return super.m_6227_(pState, pLevel, pPos, pPlayer, pHand, pHit);
    }


    @Nonnull
    @ParametersAreNonnullByDefault
    public VoxelShape m_7952_(BlockState state, BlockGetter world, BlockPos pos) {
        // Occlusion uses the lectern's shape for every facing.
        return LecternBlock.f_54470_;
    }

    @Override
    @Nonnull
    @ParametersAreNonnullByDefault
    public VoxelShape m_5939_(BlockState state, BlockGetter worldIn, BlockPos pos, CollisionContext context) {
        // Collision also uses a lectern shape that does not depend on facing, unlike the outline
        // below.
        return LecternBlock.f_54472_;
    }

    @Override
    @Nonnull
    @ParametersAreNonnullByDefault
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The outline follows the facing, using the lectern's matching directional shape, so the
        // hitbox turns with the block.
        return switch (state.m_61143_(FACING)) {
            case SOUTH -> LecternBlock.f_54474_;
            case NORTH -> LecternBlock.f_54476_;
            case WEST -> LecternBlock.f_54475_;
            case EAST -> LecternBlock.f_54473_;
            default -> LecternBlock.f_54470_;
        };
    }


    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Creates the projector tile through its registered block entity type.
        return ModBlocks.ARTIFACT_PROJECTOR_ENTITY.m_155264_(pos, state);
    }

    // Client and server use separate tick methods
    @Override
    @Nullable
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level level, BlockState state, BlockEntityType<A> blockEntityType) {
        // The side is checked once here, and the matching static tick is wrapped in a ticker that
        // applies only when the requested type is the projector's.
        return level.m_5776_() ? BlockHelper.getTicker(blockEntityType, ModBlocks.ARTIFACT_PROJECTOR_ENTITY, (level1, pos, state1, tile) -> ArtifactProjectorTileEntity.tickClient(level1, pos, state1, tile)) :
               BlockHelper.getTicker(blockEntityType, ModBlocks.ARTIFACT_PROJECTOR_ENTITY, (level1, pos, state1, tile) -> ArtifactProjectorTileEntity.tickServer(level1, pos, state1, tile));
    }

    @Override
    public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
        // Placement logic runs only on the server, where PlayerGreedData is read.
        if(pLevel.f_46443_) return;
        ArtifactProjectorTileEntity projectorTile = (ArtifactProjectorTileEntity) pLevel.m_7702_(pPos);
        // Owner and completion are set only when a player placed the block and its tile exists.
        if(projectorTile != null && pPlacer instanceof Player) {
            projectorTile.setOwner(pPlacer.m_142081_());

            // Looks up the placer's greed data by UUID; a completed record marks the new tile
            // completed straight away, so clicks go straight to consume.
            if(PlayerGreedData.get().get(pPlacer.m_142081_()).hasCompletedArtifacts()) {
                projectorTile.completed = true;
            }

            super.m_6402_(pLevel, pPos, pState, pPlacer, pStack);
        }
    }
}

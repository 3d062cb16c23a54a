/*
 * Owner-bound wardrobe block that displays a player's unique collection, which is kept in
 * world-level UniqueWardrobeCollectionData keyed by owner UUID. When a player places it, that
 * player is recorded as owner along with their profile name and displayed uniques. A main-hand
 * click syncs collection data to the clicker, refreshes the tile's display from the owner's entry
 * and opens the tile's menu with an owner flag. Anyone can open it, but a non-owner receives the
 * owner's collection through the viewer sync. The block can't be pathed through, and its removal
 * hook skips super while the block stays the same.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.UniqueWardrobeTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.UniqueWardrobeCollectionData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class UniqueWardrobeBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public UniqueWardrobeBlock() {
        super(Properties.m_60939_(Material.f_76278_)
                .m_60913_(2F, 3600000L)
                .m_60955_());
        this.m_49959_(this.m_49966_()
                .m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // The context direction passes through m_122424_ before it is stored, where the unboxing
        // station stores it directly.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING changes under rotation; tile data such as the owner is untouched.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // The off hand returns PASS, so a single click opens the menu once rather than once per
        // hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;

        BlockEntity tile = level.m_7702_(pos);
        if (!(tile instanceof UniqueWardrobeTileEntity wardrobeTile))
            return InteractionResult.SUCCESS;

        // With a null owner, equals(null) is false, so every clicker is treated as a viewer and a
        // null ownerUuid reaches the lookups below.
        boolean isOwner = player.m_142081_().equals(wardrobeTile.getOwner());

        // Sync unique collection data
        UniqueWardrobeCollectionData collectionData =
                UniqueWardrobeCollectionData.get((ServerLevel) level);
        // Get wardrobe owner's UUID so we can look up the right collection
        UUID ownerUuid = wardrobeTile.getOwner();
        // The owner gets their own sync, and anyone else gets the owner's collection keyed by
        // ownerUuid.
        if (isOwner) {
            collectionData.syncTo(serverPlayer);
        } else {
            // Use the WARDROBE OWNER's UUID to look up their collection, not the viewer's
            collectionData.syncToForViewer(serverPlayer, ownerUuid);
        }

        // Update the wardrobe entity display with the owner's collection
        wardrobeTile.setDisplayedUniques(collectionData.getDisplayedUniques(ownerUuid));
        // The skin name is re-read from collection data on every open, replacing the profile name
        // set at placement.
        wardrobeTile.setDisplaySkinName(collectionData.getDisplaySkinName(ownerUuid));
        // The display update is sent before the menu opens.
        wardrobeTile.sendUpdates();

        NetworkHooks.openGui(serverPlayer, wardrobeTile, buffer -> {
            // The menu's reader must take pos first and then the owner flag, in this order.
            buffer.m_130064_(pos);
            buffer.writeBoolean(isOwner);
        });

        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // The early return also skips super on that side.
        if (level.m_5776_()) return;
        BlockEntity tile = level.m_7702_(pos);
        // A placer that is not a Player leaves the owner unset, and the tile's display is not
        // filled either.
        if (tile instanceof UniqueWardrobeTileEntity wardrobeTile && placer instanceof Player player) {
            wardrobeTile.setOwner(player.m_142081_());
            wardrobeTile.setDisplaySkinName(player.m_36316_().getName());
            // Populate displayed uniques from persistent data
            UniqueWardrobeCollectionData collectionData =
                    UniqueWardrobeCollectionData.get((ServerLevel) level);
            wardrobeTile.setDisplayedUniques(collectionData.getDisplayedUniques(player.m_142081_()));
            wardrobeTile.sendUpdates();
        }
        // super runs only after the owner and display are set.
        super.m_6402_(level, pos, state, placer, stack);
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos,
                         BlockState newState, boolean isMoving) {
        // super runs only when the block itself changes; a state-only change, such as a new
        // FACING, skips it.
        if (!oldState.m_60713_(newState.m_60734_())) {
            super.m_6810_(oldState, level, pos, newState, isMoving);
        }
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos,
                                  PathComputationType type) {
        // Every path computation type gets false.
        return false;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placement gets a new entity of the registered wardrobe type.
        return ModBlocks.UNIQUE_WARDROBE_ENTITY.m_155264_(pos, state);
    }
}

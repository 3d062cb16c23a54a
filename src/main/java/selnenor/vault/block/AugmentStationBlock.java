/*
 * Block with a tile entity that opens a menu through CrystalWorkbenchMenus on the server and drops
 * two inventories when it is removed. The constructor fixes its own properties: 0.5F and
 * 3600000.0F go to m_60913_, and a function giving 13 for every state goes to m_60953_. It reports
 * false for every pathfinding type.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.AugmentStationTileEntity;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

public class AugmentStationBlock extends Block implements EntityBlock {
    public AugmentStationBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_)
                .m_60913_(0.5F, 3600000.0F)
                .m_60953_(state -> 13)
                .m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The menu opens only when m_5776_() is false and the player is a ServerPlayer; both paths
        // return SUCCESS, so the client side also reports the interaction as handled.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            CrystalWorkbenchMenus.open(serverPlayer, pos);
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.SUCCESS;
    }
    
    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Both branches return false, so no pathfinding type passes.
        switch (type) {
            case LAND: return false;
            default: return false;
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block itself changes, not when only its state changes, so the
        // contents stay put during a state update.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);

            if (blockEntity instanceof AugmentStationTileEntity station) {
                // Both containers are dropped at the position before the superclass removal runs;
                // m_46717_ is then called with this block.
                Containers.m_19002_(level, pos, station.getInventory());
                Containers.m_19002_(level, pos, station.getCrystalWorkbenchWorkspace());
                level.m_46717_(pos, this);
            }
            
            super.m_6810_(state, level, pos, newState, isMoving);
        }
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Creates the tile entity from AUGMENT_STATION_ENTITY; its getInventory and
        // getCrystalWorkbenchWorkspace supply the drops in m_6810_.
        return ModBlocks.AUGMENT_STATION_ENTITY.m_155264_(pos, state);
    }

}

/*
 * Defines a light-emitting recycler block backed by a block entity that ticks through BlockHelper.
 * When a server player uses it, the block opens the entity's menu through the network hooks. When
 * the block is replaced by a different block, the entity's inventory is dropped into the world and
 * neighbours are updated before normal removal.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultRecyclerTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class VaultRecyclerBlock extends Block implements EntityBlock {

    public VaultRecyclerBlock() {
        // Light level 13 for every state; low hardness with very high blast resistance.
        super(Properties.m_60939_(Material.f_76278_).m_60913_(0.5F, 3600000.0F).m_60953_(blockState -> 13).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state, Level level, BlockPos pos, Player player, InteractionHand handIn, BlockHitResult hit)
    {
        // Every path returns SUCCESS, so the click is consumed even when no menu opens.
        if(level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if(!(player instanceof ServerPlayer)) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity tile = level.m_7702_(pos);

        if(tile instanceof VaultRecyclerTileEntity) {
            VaultRecyclerTileEntity recyclerTileEntity = (VaultRecyclerTileEntity) tile;
            // The extra data writes the block position so the client-side menu can locate the same
            // recycler.
            NetworkHooks.openGui((ServerPlayer) player, recyclerTileEntity, buffer -> buffer.m_130064_(pos));
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level world, BlockState state, BlockEntityType<A> type) {
        // Unlike the globe, no side check is made here, so the ticker is offered on both sides
        // whenever the type matches.
        return BlockHelper.getTicker(type, ModBlocks.VAULT_RECYCLER_ENTITY, VaultRecyclerTileEntity::tick);
    }

    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        return false;
    }

    @Override
    public void m_6810_(BlockState pState, Level pLevel, BlockPos pPos, BlockState pNewState, boolean pIsMoving) {
        // A state change that keeps the same block skips everything, including the superclass
        // removal, so the inventory and block entity stay in place.
        if (!pState.m_60713_(pNewState.m_60734_())) {
            BlockEntity blockentity = pLevel.m_7702_(pPos);
            if (blockentity instanceof VaultRecyclerTileEntity) {
                VaultRecyclerTileEntity recycler = (VaultRecyclerTileEntity)blockentity;
                // Drops the contents at this position before the block entity is removed by the
                // superclass call.
                Containers.m_19002_(pLevel, pPos, recycler.getInventory());
                pLevel.m_46717_(pPos, this);
            }

            super.m_6810_(pState, pLevel, pPos, pNewState, pIsMoving);
        }
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.VAULT_RECYCLER_ENTITY.m_155264_(pos, state);
    }

}

/*
 * Places the vault enchanter as a faced block backed by a VaultEnchanterTileEntity. A click on the
 * server opens the menu that tile provides. Replacing the block with a different one first drops
 * both of the tile's inventories. Only a level whose m_5776_ is true gets a ticker, and that
 * ticker runs the shared book animation.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.VaultEnchanterTileEntity;
import selnenor.vault.block.entity.base.BookAnimatingTileEntity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * The vault enchanter; using it opens its menu.
 */
public class VaultEnchanterBlock extends FacedBlock implements EntityBlock {
    public VaultEnchanterBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56742_).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_5776_ is true, the click reports SUCCESS straight away and nothing else happens.
        // The menu is opened only on the other side, where the player can be a ServerPlayer.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sPlayer && level.m_7702_(pos) instanceof VaultEnchanterTileEntity tile) {
            // The tile itself is the menu provider. Writing pos into the extra buffer lets the
            // receiving side find the same block entity when it builds its menu.
            NetworkHooks.openGui(sPlayer, tile, buffer -> buffer.m_130064_(pos));
        }
        // SUCCESS is returned even when the player or tile check fails, so every click on this
        // block is consumed.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The item and the emeralds drop only when the block itself is replaced, while the block
        // entity is still readable.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof VaultEnchanterTileEntity tile) {
            Containers.m_19002_(level, pos, tile.getInventory());
            Containers.m_19002_(level, pos, tile.getEmeraldInventory());
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.VAULT_ENCHANTER_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only when m_5776_ is true, and BlockHelper.getTicker is given both
        // the requested type and the enchanter's own tile type. In every other case the method
        // returns null, so the tile is never ticked there.
        return level.m_5776_() ? BlockHelper.getTicker(type, ModBlocks.VAULT_ENCHANTER_TILE_ENTITY, BookAnimatingTileEntity::bookAnimationTick) : null;
    }
}

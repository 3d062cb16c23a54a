/*
 * Places the vault stash crate as a faced block backed by a VaultStashTileEntity. Placement by a
 * ServerPlayer records that player on the tile through placedBy. Clicks on the server open the
 * tile's own menu with the crate's pos in the buffer. A level whose m_5776_ is true ticks the
 * crate only to drive VaultStashCrateParticles, and the other side gets no ticker.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.VaultStashTileEntity;
import selnenor.vault.client.render.VaultStashCrateParticles;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
 * The vault stash crate. Placing it makes the placer its owner (with their crate looks); using
 * it opens the owner's stash menu.
 */
public class VaultStashBlock extends FacedBlock implements EntityBlock {
    public VaultStashBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76275_).m_60913_(2.5F, 3600000.0F).m_60918_(SoundType.f_56736_).m_60955_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // super runs first, and only then is the placer recorded on the tile.
        super.m_6402_(level, pos, state, placer, stack);
        // Placement by anything other than a ServerPlayer, including a null placer, leaves the
        // crate without an owner set by this method.
        if (placer instanceof ServerPlayer player && level.m_7702_(pos) instanceof VaultStashTileEntity tile) {
            tile.placedBy(player);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sPlayer && level.m_7702_(pos) instanceof VaultStashTileEntity tile) {
            // The tile serves as the menu provider, and pos is sent so the receiving side can
            // locate the same crate.
            NetworkHooks.openGui(sPlayer, tile, buffer -> buffer.m_130064_(pos));
        }
        // SUCCESS is returned even when no menu opened, so every click on the crate is consumed.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.VAULT_STASH_TILE_ENTITY.m_155264_(pos, state);
    }

    // On the client a crate feeds the ring of its shown trail.
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // When m_5776_ is false this returns null, so the crate tile is never ticked on that side.
        return level.m_5776_() ? BlockHelper.getTicker(type, ModBlocks.VAULT_STASH_TILE_ENTITY, (tickLevel, pos, tickState, crate) -> VaultStashCrateParticles.tick(tickLevel, pos, crate)) : null;
    }
}

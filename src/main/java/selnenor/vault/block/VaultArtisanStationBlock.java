/*
 * Artisan station block whose block entity's inventory is carried across breaking and placing
 * through the InventoryRetainerBlock hooks. A click moves stored items and any vorpal focus from
 * the tile to the clicking player, then opens the tile's menu with the migration result and the
 * MODIFY tab. The item tooltip lists the retained inventory read from the stack. The outline is
 * one fixed shape, whatever the facing that FacedBlock adds.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.VaultArtisanStationTileEntity;
import selnenor.vault.container.ArtisanTab;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public class VaultArtisanStationBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<VaultArtisanStationTileEntity> {

    public VaultArtisanStationBlock() {
        super(Properties.m_60939_(Material.f_76278_)
                .m_60913_(.5f, 3600000L)
                .m_60955_());
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
    	// Tooltip lines come from the stack's data through the tile's static addInventoryTooltip,
    	// so no placed block is needed.
    	addInventoryTooltip(stack, tooltip, VaultArtisanStationTileEntity::addInventoryTooltip);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sPlayer)) return InteractionResult.SUCCESS;
        BlockEntity tile = level.m_7702_(pos);
        if (!(tile instanceof VaultArtisanStationTileEntity vaultArtisanStationTile)) return InteractionResult.SUCCESS;

        // Migration and focus transfer run on every open, before the menu, so the flag written
        // below describes this click.
        boolean migrated = vaultArtisanStationTile.moveStoredItemsTo(sPlayer);
        vaultArtisanStationTile.transferVorpalFocusToPlayer(sPlayer);

        // The buffer order is pos, then the migrated flag, then the tab, and the menu's reader
        // must match it.
        NetworkHooks.openGui(sPlayer, vaultArtisanStationTile, (buffer) -> {
            buffer.m_130064_(pos);
            buffer.writeBoolean(migrated);
            // The menu always opens on the MODIFY tab.
            buffer.m_130068_(ArtisanTab.MODIFY);
        });

        return InteractionResult.SUCCESS;
    }
    
    @Override
    public boolean m_7357_(BlockState blockState, BlockGetter blockGetter, BlockPos pos, PathComputationType pathComputationType) {
    	// Every path computation type gets false.
    	return false;
    }
    
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The retainer hook runs before super on every removal, including state-only changes.
        this.onInventoryBlockDestroy(level, pos, state, newState);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity entity, ItemStack stack) {
        // Only the retainer placement hook runs here; super is not called.
        this.onInventoryBlockPlace(level, pos, stack);
    }
    
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        return ModBlocks.VAULT_ARTISAN_STATION_ENTITY.m_155264_(blockPos, blockState);
    }
    
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    	// The same shape is returned for every state, so the facing never changes the outline.
    	return Shapes.m_83144_();
    }
}

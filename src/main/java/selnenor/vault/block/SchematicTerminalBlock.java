/*
 * Defines a facing block whose server-side use opens the menu of its SchematicTerminalBlockEntity.
 * Its contents move between block and item through InventoryRetainerBlock. The item tooltip lists
 * what a stack holds, placing copies the item's contents into the new tile, and removal handles
 * them before the tile goes away.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.SchematicTerminalBlockEntity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * The schematic terminal: using it opens its menu; its stored card travels with the block item.
 */
public class SchematicTerminalBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<SchematicTerminalBlockEntity> {
    public SchematicTerminalBlock() {
        // An ordinary strength of 1.5 and resistance of 6 keep it mineable, unlike the unbreakable
        // vault blocks in this package.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56742_).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client returns at once, and the server opens the menu.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sPlayer && level.m_7702_(pos) instanceof SchematicTerminalBlockEntity tile) {
            // The position goes into the buffer so the client menu can find this terminal's tile.
            // A missing or different tile opens nothing but still returns SUCCESS.
            NetworkHooks.openGui(sPlayer, tile, buffer -> buffer.m_130064_(pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // Tooltip lines are built from the item stack alone, so they show without any placed
        // block.
        this.addInventoryTooltip(stack, tooltip, SchematicTerminalBlockEntity::addInventoryTooltip);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // This runs before super, so the inventory is handled while the tile still exists. The
        // base removal then lets the tile go.
        this.onInventoryBlockDestroy(level, pos, state, newState);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Copies what the placed item carried into the newly created tile.
        this.onInventoryBlockPlace(level, pos, stack);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.SCHEMATIC_TERMINAL_BLOCK_ENTITY.m_155264_(pos, state);
    }
}

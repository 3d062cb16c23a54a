/*
 * Defines a facing block that opens the menu of its ToolViseTile on server-side use. It has no
 * ticker and no other interaction.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.ToolViseTile;

import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
 * The retired tool vise: using it opens its menu so what it still holds can be taken back.
 */
public class ToolViseBlock extends FacedBlock implements EntityBlock {
    public ToolViseBlock() {
        // A destroy time of 3 and resistance of 6 make it mineable like an ordinary block.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client side only reports success, and the server opens the menu.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sPlayer && level.m_7702_(pos) instanceof ToolViseTile tile) {
            // Passing the position lets the client menu reach this vise's tile. A missing or
            // different tile opens nothing but still returns SUCCESS.
            NetworkHooks.openGui(sPlayer, tile, buffer -> buffer.m_130064_(pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.TOOL_VISE_TILE_ENTITY.m_155264_(pos, state);
    }
}

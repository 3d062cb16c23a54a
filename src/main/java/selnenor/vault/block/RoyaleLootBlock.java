/*
 * Places a barrel-based crate whose server-side use opens the menu of its RoyaleLootBlockEntity,
 * which it creates directly with new rather than through a registered type.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.RoyaleLootBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * The royale loot crate the royale objectives place at the start: a barrel-like crate whose
 * block entity rolls each player's own loot and opens it in the loot crate menu.
 */
public class RoyaleLootBlock extends BarrelBlock implements EntityBlock {
    public RoyaleLootBlock() {
        // Mining uses a destroy time of 2, while the very high resistance keeps explosions from
        // breaking it.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(2, 3600000).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof RoyaleLootBlockEntity crate) {
            // The position is written into the open buffer so the client side can locate the same
            // block entity for its menu.
            NetworkHooks.openGui(serverPlayer, crate, buffer -> buffer.m_130064_(pos));
        }
        // SUCCESS is returned on both sides, even when no matching block entity is present.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RoyaleLootBlockEntity(pos, state);
    }
}

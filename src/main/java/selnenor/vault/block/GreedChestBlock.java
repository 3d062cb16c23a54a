/*
 * Reuses the vanilla chest block with a greed chest tile supplier and adds per-player bookkeeping
 * before the normal chest interaction. On the server each click first stamps a crate tier if the
 * tile lacks one. It then records the clicking player's UUID as having opened it, and only after
 * that does ChestBlock open the container. Ticking is client-only.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.GreedChestTileEntity;

import net.minecraft.world.level.block.ChestBlock;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A greed chest. Each player opens it for themselves: the first opening marks it opened by that
 * player and stamps its crate tier; then it opens like a chest.
 */
public class GreedChestBlock extends ChestBlock {
    public GreedChestBlock() {
        // Unbreakable and blast-proof; the supplier gives ChestBlock the greed chest tile type
        // instead of the vanilla one.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60918_(SoundType.f_56743_), () -> ModBlocks.GREED_CHEST_TILE_ENTITY);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_() && level.m_7702_(pos) instanceof GreedChestTileEntity tile) {
            // Runs on every server-side click before the chest opens; the tier is stamped before
            // the opening is recorded.
            tile.stampCrateTierIfMissing();
            tile.markOpenedBy(player.m_142081_());
        }
        // The vanilla chest handling still runs on both sides and decides the returned result.
        return super.m_6227_(state, level, pos, player, hand, hit);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.GREED_CHEST_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only clients tick, forwarding to tickClient; the server gets no ticker.
        return level.m_5776_() ? BlockHelper.getTicker(type, ModBlocks.GREED_CHEST_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> GreedChestTileEntity.tickClient(tickLevel, tickPos, tickState, tile)) : null;
    }
}

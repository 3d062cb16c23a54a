/*
 * A facing block with a tile entity. A server-side use hands the user to the archive tile's open
 * method, and the tile itself is created from the registered ALCHEMY_ARCHIVE_TILE_ENTITY type.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.AlchemyArchiveTileEntity;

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

/**
 * The alchemy archive: using it opens its offers of draught effects to discover.
 */
public class AlchemyArchiveBlock extends FacedBlock implements EntityBlock {
    public AlchemyArchiveBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56742_).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_5776_ holds, the method answers SUCCESS without looking at the tile, so only the
        // other side ever reaches open.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // Both casts must succeed. A user that is not a ServerPlayer, or a tile of another type at
        // pos, skips open but still returns SUCCESS.
        if (player instanceof ServerPlayer sPlayer && level.m_7702_(pos) instanceof AlchemyArchiveTileEntity tile) {
            tile.open(sPlayer);
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // This block supplies no ticker, so the archive tile gets no per-tick call through it.
        return ModBlocks.ALCHEMY_ARCHIVE_TILE_ENTITY.m_155264_(pos, state);
    }
}

/*
 * Provides a faced block that owns an EtchingApplicationTableTileEntity and opens that entity's
 * GUI from the server. On interaction the server asks GreedTraderShop for the player's greed tier,
 * derives the etching price from that tier, syncs coins and opens the GUI. Position, tier and
 * price are written into the open buffer in that order, so whatever reads the buffer must read
 * them in the same order. When the block is replaced by a different block, the gear and etching
 * stacks held by the entity are dropped and then emptied.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.EtchingApplicationTableTileEntity;
import selnenor.vault.container.EtchingApplicationTableContainer;
import selnenor.vault.greed.trader.GreedTraderShop;
import selnenor.vault.init.ModBlocks;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class EtchingApplicationTableBlock extends FacedBlock implements EntityBlock {

    public EtchingApplicationTableBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_)
            .m_60913_(0.5F, 3600000.0F)
            .m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client returns at once, so tier, price and GUI work only ever run on the server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer sPlayer) {
            if (level.m_7702_(pos) instanceof EtchingApplicationTableTileEntity table) {
                int greedTier = GreedTraderShop.greedTierOf(sPlayer);
                // Price is computed from the tier just fetched, so the tier must be known first.
                int etchingPrice = GreedTraderShop.etchingPriceFor(sPlayer, greedTier);
                GreedTraderShop.syncCoins(sPlayer);
                NetworkHooks.openGui(sPlayer, table, (Consumer<FriendlyByteBuf>) (buf) -> {
                    buf.m_130064_(pos);
                    buf.m_130130_(greedTier);
                    buf.m_130130_(etchingPrice);
                });
                // This check runs after openGui, so the codex is only synced when the player's
                // f_36096_ has become an EtchingApplicationTableContainer.
                if (sPlayer.f_36096_ instanceof EtchingApplicationTableContainer container) {
                    container.syncCodex(sPlayer);
                }
            }

            // The result is SUCCESS in every branch, even when no matching block entity exists at
            // pos.
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // This is skipped when the new state is still this block, so a plain state change keeps
        // the stored items.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);

            if (blockEntity instanceof EtchingApplicationTableTileEntity table) {
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), table.getGearStack());
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), table.getEtchingStack());
                // Counts are set to zero only after both drops, so each drop sees the full stack.
                table.getGearStack().m_41764_(0);
                table.getEtchingStack().m_41764_(0);
                level.m_46717_(pos, this);
            }
        }

        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter worldIn, BlockPos pos, PathComputationType type) {
        // False for every path computation type.
        return false;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.ETCHING_APPLICATION_TABLE_ENTITY.m_155264_(pos, state);
    }
}

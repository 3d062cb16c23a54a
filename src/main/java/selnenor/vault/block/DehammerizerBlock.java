/*
 * A block with a block entity and a DEACTIVATED boolean state that follows a per-position query on
 * the level: placement seeds it, neighbour updates change it, and a scheduled tick completes a
 * delayed change. Switching DEACTIVATED to true happens at once, while switching it back to false
 * is scheduled one tick later and checked again then. A use with an empty main hand on the server
 * shows a status line and sends that player a ClientboundSuppressorZoneMessage carrying the block
 * position.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.DehammerizerTileEntity;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundSuppressorZoneMessage;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class DehammerizerBlock extends Block implements EntityBlock {
    /**
     * Kept in the block state; it is set to true as soon as the level query at the position holds,
     * and its return to false waits for a scheduled tick.
     */
    public static final BooleanProperty DEACTIVATED = BooleanProperty.m_61465_("deactivated");

    public DehammerizerBlock() {
        super(Properties.m_60944_(Material.f_76278_, MaterialColor.f_76409_)
                .m_60955_()
                .m_60913_(2.0F, 10.0F));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return new DehammerizerTileEntity(pPos, pState);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand uses pass, so only the main hand can trigger the zone display.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // A non-empty held stack passes, leaving that item's own use to run.
        if (!player.m_21205_().m_41619_()) return InteractionResult.PASS;

        // The client reports SUCCESS without sending anything; the message goes out only from the
        // server branch.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            player.m_5661_(new TextComponent("Displaying Affected Zone"), true);
            // The message holds only the block position and goes to this one player.
            ModNetwork.sendTo(new ClientboundSuppressorZoneMessage(pos), serverPlayer);
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        return super.canConnectRedstone(state, level, pos, direction);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext pContext) {
        // The initial state takes DEACTIVATED from the level query at the context's position, so a
        // block placed where the query already holds starts out deactivated.
        return super.m_49966_().m_61124_(DEACTIVATED, pContext.m_43725_().m_46753_(pContext.m_8083_()));
    }

    @Override
    public void m_6861_(BlockState pState, Level pLevel, BlockPos pPos, Block pBlock, BlockPos pFromPos, boolean pIsMoving) {
        if (!pLevel.f_46443_) {
            // States without the property take the else branch, which writes the query result in
            // directly.
            if (pState.m_61138_(DEACTIVATED)) {
                boolean flag = pState.m_61143_(DEACTIVATED);
                // Example: if DEACTIVATED is true and the query is now false, a tick is scheduled
                // 1 tick ahead instead of clearing the flag; if DEACTIVATED is false and the query
                // is true, m_61122_ cycles it to true at once.
                if (flag != pLevel.m_46753_(pPos)) {
                    if (flag) {
                        pLevel.m_186460_(pPos, this, 1);
                    } else {
                        pLevel.m_7731_(pPos, pState.m_61122_(DEACTIVATED), 2);
                    }
                }
            } else {
                // Fallback for a state lacking the property: it is set straight from the query.
                pLevel.m_7731_(pPos, pState.m_61124_(DEACTIVATED, pLevel.m_46753_(pPos)), 2);
            }

        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        // This registration puts DEACTIVATED into the block's state definition, which the reads
        // and writes of that property elsewhere in this class rely on.
        pBuilder.m_61104_(DEACTIVATED);
    }

    /**
     * Runs when the tick scheduled by the neighbour update fires; the flag is cleared only if the
     * query is still false then, so a query that has turned true again in the meantime leaves it
     * set.
     */
    public void m_7458_(BlockState pState, ServerLevel pLevel, BlockPos pPos, Random pRand) {
        if (pState.m_61138_(DEACTIVATED)) {
            if (pState.m_61143_(DEACTIVATED) && !pLevel.m_46753_(pPos)) {
                pLevel.m_7731_(pPos, pState.m_61122_(DEACTIVATED), 2);
            }

        }
    }

    @Override
    public boolean m_7899_(BlockState pState) {
        return super.m_7899_(pState);
    }
}

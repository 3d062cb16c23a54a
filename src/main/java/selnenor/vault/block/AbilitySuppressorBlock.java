/*
 * Block whose DEACTIVATED property follows the redstone signal at its position and which, on an
 * empty-hand main-hand click, tells the clicking player's client to display its affected zone.
 * Placement sets the property from the current signal. A neighbour change switches it on at once,
 * but switches it off only through a tick scheduled one game tick later, which re-reads the signal
 * before clearing it. Each placed block gets its own AbilitySuppressorTileEntity.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class AbilitySuppressorBlock extends Block implements EntityBlock {

    /**
     * True while the block receives a redstone signal; it is the only property added to this
     * block's state definition.
     */
    public static final BooleanProperty DEACTIVATED = BooleanProperty.m_61465_("deactivated");

    public AbilitySuppressorBlock() {
        super(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76409_)
            .m_60955_()
            .m_60913_(2F, 10F)
        );
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return new AbilitySuppressorTileEntity(pPos, pState);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only an empty main hand triggers the zone display; anything else passes, so held items
        // can still be used on the block.
        if (hand == InteractionHand.MAIN_HAND && player.m_21205_().m_41619_()) {
            // The client only acknowledges the click; the status message and the zone packet are
            // sent from the server side.
            if (level.m_5776_()) {
                return InteractionResult.SUCCESS;
            }

            if (player instanceof ServerPlayer serverPlayer) {
                player.m_5661_(new TextComponent("Displaying Affected Zone"), true);
                ModNetwork.sendTo(new ClientboundSuppressorZoneMessage(pos), serverPlayer);
            }

            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter world, BlockPos pos, @Nullable Direction direction) {
        return super.canConnectRedstone(state, world, pos, direction);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext pContext) {
        // Placed already deactivated when the spot is powered at placement time, for example next
        // to a lever that is switched on.
        return super.m_49966_().m_61124_(DEACTIVATED, pContext.m_43725_().m_46753_(pContext.m_8083_()));
    }

    @Override
    public void m_6861_(BlockState pState, Level pLevel, BlockPos pPos, Block pBlock, BlockPos pFromPos, boolean pIsMoving) {
        if (pLevel.f_46443_) return;
        // A state lacking the property is rewritten with it set from the current signal.
        if (pState.m_61138_(DEACTIVATED)) {
            boolean flag = pState.m_61143_(DEACTIVATED);
            if (flag != pLevel.m_46753_(pPos)) {
                // Example: powered while the flag is false sets it to true immediately; losing
                // power while the flag is true schedules a tick one game tick ahead instead of
                // clearing now.
                if (flag) {
                    pLevel.m_186460_(pPos, this, 1);
                } else {
                    // The flag is false on this branch, so cycling the boolean sets it to true;
                    // flag 2 sends the change to clients.
                    pLevel.m_7731_(pPos, pState.m_61122_(DEACTIVATED), 2);
                }
            }
        } else {
            pLevel.m_7731_(pPos, pState.m_61124_(DEACTIVATED, pLevel.m_46753_(pPos)), 2);
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        pBuilder.m_61104_(DEACTIVATED);
    }

    @Override
    public void m_7458_(BlockState pState, ServerLevel pLevel, BlockPos pPos, Random pRand) {
        // Re-checks the signal at tick time, so power that came back before the scheduled tick
        // leaves the block deactivated.
        if (pState.m_61138_(DEACTIVATED)
            && pState.m_61143_(DEACTIVATED)
            && !pLevel.m_46753_(pPos)) {
            pLevel.m_7731_(pPos, pState.m_61122_(DEACTIVATED), 2);
        }
    }

    @Override
    public boolean m_7899_(BlockState pState) {
        return super.m_7899_(pState);
    }
}

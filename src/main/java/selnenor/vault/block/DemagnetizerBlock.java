/*
 * Defines a block whose block entity keeps a cubic zone in which magnets leave items alone, and
 * whose DEACTIVATED state follows the redstone power at its position. An empty-handed main-hand
 * click on the server reports the zone size in the action bar and outlines the zone for that
 * player only. A sneaking click first cycles the size. Power changes reach the block through
 * neighbour updates, and the state is set when the block is placed. Turning off happens at once,
 * while turning back on waits one scheduled tick and checks the power again.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.DemagnetizerTileEntity;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundSuppressorZoneMessage;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

public class DemagnetizerBlock extends Block implements EntityBlock
{
    /**
     * True while the block position receives a redstone signal.
     */
    public static final BooleanProperty DEACTIVATED = BooleanProperty.m_61465_("deactivated");

    private static final float ZONE_CLICK_VOLUME = 0.5f;

    public DemagnetizerBlock()
    {
        super(Properties.m_60944_(Material.f_76278_, MaterialColor.f_76409_)
            .m_60955_()
            .m_60913_(2, 10));
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DemagnetizerTileEntity(pos, state);
    }


    @Override
    public InteractionResult m_6227_(
        BlockState state, Level level, BlockPos pos, Player player,
        InteractionHand hand, BlockHitResult toolUsed
    )
    {
        // Only an empty main hand is handled. Any held item, or the off hand, passes so that
        // normal item use goes ahead.
        if (hand == InteractionHand.MAIN_HAND && player.m_21205_()
            .m_41619_())
        {
            // The client reports success at once so the hand swings. All changes and messages
            // happen on the server.
            if (level.m_5776_())
            {
                return InteractionResult.SUCCESS;
            }

            // If the block entity is missing or of another type, the click still succeeds but does
            // nothing.
            if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof DemagnetizerTileEntity demagnetizer)
            {
                if (player.m_6144_())
                {
                    // Sneaking changes the size before it is read below, so the message and
                    // outline already show the new size. The click sound goes only to this player.
                    demagnetizer.cycleZoneSize();
                    serverPlayer.m_6330_(SoundEvents.f_12490_, SoundSource.BLOCKS,
                        ZONE_CLICK_VOLUME, 1f
                    );
                }

                int size = demagnetizer.getZoneSize();

                // The true flag shows the text in the action bar rather than in chat. A size of 5
                // reads "5 x 5 x 5".
                player.m_5661_(new TextComponent("Magnets leave items in this " + size
                    + " x " + size + " x " + size + " zone alone. Sneak and click to change the size"
                ), true);

                // for this player only, outline this zone
                ModNetwork.sendTo(ClientboundSuppressorZoneMessage.cube(pos, size), serverPlayer);
            }

            return InteractionResult.SUCCESS;
        }

        return InteractionResult.PASS;
    }

    @Override
    public boolean canConnectRedstone(
        BlockState state,
        BlockGetter world,
        BlockPos pos,
        @Nullable Direction side
    )
    {
        return (super.canConnectRedstone(state, world, pos, side));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context)
    {
        // The block starts out deactivated if it is placed where it already receives power.
        return super.m_49966_().m_61124_(
            DEACTIVATED,
            context.m_43725_().m_46753_(context.m_8083_())
        );
    }

    @Override
    public void m_6861_(
        BlockState state, Level level, BlockPos pos, Block block,
        BlockPos fromPos, boolean isMoving
    )
    {
        // Power changes are handled only on the server, and the updated states reach clients
        // through flag 2.
        if (!level.f_46443_)
        {
            // A state without the property gets it set from the current power, and nothing else is
            // done on this update.
            if (!(state.m_61138_(DEACTIVATED)))
            {
                level.m_7731_(pos, state.m_61124_(DEACTIVATED, level.m_46753_(pos)), 2);

                return;
            }

            boolean deactivated = state.m_61143_(DEACTIVATED);

            // Nothing happens while the flag already matches the power.
            if (deactivated != level.m_46753_(pos))
            {
                if (deactivated)
                {
                    // re-check next tick and reactivate if still unpowered
                    level.m_186460_(pos, this, 1);
                }
                else
                {
                    // It was active and is now powered, so the flag flips to deactivated at once.
                    level.m_7731_(pos, state.m_61122_(DEACTIVATED), 2);
                }
            }
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(DEACTIVATED);
    }

    @Override
    public void m_7458_(
        BlockState state, ServerLevel world, BlockPos pos, Random rand
    )
    {
        // This runs after the one-tick delay scheduled in the neighbour update. The flag is
        // cleared only if the block is still unpowered, so a signal that returns within that tick
        // keeps it deactivated.
        if (state.m_61138_(DEACTIVATED))
        {
            if (state.m_61143_(DEACTIVATED) && !world.m_46753_(pos))
            {
                world.m_7731_(pos, state.m_61122_(DEACTIVATED), 2);
            }
        }
    }

    @Override
    public boolean m_7899_(BlockState state)
    {
        return (super.m_7899_(state));
    }
}

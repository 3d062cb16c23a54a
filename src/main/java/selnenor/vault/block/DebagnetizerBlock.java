/*
 * Defines a block with a DEACTIVATED boolean that follows m_46753_ at its own position. Neighbour
 * changes on the server schedule a tick one step later, and that tick flips the flag whenever it
 * disagrees with m_46753_. An empty-handed main-hand click sends the clicking player a zone
 * display message. isInRange asks SuppressorZoneBlockEntity whether an active debagnetizer entity
 * surrounds a point, passing DEACTIVATED so that state can be checked.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.DebagnetizerTileEntity;
import selnenor.vault.block.entity.SuppressorZoneBlockEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundSuppressorZoneMessage;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class DebagnetizerBlock extends Block implements EntityBlock {
    public static final BooleanProperty DEACTIVATED = BooleanProperty.m_61465_("deactivated");

    public DebagnetizerBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50075_).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult rayTraceResult) {
        // An off-hand use, or a held stack for which m_41619_ is false, returns PASS so other
        // handling can take the interaction.
        if (hand != InteractionHand.MAIN_HAND || !player.m_21205_().m_41619_())
            return InteractionResult.PASS;

        // The client returns SUCCESS without sending anything; only the server builds the message.
        if (world.m_5776_())
            return InteractionResult.SUCCESS;

        // The status text and the ClientboundSuppressorZoneMessage go only to the clicking player.
        if (player instanceof ServerPlayer sPlayer) {
            player.m_5661_(new TextComponent("Displaying Affected Zone"), true);
            ModNetwork.sendTo(new ClientboundSuppressorZoneMessage(pos), sPlayer);
        }

        return InteractionResult.SUCCESS;
    }

    public boolean isInRange(Level world, Vec3 pos) {
        // The Vec3 is converted to a BlockPos before the check, so nearby points inside the same
        // block give the same answer.
        return SuppressorZoneBlockEntity.isActiveAround(
                world,
                new BlockPos(pos),
                ModBlocks.DEBAGNETIZER_TILE_ENTITY,
                DEACTIVATED);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(DEACTIVATED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A newly placed block starts with DEACTIVATED equal to m_46753_ at its placement
        // position.
        return super.m_49966_().m_61124_(DEACTIVATED, context.m_43725_().m_46753_(context.m_8083_()));
    }

    @Override
    public void m_6861_(BlockState state, Level world, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean isMoving) {
        if (world.m_5776_())
            return;

        // Only a one-tick scheduled update is queued here; the state itself changes in m_7458_.
        world.m_186460_(pos, this, 1);
    }

    @Override
    public void m_7458_(BlockState state, ServerLevel world, BlockPos pos, Random rand) {
        // m_61122_ flips a two-valued property, so a mismatch always ends up matching. For
        // example, false with m_46753_ true becomes true, while matching values cause no write.
        if (state.m_61143_(DEACTIVATED) == world.m_46753_(pos))
            return;

        world.m_7731_(pos, state.m_61122_(DEACTIVATED), 2);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DebagnetizerTileEntity(pos, state);
    }
}

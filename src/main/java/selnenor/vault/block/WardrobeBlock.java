/*
 * Defines a block whose shape is two stacked slabs and which stores a facing direction, with a
 * WardrobeTileEntity holding gear for the placing entity. A plain use opens the Gear menu, while a
 * use where m_6144_ holds calls the tile's swap instead. A Forge event handler does the same swap
 * for off-hand right-clicks. When the block is replaced by a different block, the stored
 * equipment, curios and hotbar stacks drop at its position first.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.WardrobeTileEntity;
import selnenor.vault.container.WardrobeContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Registration on the Forge event bus is what makes the static onInteractWithWardrobe handler
 * receive events; the instance overrides work without it.
 */
@Mod.EventBusSubscriber
public class WardrobeBlock extends Block implements EntityBlock {
    /**
     * Registered in m_7926_, defaulted to NORTH in the constructor and set again on placement, so
     * every state of this block carries a value.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public WardrobeBlock() {
        super(Properties.m_60939_(Material.f_76278_)
            .m_60913_(1.5f, 6.0f));
        m_49959_(f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> state) {
        state.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The stored facing is derived from the placement context, not fixed to the NORTH default.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new WardrobeTileEntity(pos, state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = Shapes.m_83040_();
        // Coordinates are fractions of a block: this base spans 1/16 to 15/16 on X and Z and 0 to
        // 2/16 in height, a 14×2×14 sixteenths slab.
        shape = Shapes.m_83113_(shape,
            Shapes.m_83048_(1.0D / 16.0D, 0, 1.0D / 16.0D, 15.0D / 16.0D, 2.0D / 16.0D, 15.0D / 16.0D),
            BooleanOp.f_82695_);
        // A second, narrower layer from 2/16 to 14/16 on X and Z and 2/16 to 3/16 up sits on the
        // base, so the shape is 3/16 tall overall.
        shape = Shapes.m_83113_(shape,
            Shapes.m_83048_(2.0D / 16.0D, 2.0D / 16.0D, 2.0D / 16.0D, 14.0D / 16.0D, 3.0D / 16.0D, 14.0D / 16.0D),
            BooleanOp.f_82695_);

        return shape;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Ownership is recorded only when the tile entity exists and a placer is known; with a
        // null placer the owner stays unset.
        if (!(level.m_7702_(pos) instanceof WardrobeTileEntity wardrobeTile)) {
            return;
        }

        if (placer == null) {
            return;
        }

        wardrobeTile.setOwner(placer.m_142081_());
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState other, boolean b) {
        // Returning here keeps the tile's contents when the check against the new state's block
        // holds, so state-only changes do not drop items.
        if (state.m_60713_(other.m_60734_())) {
            return;
        }

        if (level.m_7702_(pos) instanceof WardrobeTileEntity wardrobeTile) {
            // Equipment and curios stacks are dropped without the m_41619_ filter used for hotbar
            // slots; curios are a map of maps, so both levels are walked.
            wardrobeTile.getEquipmentSlots().values().forEach(stack -> dropStack(level, pos, stack));
            wardrobeTile.getCuriosItems().values().forEach(stacks -> stacks.values().forEach(stack -> dropStack(level, pos, stack)));
            for (int i = 0; i < wardrobeTile.getHotbarItems().getSlots(); i++) {
                ItemStack stackInSlot = wardrobeTile.getHotbarItems().getStackInSlot(i);

                if (stackInSlot.m_41619_()) {
                    continue;
                }

                dropStack(level, pos, stackInSlot);
            }
        }

        // Runs after the drops, so the tile entity is still reachable while its stacks are read.
        super.m_6810_(state, level, pos, other, b);
    }

    private static void dropStack(Level level, BlockPos pos, ItemStack stack) {
        Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack.m_41777_());
    }

    @SubscribeEvent
    public static void onInteractWithWardrobe(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Only off-hand events from a ServerPlayer where m_6144_ holds and the off-hand stack
        // fails m_41619_ reach the swap.
        if (event.getHand() != InteractionHand.OFF_HAND || !player.m_6144_() || player.m_21120_(InteractionHand.OFF_HAND).m_41619_()) {
            return;
        }

        BlockPos pos = event.getPos();
        Level world = player.m_183503_();

        if (!(world.m_7702_(pos) instanceof WardrobeTileEntity wardrobeTile)) {
            return;
        }

        wardrobeTile.swap(player, false);

        // Cancelling with SUCCESS stops Forge from processing this click further, so the block's
        // own use handler does not run a second swap.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockEntity be = level.m_7702_(pos);

        if (!(be instanceof WardrobeTileEntity wardrobeTile)) {
            return super.m_6227_(state, level, pos, player, hand, hit);
        }

        // Past this check the player is cast to ServerPlayer, so swap and the menu only run when
        // m_5776_ is false.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        if (player.m_6144_()) {
            wardrobeTile.swap(player, false);
        } else {
            this.openGui(pos, (ServerPlayer) player);
        }

        return InteractionResult.SUCCESS;
    }

    private void openGui(BlockPos pos, ServerPlayer player) {
        // Forge's openGui also sends pos to the client, which needs it to build its own side of
        // the menu.
        NetworkHooks.openGui(player, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return WardrobeBlock.this.m_49954_();
            }

            @Override
            @Nullable
            public AbstractContainerMenu m_7208_(int id, Inventory playerInv, Player player) {
                return new WardrobeContainer.Gear(id, playerInv, pos);
            }
        }, pos);
    }
}

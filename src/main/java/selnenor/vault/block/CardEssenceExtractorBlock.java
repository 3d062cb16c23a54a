/*
 * Defines a block with a facing and a boolean flag, backed by a CardEssenceExtractorTileEntity,
 * whose right-click only asks the tile entity to hand its contents back to the player. The server
 * picks one of two gray messages from the result of that hand-back. Placement sets the facing from
 * the placement context's direction, reversed, and every state uses one fixed box. When the block
 * is broken outside the client check, an item of this block is passed to the tile entity and
 * dropped at the block's centre before the base break logic runs.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.CardEssenceExtractorTileEntity;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CardEssenceExtractorBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty HAS_JUICE = BooleanProperty.m_61465_("has_juice");

    /**
     * A full 16 by 16 footprint that is 11 units high, in the 0 to 16 units of a block box;
     * m_5940_ returns it for every state.
     */
    public static final VoxelShape SHAPE = m_49796_(0, 0, 0, 16, 11, 16);

    private static final String HANDED_BACK_TEXT =
        "Gave back what was inside. Upgrade cards in the Card Binder now.";
    private static final String RETIRED_TEXT =
        "Upgrade cards in the Card Binder now: right-click a card there.";

    public CardEssenceExtractorBlock() {
        super(
            Properties.m_60939_(Material.f_76279_)
                .m_60913_(1.5F, 6.0F)
                .m_60955_()
        );

        // The default state faces north with HAS_JUICE false.
        m_49959_(m_49966_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(HAS_JUICE, false)
        );
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING).m_61104_(HAS_JUICE);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Only FACING is set here, so a newly placed block keeps HAS_JUICE at its default of
        // false.
        return this.m_49966_()
            .m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Both early exits still report SUCCESS, so the click counts as handled even when nothing
        // is done; only a ServerPlayer reaches the hand-back.
        if (world.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }

        if (world.m_7702_(pos) instanceof CardEssenceExtractorTileEntity tile) {
            // A true result from handBackContents selects HANDED_BACK_TEXT, and a false one
            // selects RETIRED_TEXT.
            String text = tile.handBackContents(serverPlayer) ? HANDED_BACK_TEXT : RETIRED_TEXT;
            serverPlayer.m_5661_(
                new TextComponent(text).m_130940_(ChatFormatting.GRAY), true
            );
        }
        // SUCCESS is returned even when the block entity is missing or of another type, in which
        // case no message is sent.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_5707_(Level world, BlockPos pos, BlockState state, Player player) {
        if (!world.m_5776_()) {
            if (world.m_7702_(pos) instanceof CardEssenceExtractorTileEntity te) {
                // The item drop is built only when the block entity has the right type; otherwise
                // nothing extra is dropped here.
                ItemStack itemStack = new ItemStack(this);
                te.m_187476_(itemStack);

                // Adding 0.5 on each axis centres the drop, so a block at (10, 64, -3) spawns the
                // item at (10.5, 64.5, -2.5).
                ItemEntity itemEntity = new ItemEntity(
                    world,
                    pos.m_123341_() + 0.5D,
                    pos.m_123342_() + 0.5D,
                    pos.m_123343_() + 0.5D,
                    itemStack
                );
                itemEntity.m_32060_();
                world.m_7967_(itemEntity);
            }
        }
        // The base method runs on both sides and whether or not an item was dropped.
        super.m_5707_(world, pos, state, player);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.CARD_ESSENCE_EXTRACTOR_TILE_ENTITY.m_155264_(pos, state);
    }
}

/*
 * An altar block with a GOD state that defaults to TENOS, a fixed outline shape, and separate
 * client and server tickers for its DivineAltarTileEntity. A main-hand use swaps a held stack with
 * the item the block entity holds and records the player through setItemPlacedBy. It then restarts
 * the entity's consume countdown, plays a sound, marks the entity changed and sends a block
 * update. Off-hand uses stop with CONSUME, and an all-empty use passes.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.DivineAltarTileEntity;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DivineAltarBlock extends Block implements EntityBlock {
    /**
     * Values come from the VaultGod enum; the constructor makes TENOS the default.
     */
    public static final EnumProperty<VaultGod> GOD = EnumProperty.m_61587_("god", VaultGod.class);

    /**
     * Eleven boxes on the 0 to 16 pixel grid, several reaching up to y 18 above the cube, are
     * folded pairwise with BooleanOp.f_82695_ into one shape; get() has a value because the stream
     * is never empty.
     */
    private static final VoxelShape SHAPE = Stream.of(
            Block.m_49796_(1, 0, 1, 15, 2, 15),
            Block.m_49796_(1, 16, 1, 15, 18, 2),
            Block.m_49796_(1, 16, 14, 15, 18, 15),
            Block.m_49796_(14, 16, 2, 15, 18, 14),
            Block.m_49796_(1, 16, 2, 2, 18, 14),
            Block.m_49796_(2, 9, 2, 14, 11, 14),
            Block.m_49796_(3, 11, 13, 13, 18, 14),
            Block.m_49796_(3, 11, 2, 13, 18, 3),
            Block.m_49796_(2, 11, 2, 3, 18, 14),
            Block.m_49796_(13, 11, 2, 14, 18, 14),
            Block.m_49796_(6, 2, 6, 10, 9, 10)
    ).reduce((v1, v2) -> Shapes.m_83113_(v1, v2, BooleanOp.f_82695_)).get();

    public DivineAltarBlock() {
        // Strength values -1 and 3600000, and m_60953_ gives every state the value 12.
        super(Properties.m_60944_(Material.f_76278_, MaterialColor.f_76366_).m_60999_().m_60913_(-1, 3600000.0f).m_60955_().m_60953_(state -> 12));
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(GOD, VaultGod.TENOS));
    }

    @Nullable
    @Override
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level level, BlockState state, BlockEntityType<A> blockEntityType) {
        // The ticker is picked by level side: the client check selects tickClient and any other
        // level selects tickServer, each passed through BlockHelper.getTicker together with the
        // requested type and DIVINE_ALTAR_TILE_ENTITY.
        return level.m_5776_() ?
                BlockHelper.getTicker(blockEntityType, ModBlocks.DIVINE_ALTAR_TILE_ENTITY, (tickerLevel, tickerPos, tickerState, tickerTile) -> DivineAltarTileEntity.tickClient(tickerLevel, tickerPos, tickerState, tickerTile)) :
                BlockHelper.getTicker(blockEntityType, ModBlocks.DIVINE_ALTAR_TILE_ENTITY, (tickerLevel, tickerPos, tickerState, tickerTile) -> DivineAltarTileEntity.tickServer(tickerLevel, tickerPos, tickerState, tickerTile));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(GOD);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return ModBlocks.DIVINE_ALTAR_TILE_ENTITY.m_155264_(pPos, pState);
    }

    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        // Returns false for every path type, so pathfinding never treats the altar as passable.
        return false;
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // The same merged shape is returned for every state and context.
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand calls end here with CONSUME, so only the main-hand call reaches the swap below.
        if(hand != InteractionHand.MAIN_HAND)
            return InteractionResult.CONSUME;

        BlockEntity tileEntity = world.m_7702_(pos);
        if(tileEntity instanceof DivineAltarTileEntity) {
            DivineAltarTileEntity tile = (DivineAltarTileEntity) tileEntity;
            boolean mainHandFree = player.m_21120_(InteractionHand.MAIN_HAND).m_41619_();
            boolean offHandFree = player.m_21120_(InteractionHand.OFF_HAND).m_41619_();
            // The altar's item is copied before either hand changes, so the stack given back to
            // the player is separate from what the tile stores next.
            ItemStack existing = tile.getHeldItem().m_41777_();
            // With both hands and the altar empty there is nothing to swap, so the use passes.
            if (offHandFree && mainHandFree && existing.m_41619_()) return InteractionResult.PASS;

            // Example: with an empty main hand and an item in the off hand, the off-hand item goes
            // onto the altar and the old altar item goes into the off hand. Every other case swaps
            // the main hand; with both hands empty, that moves the altar item into the main hand.
            if(mainHandFree && !offHandFree) {
                tile.setHeldItem(player.m_21120_(InteractionHand.OFF_HAND).m_41777_());
                tile.setItemPlacedBy(player.m_142081_());
                player.m_21008_(InteractionHand.OFF_HAND, existing);
            }else {
                tile.setHeldItem(player.m_21120_(InteractionHand.MAIN_HAND).m_41777_());
                tile.setItemPlacedBy(player.m_142081_());
                player.m_21008_(InteractionHand.MAIN_HAND, existing);
            }
            // Each swap restarts the countdown at 40 and clears consuming, so a newly placed item
            // waits the full count again.
            tile.ticksToConsume = 40;
            tile.consuming = false;
            world.m_5594_(null, pos, SoundEvents.f_12013_, SoundSource.BLOCKS, 1, 1);
            // The entity is marked changed, then a block update is sent with the same state as
            // both old and new, using flag value 3.
            tile.m_6596_();
            world.m_7260_(pos, tile.m_58900_(), tile.m_58900_(), 3);
            return InteractionResult.CONSUME;

        }
        // Without a DivineAltarTileEntity at pos, the use passes.
        return InteractionResult.PASS;
    }
}

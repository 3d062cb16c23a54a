/*
 * A door that carries a block entity ticked through VendorDoorTileEntity.tick. It skips the
 * DoorBlock handling of neighbour changes, reports PushReaction.BLOCK and accepts any position.
 * Using it while shut opens it and fires CommonEvents.VENDOOR_ROOM_OPEN where world.m_5776_() is
 * false; using it while open changes nothing.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VendorDoorTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class VendorDoorBlock extends DoorBlock implements EntityBlock {
    public VendorDoorBlock() {
        // Passes -1.0F and 3600000.0F to m_60913_, together with the sound type and m_60955_.
        super(BlockBehaviour.Properties.m_60944_(Material.f_76279_, MaterialColor.f_76367_)
                .m_60913_(-1.0F, 3600000.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());
        // The default state faces NORTH, with a left hinge and the lower half. Both boolean
        // properties start false, including f_52727_, which m_6227_ reads as the open flag.
        this.m_49959_(this.m_49965_().m_61090_().m_61124_(f_52726_, Direction.NORTH).m_61124_(f_52727_, Boolean.valueOf(false)).m_61124_(f_52728_, DoorHingeSide.LEFT).m_61124_(f_52729_, Boolean.valueOf(false)).m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }

    /**
     * Returns the same answer for every state, ignoring the one passed in.
     */
    @Override
    public PushReaction m_5537_(BlockState state) {
        return PushReaction.BLOCK;
    }

    /**
     * The body is empty, so the parent's reaction to neighbour changes never runs and the door's
     * state is not altered from here.
     */
    @Override
    public void m_6861_(BlockState state, Level worldIn, BlockPos pos, Block blockIn, BlockPos fromPos, boolean isMoving) {

    }

    /**
     * Returns true for every position, so nothing around the door limits where it can stand.
     */
    @Override
    public boolean m_7898_(BlockState pState, LevelReader pLevel, BlockPos pPos) {
        return true;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return ModBlocks.VENDOR_DOOR_TILE_ENTITY.m_155264_(pPos, pState);
    }

    /**
     * Returns whatever BlockHelper.getTicker gives for the requested type and
     * VENDOR_DOOR_TILE_ENTITY; the lambda forwards each tick to the static
     * VendorDoorTileEntity.tick.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
        return BlockHelper.getTicker(pBlockEntityType, ModBlocks.VENDOR_DOOR_TILE_ENTITY,
                (level, pos, state, blockEntity) -> VendorDoorTileEntity.tick(level, pos, state, blockEntity));
    }

    /**
     * Only a closed door reacts: m_153165_ is called with true, and the event fires only where
     * world.m_5776_() is false. An open door still answers SUCCESS but stays open.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean isOpen = state.m_61143_(f_52727_);

        if (!isOpen) {
            m_153165_(player, world, state, pos, true);
            if (!world.m_5776_()) {
                CommonEvents.VENDOOR_ROOM_OPEN.invoke(world, player, pos);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }
}

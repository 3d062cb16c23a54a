/*
 * Two-block-tall controller block whose lower half owns the ticking block entity, while the upper
 * half provides only shape and presence. Both halves carry a HALF and a FACING state.
 * fillUpperHalf places the top piece above a lower half, lowerHalfOf maps either half back to the
 * position holding the entity, and removing either half removes its partner. The model is taller
 * than one block, so the upper half reuses the same outline shifted down a block. The block cannot
 * be broken, lets entities pass through, drops nothing and gives off light.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.util.VoxelUtils;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ChallengeControllerBlock extends Block implements EntityBlock {
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    /**
     * The full outline reaches 25 pixels high; shifting it down one block puts the part above 16
     * inside the upper half's space, so both halves show the same combined outline.
     */
    private static final VoxelShape SHAPE_TOP = makeShape().m_83216_(0.0, -1.0, 0.0);
    private static final VoxelShape SHAPE_BOTTOM = makeShape();

    /**
     * Read through the supplier only when an entity or a ticker is needed.
     */
    private final Supplier<BlockEntityType<? extends ChallengeControllerBlockEntity<?>>> entityType;

    public ChallengeControllerBlock(Supplier<BlockEntityType<? extends ChallengeControllerBlockEntity<?>>> entityType) {
        // Strength -1 makes the block unbreakable. It emits light level 10 in every state, has no
        // collision, does not occlude neighbours and drops nothing.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76275_)
            .m_60918_(SoundType.f_56744_)
            .m_60913_(-1.0F, 3600000.0F) // BEDROCK
            .m_60953_((pState) -> 10)
            .m_60910_()
            .m_60955_()
            .m_60993_());

        this.entityType = entityType;
        // The default state is the lower half facing north, so a placed controller starts as the
        // bottom piece.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(HALF, DoubleBlockHalf.LOWER)
            .m_61124_(FACING, Direction.NORTH));
    }

    private static VoxelShape makeShape() {
        // Coordinates are in pixels of one block (0 to 16); the column, collar and cap extend
        // above 16 into the block overhead.
        VoxelShape supportsAlongX = Block.m_49796_(0, 0, 7, 16, 4.5, 9);
        VoxelShape supportsAlongZ = Block.m_49796_(7, 0, 0, 9, 4.5, 16);
        VoxelShape base = Block.m_49796_(2, 0, 2, 14, 6, 14);
        VoxelShape column = Block.m_49796_(3.5, 6, 3.5, 12.5, 21, 12.5);
        VoxelShape collar = Block.m_49796_(2.5, 21, 2.5, 13.5, 23, 13.5);
        VoxelShape cap = Block.m_49796_(4.5, 23, 4.5, 11.5, 25, 11.5);

        return VoxelUtils.combineAll(BooleanOp.f_82695_,
            supportsAlongX,
            supportsAlongZ,
            base,
            column,
            collar,
            cap);
    }

    /**
     * Returns the position below for an upper controller half, and pos unchanged for a lower half
     * or any other block, so callers can pass either half and reach the one holding the entity.
     */
    public static BlockPos lowerHalfOf(BlockState state, BlockPos pos) {
        return state.m_60734_() instanceof ChallengeControllerBlock &&
            state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
    }

    public static void fillUpperHalf(ServerLevel world, BlockPos lowerPos, BlockState lowerState) {
        // Only a lower half can grow a top, so an upper state, or a one-block pillar's state that
        // has no halves, makes this do nothing.
        if (lowerState.m_61145_(HALF).orElse(null) != DoubleBlockHalf.LOWER) {
            return;
        }

        BlockPos upperPos = lowerPos.m_7494_();

        if (!world.m_8055_(upperPos).m_60795_()) { // should only replace air
            return;
        }

        // The top copies FACING from the lower state and differs only in HALF.
        BlockState upperState = lowerState.m_61124_(HALF, DoubleBlockHalf.UPPER);

        // The write runs inside IZonedWorld.runWithBypass with true; flag 3 updates neighbours and
        // sends the change to clients.
        IZonedWorld.runWithBypass(world, true, () -> world.m_7731_(upperPos, upperState, 3));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter worldIn, BlockPos pos,
        CollisionContext context) { // getShape
        return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? SHAPE_TOP : SHAPE_BOTTOM;
    }

    @Override
    public void m_6810_(BlockState state, Level world, BlockPos pos, BlockState newState,
        boolean isMoving) { // onReplaced
        super.m_6810_(state, world, pos, newState, isMoving);

        // Runs only when the block itself changes, not when just a property such as FACING
        // changes, so rotating a half does not tear down the pair.
        if (!state.m_60713_(newState.m_60734_())) {
            if (state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
                BlockState otherState = world.m_8055_(pos.m_7495_());

                // The partner is removed only if it is still a controller, so an unrelated block
                // in that spot is never deleted.
                if (otherState.m_60713_(state.m_60734_())) {
                    // Removing the partner calls this method again for it, and that call finds
                    // this position already changed, which ends the chain.
                    world.m_7471_(pos.m_7495_(), isMoving);
                }
            } else {
                BlockState otherState = world.m_8055_(pos.m_7494_());

                if (otherState.m_60713_(state.m_60734_())) {
                    world.m_7471_(pos.m_7494_(), isMoving);
                }
            }
        }
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { // newBlockEntity
        // Only the lower half gets a block entity; the upper half returns null, so each pair has
        // exactly one controller entity.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER
            ? this.entityType.get().m_155264_(pos, state)
            : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState,
        BlockEntityType<T> pBlockEntityType) { // getTicker
        // Delegates to BlockHelper.getTicker with the configured type, casting to the controller
        // entity and calling its static tick; upper halves have no entity and so never tick.
        return BlockHelper.getTicker(pBlockEntityType, this.entityType.get(),
            (level, pos, state, blockEntity) -> ChallengeControllerBlockEntity.tick(level, pos, state,
                (ChallengeControllerBlockEntity<?>) blockEntity));
    }

    @Override
    public RenderShape m_7514_(BlockState state) { // getRenderType
        return RenderShape.MODEL;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(HALF, FACING);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) { // rotate
        // Rotates FACING along with the structure; HALF is left unchanged.
        return super.m_6843_(state, rotation)
            .m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirrors FACING so the controller turns with a mirrored structure.
        return super.m_6943_(state, mirror)
            .m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)));
    }
}

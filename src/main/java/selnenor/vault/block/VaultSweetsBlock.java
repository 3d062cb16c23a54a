/*
 * Keeps a four-piece block that players eat one quarter at a time. Each successful use passes food
 * values to the player, lowers PIECES by one and plays two sounds, and the last piece removes the
 * block instead. Its shape is built from one quarter-column box, CAKE_SHAPE_PIECE, moved to the
 * quarters that remain. Which quarters remain depends on FACING, which placement sets to the
 * opposite of the context's direction. Placing and removing the block also play the same sound.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VaultSweetsBlock extends Block {
    /**
     * Only NORTH, SOUTH, EAST and WEST get their own shapes in m_5940_; any other value falls
     * through to the full cube.
     */
    public static final DirectionProperty FACING;
    /**
     * Counts the pieces left, from 1 to 4 (see the static block); each piece is one quarter of the
     * block's footprint.
     */
    public static final IntegerProperty PIECES;
    /**
     * A box 8 by 16 by 8 pixels at the origin corner: half the width, full height and half the
     * depth. Four copies, each offset by 0 or 0.5 on x and z, tile the whole block.
     */
    protected static final VoxelShape CAKE_SHAPE_PIECE;
    
    /**
     * The default state faces NORTH with all 4 pieces, so a block whose placement leaves PIECES
     * alone starts whole.
     */
    public VaultSweetsBlock(final Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_((Property)FACING, (Comparable)Direction.NORTH).m_61124_((Property)PIECES, (Comparable)4));
    }
    
    /**
     * Runs the parent behaviour first, then plays SoundEvents.f_11967_ at the position with volume
     * 0.5 and pitch 1.0, passing null as the player.
     */
    public void m_6807_(final BlockState pState, final Level pLevel, final BlockPos pPos, final BlockState pOldState, final boolean pIsMoving) {
        super.m_6807_(pState, pLevel, pPos, pOldState, pIsMoving);
        pLevel.m_5594_((Player)null, pPos, SoundEvents.f_11967_, SoundSource.BLOCKS, 0.5f, 1.0f);
    }
    
    /**
     * Plays the same sound with the same values as m_6807_, after the parent's handling, so the
     * block's removal sounds like its arrival.
     */
    public void m_6810_(final BlockState pState, final Level pLevel, final BlockPos pPos, final BlockState pNewState, final boolean pIsMoving) {
        super.m_6810_(pState, pLevel, pPos, pNewState, pIsMoving);
        pLevel.m_5594_((Player)null, pPos, SoundEvents.f_11967_, SoundSource.BLOCKS, 0.5f, 1.0f);
    }
    
    /**
     * Picks the remaining quarters from FACING and PIECES. Offsets given to m_83216_ are in block
     * units, so 0.5 shifts a piece by 8 pixels. Each smaller count keeps a subset of the larger
     * one's quarters. For NORTH: 1 piece is at (0,0.5), 2 pieces add (0.5,0.5), and 3 pieces add
     * (0.5,0), leaving only the (0,0) quarter empty.
     */
    public VoxelShape m_5940_(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        if (state.m_61143_((Property)VaultSweetsBlock.FACING) == Direction.NORTH) {
            switch ((Integer)state.m_61143_((Property)VaultSweetsBlock.PIECES)) {
                case 1: {
                    return VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.0, 0.0, 0.5);
                }
                case 2: {
                    return Shapes.m_83148_(VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.0, 0.0, 0.5), VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.5), BooleanOp.f_82695_);
                }
                case 3: {
                    return Shapes.m_83148_(Shapes.m_83148_(VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.0, 0.0, 0.5), VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.0), BooleanOp.f_82695_), VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.5), BooleanOp.f_82695_);
                }
                case 4: {
                    // With all four pieces the shape is the full 16-pixel cube, built directly
                    // rather than as four joined quarters.
                    return Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);
                }
                default: {
                    // PIECES is limited to 1..4 by its definition, so this branch is reached only
                    // if that range grows without new cases here.
                    throw new IllegalStateException("Unexpected value: " + state.m_61143_((Property)VaultSweetsBlock.PIECES));
                }
            }
        }
        else if (state.m_61143_((Property)VaultSweetsBlock.FACING) == Direction.SOUTH) {
            switch ((Integer)state.m_61143_((Property)VaultSweetsBlock.PIECES)) {
                case 1: {
                    // For SOUTH, 1 piece sits at (0.5,0) and 2 pieces cover the z 0 to 0.5 half.
                    // At 3 pieces only the (0.5,0.5) quarter is empty, so that quarter is the
                    // first one eaten.
                    return VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.0);
                }
                case 2: {
                    return Shapes.m_83148_(VaultSweetsBlock.CAKE_SHAPE_PIECE, VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.0), BooleanOp.f_82695_);
                }
                case 3: {
                    return Shapes.m_83148_(Shapes.m_83148_(VaultSweetsBlock.CAKE_SHAPE_PIECE, VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.0), BooleanOp.f_82695_), VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.0, 0.0, 0.5), BooleanOp.f_82695_);
                }
                case 4: {
                    return Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);
                }
                default: {
                    throw new IllegalStateException("Unexpected value: " + state.m_61143_((Property)VaultSweetsBlock.PIECES));
                }
            }
        }
        else if (state.m_61143_((Property)VaultSweetsBlock.FACING) == Direction.EAST) {
            switch ((Integer)state.m_61143_((Property)VaultSweetsBlock.PIECES)) {
                case 1: {
                    // For EAST the single remaining piece is the unshifted box at the (0,0)
                    // corner. Two pieces cover the x 0 to 0.5 half, and three leave only the
                    // (0.5,0) quarter empty.
                    return VaultSweetsBlock.CAKE_SHAPE_PIECE;
                }
                case 2: {
                    return Shapes.m_83148_(VaultSweetsBlock.CAKE_SHAPE_PIECE, VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.0, 0.0, 0.5), BooleanOp.f_82695_);
                }
                case 3: {
                    return Shapes.m_83148_(Shapes.m_83148_(VaultSweetsBlock.CAKE_SHAPE_PIECE, VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.5), BooleanOp.f_82695_), VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.0, 0.0, 0.5), BooleanOp.f_82695_);
                }
                case 4: {
                    return Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);
                }
                default: {
                    throw new IllegalStateException("Unexpected value: " + state.m_61143_((Property)VaultSweetsBlock.PIECES));
                }
            }
        }
        else if (state.m_61143_((Property)VaultSweetsBlock.FACING) == Direction.WEST) {
            switch ((Integer)state.m_61143_((Property)VaultSweetsBlock.PIECES)) {
                case 1: {
                    // For WEST the last piece sits at (0.5,0.5). Two pieces cover the x 0.5 to 1
                    // half, and three leave only the (0,0.5) quarter empty.
                    return VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.5);
                }
                case 2: {
                    return Shapes.m_83148_(VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.5), VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.0), BooleanOp.f_82695_);
                }
                case 3: {
                    return Shapes.m_83148_(Shapes.m_83148_(VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.5), VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.0, 0.0, 0.0), BooleanOp.f_82695_), VaultSweetsBlock.CAKE_SHAPE_PIECE.m_83216_(0.5, 0.0, 0.0), BooleanOp.f_82695_);
                }
                case 4: {
                    return Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);
                }
                default: {
                    throw new IllegalStateException("Unexpected value: " + state.m_61143_((Property)VaultSweetsBlock.PIECES));
                }
            }
        }
        else {
            // Any FACING other than the four handled values gives the full cube, whatever PIECES
            // holds.
            return Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);
        }
    }
    
    /**
     * When level.f_46443_ is set and a serving succeeds by m_19077_, SUCCESS is returned at once.
     * Otherwise takeServing is called again and that result is returned. With f_46443_ false, only
     * that second call runs.
     */
    public InteractionResult m_6227_(final BlockState state, final Level level, final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
        if (level.f_46443_ && this.takeServing(level, pos, state, player, hand).m_19077_()) {
            return InteractionResult.SUCCESS;
        }
        return this.takeServing(level, pos, state, player, hand);
    }
    
    /**
     * Answers PASS and changes nothing unless player.m_36391_(false) is true; otherwise one piece
     * is eaten. For example, 4 pieces become 3 and 2 become 1. A block with 1 piece is removed
     * rather than set to 0, which PIECES cannot hold.
     */
    protected InteractionResult takeServing(final LevelAccessor level, final BlockPos pos, final BlockState state, final Player player, final InteractionHand hand) {
        final int servings = (Integer)state.m_61143_((Property)VaultSweetsBlock.PIECES);
        if (!player.m_36391_(false)) {
            return InteractionResult.PASS;
        }
        if (servings > 0) {
            // Every piece passes the same values, 10 and 10.0f, to the player's m_36324_() through
            // m_38707_.
            player.m_36324_().m_38707_(10, 10.0f);
            if (servings > 1) {
                level.m_7731_(pos, state.m_61124_((Property)VaultSweetsBlock.PIECES, servings - 1), 3);
            }
            else {
                level.m_7471_(pos, false);
            }
            // Both sounds follow each eaten piece. The first comes from the block's sound type at
            // full volume; the second is the sound m_6807_ uses, at half volume. The sound type is
            // read from the state before eating, even when the block was just removed.
            level.m_5594_((Player)null, pos, this.m_49962_(state).m_56777_(), SoundSource.BLOCKS, 1.0f, 1.0f);
            level.m_5594_((Player)null, pos, SoundEvents.f_11967_, SoundSource.BLOCKS, 0.5f, 1.0f);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
    
    public BlockState m_5573_(final BlockPlaceContext context) {
        // FACING is the opposite of context.m_8125_(), while PIECES keeps the default 4, so every
        // placed block starts whole.
        return this.m_49966_().m_61124_((Property)VaultSweetsBlock.FACING, (Comparable)context.m_8125_().m_122424_());
    }
    
    public BlockState m_7417_(final BlockState stateIn, final Direction facing, final BlockState facingState, final LevelAccessor level, final BlockPos currentPos, final BlockPos facingPos) {
        // Only an update from below can drop the block: if m_60710_ then fails, the block becomes
        // the default state of Blocks.f_50016_. Updates from other sides go to the parent
        // unchanged.
        return (facing == Direction.DOWN && !stateIn.m_60710_((LevelReader)level, currentPos)) ? Blocks.f_50016_.m_49966_() : super.m_7417_(stateIn, facing, facingState, level, currentPos, facingPos);
    }
    
    public boolean m_7898_(final BlockState state, final LevelReader level, final BlockPos pos) {
        // Reads the state directly below pos and returns m_76333_ of its material, so only the
        // block beneath decides the result.
        return level.m_8055_(pos.m_7495_()).m_60767_().m_76333_();
    }
    
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
        // FACING and PIECES must both be registered here, because the constructor's default state
        // and every m_61124_ or m_61143_ call on them depend on it.
        builder.m_61104_(new Property[] { (Property)VaultSweetsBlock.FACING, (Property)VaultSweetsBlock.PIECES });
    }
    
    public boolean m_7357_(final BlockState state, final BlockGetter level, final BlockPos pos, final PathComputationType type) {
        // True only for a whole block; any state with 1 to 3 pieces returns false.
        return (Integer)state.m_61143_((Property)VaultSweetsBlock.PIECES) == 4;
    }
    
    static {
        FACING = BlockStateProperties.f_61374_;
        // The range is inclusive, so the valid values are 1, 2, 3 and 4 and no state stores zero
        // pieces.
        PIECES = IntegerProperty.m_61631_("pieces", 1, 4);
        CAKE_SHAPE_PIECE = m_49796_(0.0, 0.0, 0.0, 8.0, 16.0, 8.0);
    }
}

/*
 * An upright half-block slab set against one of four horizontal sides, which a second slab of the
 * same block can join into a full DOUBLE. TYPE picks the half and its shape, and m_6843_ and
 * m_6943_ turn or mirror the slab through the type's Direction. WATERLOGGED records water found at
 * placement and makes m_5888_ report water. While it is set, each neighbour update also passes
 * water to level.m_186469_.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class VerticalSlabBlock extends Block implements SimpleWaterloggedBlock {
    /**
     * Stored through VerticalSlabType.m_7912_, so the values are lower-case names such as "north"
     * and "double".
     */
    public static final EnumProperty<VerticalSlabType> TYPE = EnumProperty.m_61587_("type", VerticalSlabType.class);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;
    /**
     * Each half is 8 pixels thick along one horizontal axis and full in the other two. NORTH and
     * WEST hold the low half of z and x, while SOUTH and EAST hold the high half.
     */
    private static final VoxelShape NORTH_SHAPE = m_49796_(0, 0, 0, 16, 16, 8);
    private static final VoxelShape SOUTH_SHAPE = m_49796_(0, 0, 8, 16, 16, 16);
    private static final VoxelShape EAST_SHAPE = m_49796_(8, 0, 0, 16, 16, 16);
    private static final VoxelShape WEST_SHAPE = m_49796_(0, 0, 0, 8, 16, 16);

    public VerticalSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(TYPE, VerticalSlabType.NORTH)
                .m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TYPE, WATERLOGGED);
    }

    /**
     * Only a half slab returns true; a DOUBLE fills the block and returns false.
     */
    @Override
    public boolean m_7923_(BlockState state) {
        return state.m_61143_(TYPE) != VerticalSlabType.DOUBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch(state.m_61143_(TYPE)) {
            case NORTH -> NORTH_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case EAST -> EAST_SHAPE;
            case WEST -> WEST_SHAPE;
            // DOUBLE uses the full cube from Shapes.m_83144_ rather than two joined halves.
            case DOUBLE -> Shapes.m_83144_();
        };
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos clickedPos = context.m_8083_();
        BlockState existingState = context.m_43725_().m_8055_(clickedPos);

        // Placing into a block that already holds this slab turns it into DOUBLE and clears
        // WATERLOGGED, so a full block never keeps water here.
        if (existingState.m_60713_(this)) {
            return existingState
                    .m_61124_(TYPE, VerticalSlabType.DOUBLE)
                    .m_61124_(WATERLOGGED, false);
        }

        FluidState fluidState = context.m_43725_().m_6425_(clickedPos);
        // Water counts only when the fluid's type is Fluids.f_76193_; any other fluid leaves the
        // slab dry.
        boolean waterlogged = fluidState.m_76152_() == Fluids.f_76193_;

        Direction facing = context.m_8125_();

        // The starting type comes from context.m_8125_(); fromDirection turns any non-horizontal
        // value into NORTH.
        VerticalSlabType type = VerticalSlabType.fromDirection(facing);
        // When the clicked face's axis passes m_122479_, the type is replaced by the one from the
        // clicked face; otherwise the type from m_8125_ stays.
        if (context.m_43719_().m_122434_().m_122479_()) {
            type = switch(context.m_43719_().m_122434_()) {
                case X -> {
                    double relativeClick = context.m_43720_().f_82481_ - clickedPos.m_123343_();
                    if (relativeClick > 0.5D) {
                        Direction rotated = context.m_43719_().m_122427_();
                        yield VerticalSlabType.fromDirection(rotated);
                    } else {
                        Direction rotated = context.m_43719_().m_122428_();
                        yield VerticalSlabType.fromDirection(rotated);
                    }
                }
                case Z -> {
                    double relativeClick = context.m_43720_().f_82479_ - clickedPos.m_123341_();
                    if (relativeClick > 0.5D) {
                        Direction rotated = context.m_43719_().m_122427_();
                        yield VerticalSlabType.fromDirection(rotated);
                    } else {
                        Direction rotated = context.m_43719_().m_122428_();
                        yield VerticalSlabType.fromDirection(rotated);
                    }
                }
                default -> VerticalSlabType.fromDirection(context.m_43719_());
            };
            // The clicked face decides the final type
            type = VerticalSlabType.fromDirection(context.m_43719_());
        }

        return this.m_49966_()
                .m_61124_(TYPE, type)
                .m_61124_(WATERLOGGED, waterlogged);
    }

    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        VerticalSlabType type = state.m_61143_(TYPE);
        // A DOUBLE is already full, and a held item other than this block's own (m_150930_ against
        // m_5456_) never merges.
        if (type == VerticalSlabType.DOUBLE || !context.m_43722_().m_150930_(this.m_5456_())) {
            return false;
        } else {
            // When this holds, only a click on the face opposite the slab's own direction merges.
            // Otherwise any half slab accepts the item.
            if (context.m_7058_()) {
                Direction clickedFace = context.m_43719_();
                // Example: an EAST slab merges only when its WEST face is clicked.
                return type.getDirection().m_122424_() == clickedFace;
            } else {
                return true;
            }
        }
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // A waterlogged slab reports Fluids.f_76193_.m_76068_(false); a dry one falls back to the
        // parent's fluid state.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.m_61143_(WATERLOGGED)) {
            // Runs on every neighbour update while waterlogged, passing the water fluid and its
            // m_6718_(level) value to m_186469_ before the parent computes the returned state.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Always false, whatever the type or water state.
        return false;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        VerticalSlabType type = state.m_61143_(TYPE);
        // DOUBLE has no Direction, and a switch on null throws NullPointerException inside
        // fromDirection, so full slabs are returned unchanged.
        if (type == VerticalSlabType.DOUBLE) {
            return state;
        } else {
            // The half's Direction is rotated by rotation.m_55954_ and mapped back to a type; a
            // non-horizontal result would become NORTH.
            return state.m_61124_(TYPE, VerticalSlabType.fromDirection(rotation.m_55954_(type.getDirection())));
        }
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        VerticalSlabType type = state.m_61143_(TYPE);
        if (type == VerticalSlabType.DOUBLE) {
            return state;
        } else {
            // The same DOUBLE guard applies; here mirror.m_54848_ maps the half's Direction before
            // fromDirection turns it back into a type.
            return state.m_61124_(TYPE, VerticalSlabType.fromDirection(mirror.m_54848_(type.getDirection())));
        }
    }

    /**
     * Pairs each half with its Direction. DOUBLE carries null, so callers rule out DOUBLE before
     * using getDirection, as m_6864_, m_6843_ and m_6943_ each do.
     */
    public enum VerticalSlabType implements StringRepresentable {
        NORTH(Direction.NORTH),
        SOUTH(Direction.SOUTH),
        EAST(Direction.EAST),
        WEST(Direction.WEST),
        DOUBLE(null);

        private final Direction direction;

        VerticalSlabType(Direction direction) {
            this.direction = direction;
        }

        public Direction getDirection() {
            return direction;
        }

        /**
         * Maps a Direction to the half on that side; UP and DOWN fall to NORTH, while a null
         * argument throws from the switch.
         */
        public static VerticalSlabType fromDirection(Direction direction) {
            return switch(direction) {
                case NORTH -> NORTH;
                case SOUTH -> SOUTH;
                case EAST -> EAST;
                case WEST -> WEST;
                default -> NORTH;
            };
        }

        @Override
        public String m_7912_() {
            // The lower-case constant name, such as "double", is the value written for TYPE.
            return this.name().toLowerCase();
        }
    }
}

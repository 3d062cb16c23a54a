/*
 * Defines a block with a horizontal FACING whose outline follows that facing and which, when used,
 * has the server send a ClientboundOpenLooksMessage to the player. Placement sets FACING from the
 * placement context, and rotation remaps it. The outline lookup then picks one of four prebuilt
 * shapes for that facing. Each placed block also gets a block entity of the
 * PLAYER_CUSTOMISATION_STATION_TILE_ENTITY type.
 */
package selnenor.vault.block;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundOpenLooksMessage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class PlayerCustomisationStationBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * Outline for NORTH, built from five boxes measured in sixteenths of a block: a base plate, a
     * small front plate, a body, a part jutting forward at heights 4 to 8 that reaches z 0.5, and
     * a top slab at heights 12 to 13.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.m_83124_(
        Block.m_49796_(1.0, 0.0, 3.5, 15.0, 1.0, 16.0),
        Block.m_49796_(3.0, 0.0, 1.5, 13.0, 1.0, 3.5),
        Block.m_49796_(2.0, 1.0, 6.5, 14.0, 12.0, 15.5),
        Block.m_49796_(2.25, 4.0, 0.5, 13.75, 8.0, 6.5),
        Block.m_49796_(0.0, 12.0, 3.5, 16.0, 13.0, 16.0)
    );

    /**
     * This is NORTH mirrored across z, so each z becomes 16 − z; the base's 3.5–16 becomes 0–12.5.
     */
    private static final VoxelShape SOUTH_SHAPE = Shapes.m_83124_(
        Block.m_49796_(1.0, 0.0, 0.0, 15.0, 1.0, 12.5),
        Block.m_49796_(3.0, 0.0, 12.5, 13.0, 1.0, 14.5),
        Block.m_49796_(2.0, 1.0, 0.5, 14.0, 12.0, 9.5),
        Block.m_49796_(2.25, 4.0, 9.5, 13.75, 8.0, 15.5),
        Block.m_49796_(0.0, 12.0, 0.0, 16.0, 13.0, 12.5)
    );

    /**
     * This is SOUTH with x and z swapped, so its base (1, 0, 0, 15, 1, 12.5) becomes (0, 0, 1,
     * 12.5, 1, 15).
     */
    private static final VoxelShape EAST_SHAPE = Shapes.m_83124_(
        Block.m_49796_(0.0, 0.0, 1.0, 12.5, 1.0, 15.0),
        Block.m_49796_(12.5, 0.0, 3.0, 14.5, 1.0, 13.0),
        Block.m_49796_(0.5, 1.0, 2.0, 9.5, 12.0, 14.0),
        Block.m_49796_(9.5, 4.0, 2.25, 15.5, 8.0, 13.75),
        Block.m_49796_(0.0, 12.0, 0.0, 12.5, 13.0, 16.0)
    );

    /**
     * This is NORTH with x and z swapped, so the four shapes cover the four horizontal FACING
     * values.
     */
    private static final VoxelShape WEST_SHAPE = Shapes.m_83124_(
        Block.m_49796_(3.5, 0.0, 1.0, 16.0, 1.0, 15.0),
        Block.m_49796_(1.5, 0.0, 3.0, 3.5, 1.0, 13.0),
        Block.m_49796_(6.5, 1.0, 2.0, 15.5, 12.0, 14.0),
        Block.m_49796_(0.5, 4.0, 2.25, 6.5, 8.0, 13.75),
        Block.m_49796_(3.5, 12.0, 0.0, 16.0, 13.0, 16.0)
    );

    public PlayerCustomisationStationBlock() {
        super(Properties.m_60939_(Material.f_76278_).m_60978_(1.5F).m_60955_());
        // The default state faces NORTH, which only works because m_7926_ below registers FACING.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING is the context's m_8125_ direction after m_122424_ is applied to it, while
        // PvPTrophyBlock uses that direction unchanged.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // NORTH and any value not listed fall to NORTH_SHAPE, so every state gets a non-null
        // outline.
        return switch(state.m_61143_(FACING)) {
            case SOUTH -> SOUTH_SHAPE;
            case EAST -> EAST_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The message is sent only where m_5776_ is false and only to a ServerPlayer, because the
        // send takes that type.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            ModNetwork.sendTo(ClientboundOpenLooksMessage.INSTANCE, serverPlayer);
        }

        // Both sides derive the result from the same m_5776_ flag, so the side that sent nothing
        // still reports the interaction.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation turns the stored FACING, and the outline switch above then picks the matching
        // shape.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this registration, the m_61124_ calls on FACING in the constructor and at
        // placement would fail.
        builder.m_61104_(FACING);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // This returns false for every PathComputationType.
        return false;
    }

    @OnlyIn(Dist.CLIENT)
    public int getDustColor(BlockState state, BlockGetter reader, BlockPos pos) {
        // Client-only: the colour is read from the m_60780_ result for this state and position
        // rather than being fixed here.
        return state.m_60780_(reader, pos).f_76396_;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        // Creates a block entity of the registered station type for this position and state.
        return ModBlocks.PLAYER_CUSTOMISATION_STATION_TILE_ENTITY.m_155264_(pos, state);
    }
}

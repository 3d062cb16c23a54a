/*
 * Defines a spawner block whose placement, rotation and mirroring are all expressed as one
 * SpawnerTransform, stored across the two state properties FACING and MIRROR. transformOf reads
 * the transform from those properties and withTransform writes it back. A neighbour change
 * forwards the position's redstone signal to the block entity. A must-break spawner overrides the
 * break speed, and replacing the block with a different one notifies the block entity. Both block
 * entity hooks run only on a server level.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultSpawnerTileEntity;
import selnenor.vault.core.vault.wave.SpawnerTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;
import net.minecraftforge.common.ForgeHooks;

/**
 * A spawner block backed by a {@link VaultSpawnerTileEntity}.
 *
 * The block carries a facing and a mirror state so it can be rotated and mirrored; both are
 * folded together through {@link SpawnerTransform}.
 */
public class VaultSpawnerBlock extends Block implements EntityBlock {
    /** Hardness used for the break speed of a must-break spawner. */
    private static final float MUST_BREAK_HARDNESS = 5.0F;

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<SpawnerTransform.MirrorState> MIRROR = EnumProperty
            .m_61587_("mirror", SpawnerTransform.MirrorState.class);

    public VaultSpawnerBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_)
                .m_60999_()
                .m_60913_(100.0F, 1200.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());

        // Every fresh state starts facing north with no mirror; placement then overrides only the
        // facing.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(MIRROR, SpawnerTransform.MirrorState.NONE));
    }

    public static SpawnerTransform transformOf(BlockState state) {
        // A state lacking either property falls back to IDENTITY instead of failing on the missing
        // property.
        if (state.m_61138_(FACING) && state.m_61138_(MIRROR)) {
            return SpawnerTransform.of(state.m_61143_(FACING), state.m_61143_(MIRROR));
        }

        return SpawnerTransform.IDENTITY;
    }

    private static BlockState withTransform(BlockState state, SpawnerTransform transform) {
        return state.m_61124_(FACING, transform.facing())
                .m_61124_(MIRROR, transform.mirrorState());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, MIRROR);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Only the facing is taken from the placement context; MIRROR keeps its NONE default.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // The rotation is composed onto the current transform rather than applied to FACING alone,
        // so the stored mirror state stays consistent with the new facing. m_6943_ does the same
        // for mirrors.
        return withTransform(state, transformOf(state).thenRotate(rotation));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return withTransform(state, transformOf(state).thenMirror(mirror));
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
            boolean moving) {
        super.m_6861_(state, level, pos, block, fromPos, moving);

        // Pass the current redstone signal on to the spawner.
        if (level instanceof ServerLevel serverLevel && level.m_7702_(pos) instanceof VaultSpawnerTileEntity spawner) {
            // This runs only on a server level when the entity at pos is a VaultSpawnerTileEntity;
            // otherwise nothing beyond the superclass handling happens.
            spawner.onRedstone(serverLevel, level.m_46753_(pos));
        }
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof VaultSpawnerTileEntity spawner && spawner.isMustBreak()) {
            // A must-break spawner breaks slowly, and slower still without the correct tool.
            int toolFactor = ForgeHooks.isCorrectToolForDrops(state, player) ? 30 : 100;

            // For example, with a dig speed of 1 the result is 1 / 5 / 30 ≈ 0.0067 with the
            // correct tool and 1 / 5 / 100 = 0.002 without, so breaking without the correct tool
            // is more than three times slower. Spawners that are not must-break use the superclass
            // value.
            return player.getDigSpeed(state, pos) / MUST_BREAK_HARDNESS / toolFactor;
        }

        return super.m_5880_(state, player, level, pos);
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // This is true only when the new state is a different block, so a property change such as
        // a rotation never fires onBlockGone. The hook is called before delegating to the
        // superclass.
        boolean replaced = !oldState.m_60713_(newState.m_60734_());

        if (replaced && level instanceof ServerLevel serverLevel
                && level.m_7702_(pos) instanceof VaultSpawnerTileEntity spawner) {
            spawner.onBlockGone(serverLevel);
        }

        super.m_6810_(oldState, level, pos, newState, moving);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new VaultSpawnerTileEntity(pos, state);
    }
}

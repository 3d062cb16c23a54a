/*
 * Defines a retired crucible block that still keeps a block entity and its inventory handling. A
 * main-hand use on the server first returns anything the block entity still holds to the player,
 * then opens the player's magnet keep list. Through InventoryRetainerBlock, contents travel with
 * the item: placement restores them from the stack, removal hands them off, and the tooltip lists
 * them after the retired notice. The block also has a fixed outline shape and emits a dust
 * particle above its top.
 */
package selnenor.vault.block;

import com.mojang.math.Vector3f;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.VoidCrucibleTileEntity;
import selnenor.vault.item.magnet.MagnetKeepListAccess;

import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class VoidCrucibleBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<VoidCrucibleTileEntity> {

    /**
     * Seven boxes in sixteenths of a block are merged pairwise into one shape with the same
     * BooleanOp. The stream is never empty, so get() always returns a value. The same shape is
     * returned whatever the state's facing.
     */
    private static final VoxelShape SHAPE = Stream.of(
            Block.m_49796_(2D, 13D, 3D, 4D, 15D, 13D),
            Block.m_49796_(1D, 0D, 1D, 15D, 10D, 15D),
            Block.m_49796_(2D, 10D, 2D, 14D, 12D, 14D),

            Block.m_49796_(3D, 12D, 3D, 13D, 13D, 13D),

            Block.m_49796_(3D, 13D, 2D, 13D, 15D, 4D),
            Block.m_49796_(3D, 13D, 12D, 13D, 15D, 14D),
            Block.m_49796_(12D, 13D, 3D, 14D, 15D, 13D)
    ).reduce((v1, v2) -> Shapes.m_83113_(v1, v2, BooleanOp.f_82695_)).get();

    /**
     * Tooltip line shown on the retired crucible.
     */
    private static final String RETIRED_TEXT = "Retired. Opens your magnet's Keep List.";

    public VoidCrucibleBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(2.0F, 3600000.0F).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult rayTraceResult) {
        // Client calls and off-hand calls report success without acting, so only the server-side
        // main-hand call does anything.
        if(world.m_5776_() || hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.SUCCESS;
        }

        // A player that is not a ServerPlayer also gets SUCCESS with no effect, because both calls
        // below need a ServerPlayer.
        if(!(player instanceof ServerPlayer sPlayer)) {
            return InteractionResult.SUCCESS;
        }

        //hand back whatever the crucible still holds from before its retirement
        if(world.m_7702_(pos) instanceof VoidCrucibleTileEntity crucible) {
            // This is skipped when the entity at pos is missing or of another type; in that case
            // only the keep list opens.
            crucible.handBackOldContents(sPlayer);
        }

        MagnetKeepListAccess.open(sPlayer);

        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        return new VoidCrucibleTileEntity(blockPos, blockState);
    }

    @Override
    public VoxelShape m_5940_(BlockState block, BlockGetter getter, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        tooltipComponents.add(new TextComponent(RETIRED_TEXT).m_130940_(ChatFormatting.GRAY));
        // The retired notice is always added first, followed by whatever the retainer helper adds
        // for the inventory stored on the stack.
        this.addInventoryTooltip(stack, tooltipComponents, VoidCrucibleTileEntity::addInventoryTooltip);
    }

    @Override
    public void m_7100_(@Nonnull BlockState state, @Nonnull Level world, @Nonnull BlockPos pos, @Nonnull Random rand) {
        // The horizontal offset is (r - 0.5) * 0.25 for r in [0, 1), which keeps x and z within
        // 0.125 of the centre; for example, r = 0.9 gives +0.1. The height is fixed at 0.85 above
        // the block's base.
        double x = pos.m_123341_() + 0.5D + (rand.nextDouble() - 0.5D) * 0.25D;
        double y = pos.m_123342_() + 0.85D;
        double z = pos.m_123343_() + 0.5D + (rand.nextDouble() - 0.5D) * 0.25D;

        // The colour components are 0.5, 0 and 1, with a scale of 1.
        DustParticleOptions particle = new DustParticleOptions(new Vector3f(0.5F, 0F, 1F), 1F);


        // The last three arguments give mostly upward motion of 0.15, with a 0.01 drift on x and
        // z.
        world.m_7106_(particle, x, y, z, 0.01D, 0.15D, 0.01D);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Inventory handling runs before the superclass removal step, for any replacement
        // including a change of state.
        this.onInventoryBlockDestroy(level, pos, state, newState);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The placed stack is passed on so that contents stored on it can be restored into the new
        // block entity.
        this.onInventoryBlockPlace(level, pos, stack);
    }
}

/*
 * Defines a faced workbench block that has a fixed custom shape and keeps its inventory when it is
 * broken and placed again. The item tooltip lists the stored contents through addInventoryTooltip.
 * Placing the block restores contents from the stack, and removing it passes old and new states to
 * onInventoryBlockDestroy. A right-click on the server hands the player and position to
 * CrystalWorkbenchMenus.open, which finds the block entity that m_142194_ creates here.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.CrystalWorkbenchTileEntity;
import selnenor.vault.init.ModBlocks;

import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CrystalWorkbenchBlock extends FacedBlock implements EntityBlock,
        InventoryRetainerBlock<CrystalWorkbenchTileEntity> {

    /**
     * Folds eight component shapes pairwise into one with Shapes.m_83113_ and BooleanOp.f_82695_.
     * The stream is never empty, so reduce always yields a value and get() cannot throw.
     */
    public static VoxelShape SHAPE = Stream.of(
            Block.m_49796_(5.5, 7, 11.5, 10.5, 10, 12.5),
            Block.m_49796_(2, 12, 2, 14, 14, 14),
            Block.m_49796_(3, 10, 3, 13, 12, 13),
            Block.m_49796_(3, 0, 3, 13, 2, 13),
            Block.m_49796_(6, 2, 6, 10, 6, 10),
            Block.m_49796_(5, 6, 4.5, 11, 10, 11.5),
            Block.m_49796_(4, 7, 5, 12, 10, 11),
            Block.m_49796_(5.5, 7, 3.5, 10.5, 10, 4.5)
    ).reduce((v1, v2) -> Shapes.m_83113_(v1, v2, BooleanOp.f_82695_)).get();

    /**
     * The chained properties are passed to FacedBlock unchanged, and this constructor does nothing
     * else.
     */
    public CrystalWorkbenchBlock() {
        super(BlockBehaviour.Properties
                .m_60939_(Material.f_76278_)
                .m_60913_(0.5f, 3600000)
                .m_60955_());
    }

    /**
     * Returns the same static shape for every state, position and context, so any facing the block
     * carries does not change its outline.
     */
    @Override
    public @Nonnull VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter level, @Nonnull BlockPos pos, @Nonnull CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public void m_5871_(@Nonnull ItemStack stack, @Nullable BlockGetter world, @Nonnull List<Component> tooltip, @Nonnull TooltipFlag flag) {
        addInventoryTooltip(stack, tooltip, CrystalWorkbenchTileEntity::tooltipContents);
    }

    @Override
    public @Nonnull InteractionResult m_6227_(@Nonnull BlockState state, Level world, @Nonnull BlockPos pos, @Nonnull Player player, @Nonnull InteractionHand hand, @Nonnull BlockHitResult hitResult) {
        // The menu opens only for a ServerPlayer, and only when m_5776_ reports false. Every other
        // call still returns SUCCESS, so the click counts as handled on both sides.
        if (!world.m_5776_() && player instanceof ServerPlayer sPlayer) {
            CrystalWorkbenchMenus.open(sPlayer, pos);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean m_7357_(@Nonnull BlockState blockState, @Nonnull BlockGetter world, @Nonnull BlockPos blockPos, @Nonnull PathComputationType pathComputationType) {
        // Returns false for every path computation type.
        return false;
    }

    @Override
    public void m_6810_(@Nonnull BlockState state, @Nonnull Level world, @Nonnull BlockPos pos, @Nonnull BlockState other, boolean b) {
        // The inventory hook sees both the old and the new state and runs before the superclass
        // removal logic.
        onInventoryBlockDestroy(world, pos, state, other);
        super.m_6810_(state, world, pos, other, b);
    }

    @Override
    public void m_6402_(@Nonnull Level world, @Nonnull BlockPos pos, @Nonnull BlockState blockState, @Nullable LivingEntity placer, @Nonnull ItemStack stack) {
        // Only the inventory hook runs here, taking its contents from the placed stack; the
        // superclass method is not called.
        onInventoryBlockPlace(world, pos, stack);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Builds the block entity from the registered CRYSTAL_WORKBENCH_ENTITY type for this
        // position and state.
        return ModBlocks.CRYSTAL_WORKBENCH_ENTITY.m_155264_(pos, state);
    }
}

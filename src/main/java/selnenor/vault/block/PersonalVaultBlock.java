/*
 * Implements a half-height personal vault block whose contents live in a tile entity. Removal,
 * placement and tooltip handling each delegate to the InventoryRetainerBlock helpers. Using the
 * block on the server first unlocks vault slots for the player's greed tier, then opens the tile's
 * menu with the block position written into the opening buffer. The block also answers false to
 * every path-computation query.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.PersonalVaultTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.PersonalVaultData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public class PersonalVaultBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<PersonalVaultTileEntity> {

    /**
     * The stream holds a single box, so the OR-join reducer is never called and get() always has a
     * value. SHAPE is therefore just the lower half of the block, 16 wide and 8 high.
     */
    public static final VoxelShape SHAPE
            = Stream.of(Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 8.0D, 16.0D))
            .reduce((v1, v2) -> Shapes.m_83113_(v1, v2, BooleanOp.f_82695_)).get();

    public PersonalVaultBlock() {
        super(Properties.m_60939_(Material.f_76279_)
                .m_60913_(0.5F, 3600000.0F)
                .m_60955_());
    }

    @Override
    @Nonnull
    public VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter level, @Nonnull BlockPos pos, @Nonnull CollisionContext context) {
        return PersonalVaultBlock.SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client returns SUCCESS without doing anything, and all the real work happens in the
        // server branch below.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer sp) {
            if (level.m_7702_(pos) instanceof PersonalVaultTileEntity tile) {
                // The greed tier is read from the player's level data and passed to the player's
                // vault entry before the menu opens. This way any slots the tier qualifies for are
                // unlocked first.
                int greedTier = PlayerGreedTreeData.get(sp.m_183503_()).getGreedTier(sp);
                PersonalVaultData.getEntry(sp.m_142081_()).autoUnlockSlotsForGreedLevel(greedTier);

                // The buffer writer puts pos into the menu-opening data.
                NetworkHooks.openGui(sp, tile, (Consumer<FriendlyByteBuf>)buf -> buf.m_130064_(pos));
                return InteractionResult.SUCCESS;
            }

            // Every branch returns SUCCESS, even with no vault tile at pos or a non-server player,
            // so the interaction is consumed in all cases.
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The retainer helper runs before the base removal, so the tile at pos can still be looked
        // up while it handles both states.
        onInventoryBlockDestroy(level, pos, state, newState);

        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only the retainer helper runs on placement, receiving the level, position and placed
        // stack.
        onInventoryBlockPlace(level, pos, stack);
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // The retainer helper builds the tooltip from the stack, using the tile's static
        // addInventoryTooltip to produce the lines.
        addInventoryTooltip(stack, tooltip, PersonalVaultTileEntity::addInventoryTooltip);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.PERSONAL_VAULT_ENTITY.m_155264_(pos, state);
    }

}

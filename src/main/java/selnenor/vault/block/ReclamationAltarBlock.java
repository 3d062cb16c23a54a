/*
 * A block whose LOCKED state decides whether using it does anything. The state registered as
 * default is locked, while states built by m_5573_ are unlocked. On the server, using an unlocked
 * altar asks its ReclamationAltarTileEntity to hand stored items back to the player, and shows a
 * notice when nothing is returned. When the altar is replaced by a different block, every stored
 * stack is dropped into the world. Ticking is wired up only when m_5776_ is true on the level.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.ReclamationAltarTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

public class ReclamationAltarBlock extends Block implements EntityBlock {

    /**
     * LOCKED can be set on states only because m_7926_ adds it to the state builder. Without that
     * step, the constructor's m_61124_ call would have no such property to set.
     */
    public static final BooleanProperty LOCKED = BooleanProperty.m_61465_("locked");

    public ReclamationAltarBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(0.5F, 3.6E06F).m_60955_());
        // Locked is the default, so only states that come through m_5573_ start unlocked.
        this.m_49959_((this.m_49965_().m_61090_()).m_61124_(LOCKED, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(LOCKED);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement produces an unlocked altar, unlike the locked default state.
        return (this.m_49966_()).m_61124_(LOCKED, false);
    }

    @Override
    @Nonnull
    public InteractionResult m_6227_(@Nonnull BlockState state, Level world, @Nonnull BlockPos pos, @Nonnull Player player, InteractionHand hand, BlockHitResult ray) {
        // Every branch below returns SUCCESS, so the result never changes. Only the side effects
        // differ, and they happen only when m_5776_ is false and the player is a ServerPlayer.
        if (world.m_5776_()) {
            return InteractionResult.SUCCESS;
        } else if (player instanceof ServerPlayer serverPlayer) {
            // A locked altar does nothing: no items and no message.
            if (state.m_61143_(LOCKED)) {
                return InteractionResult.SUCCESS;
            } else if (world.m_7702_(pos) instanceof ReclamationAltarTileEntity tile) {
                // When returnStoredItems reports true, the player gets items and no text. On
                // false, the notice below is shown with the overlay flag set to true.
                if (tile.returnStoredItems(serverPlayer)) {
                    return InteractionResult.SUCCESS;
                }
                player.m_5661_(new TextComponent("Cores now sit in your deck's own Core slot"), true);
                return InteractionResult.SUCCESS;
            } else {
                return InteractionResult.SUCCESS;
            }
        } else {
            return InteractionResult.SUCCESS;
        }
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType pathComputationType) {
        // The answer is false for every path computation type.
        return false;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The drop runs only when the new state belongs to another block. A state change within
        // this block, such as toggling LOCKED, keeps the stored items.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof ReclamationAltarTileEntity tile) {
                // Each stack from getStoredItems is dropped at the block's integer x, y and z.
                // This happens before super is called.
                tile.getStoredItems().forEach(stack -> Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack));
            }
        }

        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_6402_(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only delegates to super.
        super.m_6402_(world, pos, state, placer, stack);
    }

    @Nullable
    public ReclamationAltarTileEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Builds the entity through the registered type and casts it to the altar's tile class.
        return ModBlocks.RECLAMATION_ALTAR_TILE_ENTITY.m_155264_(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level world, BlockState state, BlockEntityType<T> blockEntityType) {
        // A ticker is returned only when m_5776_ is true, and it routes to clientTick. The other
        // side gets null, so the tile has no ticking there.
        return world.m_5776_() ? BlockHelper.getTicker(blockEntityType, ModBlocks.RECLAMATION_ALTAR_TILE_ENTITY,
                (tickLevel, tickPos, tickState, tile) -> ReclamationAltarTileEntity.clientTick(tickLevel, tickPos, tickState, tile)) : null;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        // Delegates to newBlockEntity so there is one creation path.
        return this.newBlockEntity(pPos, pState);
    }
}

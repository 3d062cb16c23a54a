/*
 * Defines a directional altar block whose block entity records the placing entity as owner and
 * supplies a legacy vault gold stack through takeLegacyVaultGold. Placement sets FACING, and the
 * axis of FACING picks one of two precomputed shapes. On the server, using the block first hands
 * that gold to the player and then opens a SkillAltarContainer for this position. Removing the
 * block drops the gold instead. The use path and the removal path both call takeLegacyVaultGold.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.SkillAltarTileEntity;
import selnenor.vault.container.SkillAltarContainer;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class SkillAltarBlock extends Block implements EntityBlock {

    /**
     * FACING is the only property this block registers; it drives both the placement state and the
     * shape choice.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * A base slab 6/16 high spans 3/16 to 13/16 in x and the full z depth. It is joined to an
     * upright 2/16 thick in x that starts at the slab top (6/16), reaches 31/32 high and is inset
     * 1.5/16 from each z edge.
     */
    private static final VoxelShape X_AXIS_SHAPE = Shapes.m_83113_(Shapes.m_83048_(0.1875, 0.0, 0.0, 0.8125, 0.375, 1.0),
            Shapes.m_83048_(7 / 16.0, 6.0 / 16.0, 1.5 / 16.0, 9.0 / 16.0, 31.0 / 32.0, 14.5 / 16.0), BooleanOp.f_82695_);
    /**
     * The same two boxes as X_AXIS_SHAPE with the x and z ranges swapped, so the upright runs
     * along x instead of z.
     */
    private static final VoxelShape Z_AXIS_SHAPE = Shapes.m_83113_(Shapes.m_83048_(0.0, 0.0, 0.1875, 1.0, 0.375, 0.8125),
            Shapes.m_83048_(1.5 / 16.0, 6.0 / 16.0, 7 / 16.0, 14.5 / 16.0, 31.0 / 32.0, 9.0 / 16.0), BooleanOp.f_82695_);

    public SkillAltarBlock() {
        super(Properties.m_60939_(Material.f_76278_)
                .m_60913_(1.5F, 6.0F));
        // Default state, used until placement sets FACING from the context.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext pContext) {
        // FACING is the context's direction passed through m_122424_, not the raw direction.
        return this.m_49966_().m_61124_(FACING, pContext.m_8125_()
                .m_122424_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return new SkillAltarTileEntity(pPos, pState);
    }

    @Override
    public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer,
            ItemStack pStack) {
        // The owner is set only when the block entity here is a SkillAltarTileEntity and a placer
        // exists; a null placer leaves the owner as the block entity had it.
        if (pLevel.m_7702_(pPos) instanceof SkillAltarTileEntity skillAltarTile) {
            if (pPlacer != null) {
                skillAltarTile.setOwner(pPlacer.m_142081_());
            }
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // EAST or WEST (axis X) give X_AXIS_SHAPE, and NORTH or SOUTH fall through to
        // Z_AXIS_SHAPE.
        if (pState.m_61143_(FACING)
                .m_122434_() == Direction.Axis.X) {
            return X_AXIS_SHAPE;
        }
        return Z_AXIS_SHAPE;
    }

    @Override
    public void m_6810_(BlockState pState, Level pLevel, BlockPos pPos, BlockState pNewState, boolean pIsMoving) {
        // Runs only when the block is replaced by a different block; a change between two states
        // of this block skips both the gold drop and the super call.
        if (!pState.m_60713_(pNewState.m_60734_())) {
            if (pLevel.m_7702_(pPos) instanceof SkillAltarTileEntity skillAltar) {
                // Whatever stack takeLegacyVaultGold returns is dropped at the block's integer
                // coordinates.
                Containers.m_18992_(pLevel, pPos.m_123341_(), pPos.m_123342_(), pPos.m_123343_(),
                        skillAltar.takeLegacyVaultGold());
            }
            super.m_6810_(pState, pLevel, pPos, pNewState, pIsMoving);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, InteractionHand pHand,
            BlockHitResult pHit) {
        if (pLevel.m_7702_(pPos) instanceof SkillAltarTileEntity skillAltar) {
            // The client side, or a player that isn't a ServerPlayer, reports SUCCESS without
            // taking gold or opening a menu; the steps below need a ServerPlayer for
            // giveItemToPlayer and openGui.
            if (pLevel.m_5776_() || !(pPlayer instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.SUCCESS;
            }
            // Gold is handed over before the menu opens, and only when m_41619_ is false for the
            // taken stack.
            ItemStack legacyVaultGold = skillAltar.takeLegacyVaultGold();
            if (!legacyVaultGold.m_41619_()) {
                ItemHandlerHelper.giveItemToPlayer(serverPlayer, legacyVaultGold);
            }

            // The menu title comes from the SKILL_ALTAR block. pPos is written into the extra data
            // buffer so the client can build its SkillAltarContainer for the same position as the
            // server.
            NetworkHooks.openGui(serverPlayer, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return ModBlocks.SKILL_ALTAR.m_49954_();
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory inv, Player player) {
                    return new SkillAltarContainer(windowId, inv, pPos);
                }
            }, buffer -> buffer.m_130064_(pPos));
            return InteractionResult.SUCCESS;
        }

        // Positions without a SkillAltarTileEntity fall back to the inherited behaviour.
        return super.m_6227_(pState, pLevel, pPos, pPlayer, pHand, pHit);
    }
}

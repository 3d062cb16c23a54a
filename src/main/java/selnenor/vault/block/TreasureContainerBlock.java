/*
 * Defines a horizontally facing treasure block whose work is done by its
 * TreasureContainerTileEntity. The first use generates the entity's loot for that player and then
 * opens the entity's menu. Replacing it with a different block drops whatever the entity holds,
 * and drawing is left to the block entity.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.TreasureContainerTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public class TreasureContainerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Covers the full 16 by 16 footprint but stops at 14 of 16 units high, and m_5940_ returns
     * this same box for every state.
     */
    public static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 14, 16);

    public TreasureContainerBlock() {
        super(BlockBehaviour.Properties.m_60944_(Material.f_76279_, MaterialColor.f_76366_)
                .m_60955_()
                .m_60913_(-1, 5)
                .m_60918_(SoundType.f_56743_));

        // Starts facing NORTH; placement below sets the facing from the context instead.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    // BlockState

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // There is no super call, so f_54117_ is the only property added here.
        builder.m_61104_(new Property[] {f_54117_});
    }

    @Override
    public VoxelShape m_5940_(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS; // Should happen server-side.

        BlockEntity blockEntity = level.m_7702_(pos);
        // Any other entity, or none, gives PASS with no loot and no menu.
        if (!(blockEntity instanceof TreasureContainerTileEntity treasureContainer)) return InteractionResult.PASS;

        // Loot is generated only on a use that finds isGenerated false, and that use's player is
        // passed in.
        if (!treasureContainer.isGenerated()) {
            treasureContainer.generateLoot(player);
        }

        // Show GUI of treasure container.
        if (player instanceof ServerPlayer serverPlayer) {
            // The entity itself acts as the menu provider, and pos is sent along with the opening
            // request.
            NetworkHooks.openGui(serverPlayer, treasureContainer, pos);
        }

        // CONSUME is returned even when the player is not a ServerPlayer and no menu opened.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean isMoving) {
        // Nothing happens when state.m_60713_ accepts newState's m_60734_, so only a change to
        // another block drops items and reaches super.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);

            if (blockEntity instanceof TreasureContainerTileEntity treasureContainer) {
                // The items are dropped before the super call, while the entity can still be
                // looked up at pos.
                Containers.m_19002_(level, pos, treasureContainer);
            }

            super.m_6810_(state, level, pos, newState, isMoving);
        }
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_()
                .m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    // Block Entity

    @Nullable
    @Override
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(
            Level level, BlockState state, BlockEntityType<A> type) {
        // There is no level flag check, unlike in the totem blocks, so
        // TreasureContainerTileEntity.tick is offered in every level.
        return BlockHelper.getTicker(type,
            ModBlocks.TREASURE_CONTAINER_TILE_ENTITY,
            (tickLevel, tickPos, tickState, tickEntity) ->
                TreasureContainerTileEntity.tick(tickLevel, tickPos, tickState,
                    tickEntity));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // A block entity renderer draws this block rather than a static model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // m_6227_ acts only on a TreasureContainerTileEntity, so this type has to create that
        // class.
        return ModBlocks.TREASURE_CONTAINER_TILE_ENTITY.m_155264_(pos, state);
    }
}

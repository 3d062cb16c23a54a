/*
 * Incubator block whose state carries the tile's CRACK property, starting at 0. On the server,
 * using it with a CompanionEggItem while the tile holds neither an egg nor a companion moves one
 * egg into inventory slot 0 and starts hatching. Every other server-side use opens the tile itself
 * as the menu. The block is drawn with the ENTITYBLOCK_ANIMATED shape and ticks only where m_5776_
 * is false.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.CompanionIncubatorTileEntity;
import selnenor.vault.item.CompanionEggItem;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * Holds a companion egg until it hatches. Using it with an egg puts one in and starts the hatching
 * for the user; otherwise the incubator's menu opens.
 */
public class CompanionIncubatorBlock extends FacedBlock implements EntityBlock {
    public CompanionIncubatorBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56742_).m_60955_());
        // CRACK is defined on the tile entity class, not here. m_7926_ below adds it to the
        // definition, and this line sets its default to 0.
        this.m_49959_(this.m_49966_().m_61124_(CompanionIncubatorTileEntity.CRACK, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(CompanionIncubatorTileEntity.CRACK);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // If either cast fails, the use ends with SUCCESS and no menu opens.
        if (!(player instanceof ServerPlayer sPlayer) || !(level.m_7702_(pos) instanceof CompanionIncubatorTileEntity tile)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack held = player.m_21120_(hand);
        // All three conditions must hold. An egg held while the incubator is occupied falls
        // through to the menu instead of being inserted.
        if (held.m_41720_() instanceof CompanionEggItem && !tile.hasEgg() && !tile.hasCompanion()) {
            ItemStack egg = held.m_41620_(1);
            // The single-item egg stack goes into slot 0 before startHatching is called, and the
            // remaining time passed to startHatching is read from that same stack.
            tile.getInventory().m_6836_(0, egg);
            tile.startHatching(player.m_36316_(), CompanionEggItem.getRemainingTime(egg));
            return InteractionResult.SUCCESS;
        }
        // Also reached for any held item that is not an egg. The tile itself is passed as the menu
        // provider, and pos is written for the client side.
        NetworkHooks.openGui(sPlayer, tile, buffer -> buffer.m_130064_(pos));
        return InteractionResult.SUCCESS;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // ENTITYBLOCK_ANIMATED leaves the drawing to the block entity renderer instead of a baked
        // block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.COMPANION_INCUBATOR_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // When m_5776_ holds, no ticker is returned, so CompanionIncubatorTileEntity.tick runs on
        // one side only.
        return level.m_5776_() ? null : BlockHelper.getTicker(type, ModBlocks.COMPANION_INCUBATOR_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> CompanionIncubatorTileEntity.tick(tickLevel, tickPos, tickState, tile));
    }
}

/*
 * Places the Vault Royale pillar block, which takes the player's main-hand stack into its
 * VaultRoyalePillarTileEntity. A click on the server stores a copy of that stack and the placer's
 * UUID, clears the hand, and resets the consume countdown to MAX_CONSUME_TICKS. The tile's
 * tickServer and tickClient, chosen by m_5776_, then carry the countdown forward. A pillar that
 * already holds an item ignores further clicks until its slot is empty again.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultRoyalePillarTileEntity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Vault Royale pillar. A player hands it the held stack (main hand); the pillar counts down,
 * fires its consume event and drops what is left.
 */
public class VaultRoyalePillarBlock extends Block implements EntityBlock {
    public VaultRoyalePillarBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks return PASS, so each click is handled at most once, by the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // An occupied pillar, or a position whose block entity is not a pillar tile, swallows the
        // click with SUCCESS and leaves the player's hand untouched.
        if (!(level.m_7702_(pos) instanceof VaultRoyalePillarTileEntity tile) || !tile.getHeldItem().m_41619_()) {
            return InteractionResult.SUCCESS;
        }
        ItemStack held = player.m_21120_(hand);
        if (held.m_41619_()) {
            // An empty hand returns PASS, so the game may go on to handle the click elsewhere.
            return InteractionResult.PASS;
        }
        // The tile stores held.m_41777_() before the hand slot is set to ItemStack.f_41583_, so
        // the whole stack moves to the pillar in one step.
        tile.setHeldItem(held.m_41777_());
        tile.setItemPlacedBy(player.m_142081_());
        player.m_21008_(hand, ItemStack.f_41583_);
        // Setting both fields restarts the countdown from MAX_CONSUME_TICKS with consuming false,
        // whatever a previous item left behind.
        tile.ticksToConsume = VaultRoyalePillarTileEntity.MAX_CONSUME_TICKS;
        tile.consuming = false;
        level.m_5594_(null, pos, SoundEvents.f_12013_, SoundSource.BLOCKS, 1.0F, 1.0F);
        // sendUpdates runs last, after the item, the placer's UUID and the countdown fields are
        // all set.
        tile.sendUpdates();
        return InteractionResult.SUCCESS;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // ENTITYBLOCK_ANIMATED leaves drawing to the block entity's renderer rather than a block
        // model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.VAULT_ROYALE_PILLAR_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Each side gets its own tick method. A level with m_5776_ true runs tickClient, and any
        // other level runs tickServer, both limited to the pillar tile type.
        return level.m_5776_()
                ? BlockHelper.getTicker(type, ModBlocks.VAULT_ROYALE_PILLAR_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> VaultRoyalePillarTileEntity.tickClient(tickLevel, tickPos, tickState, tile))
                : BlockHelper.getTicker(type, ModBlocks.VAULT_ROYALE_PILLAR_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> VaultRoyalePillarTileEntity.tickServer(tickLevel, tickPos, tickState, tile));
    }
}

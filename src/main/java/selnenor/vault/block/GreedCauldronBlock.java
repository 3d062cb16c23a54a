/*
 * Connects the cauldron block to per-player cauldron data kept on the server. Placement records
 * the placer as tile owner and registers the position under their UUID. Each use hands held items
 * into that player's current demand. Both paths end by syncing the player's cauldrons, and coin
 * payouts draw on the player's greed tier and the greed cauldron config.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.GreedCauldronTileEntity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.world.data.PlayerGreedCauldronData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A player's greed cauldron. Placing it records the placer as its owner; the demand it is fed
 * lives in the owner's cauldron data.
 */
public class GreedCauldronBlock extends FacedBlock implements EntityBlock {
    public GreedCauldronBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_).m_60955_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The parent FacedBlock handling runs first. Ownership is recorded only on the server,
        // only for a player placer, and only when the position already holds a
        // GreedCauldronTileEntity.
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.m_5776_() && placer instanceof Player player && level.m_7702_(pos) instanceof GreedCauldronTileEntity tile) {
            tile.setOwnerUuid(player.m_142081_());
            PlayerGreedCauldronData data = PlayerGreedCauldronData.get((ServerLevel) level);
            data.addCauldron(player.m_142081_(), pos);
            data.syncAllCauldrons(player.m_142081_(), (ServerLevel) level);
        }
    }

    /**
     * The owner hands in the demanded item he holds, up to what is left; a finished demand pays greed coins and rolls
     * the next. Another player's cauldron refuses him.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client, or without the expected tile, the click is reported as SUCCESS and
        // nothing changes.
        if (level.m_5776_() || !(level.m_7702_(pos) instanceof GreedCauldronTileEntity tile)) {
            return InteractionResult.SUCCESS;
        }
        if (tile.isOwnedBySomeoneOtherThan(player.m_142081_())) {
            player.m_5661_(new TextComponent("This greed cauldron is not yours").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        // Demand is read from the clicking player's own data; only players who passed the
        // ownership check above reach this point.
        UUID owner = player.m_142081_();
        PlayerGreedCauldronData data = PlayerGreedCauldronData.get((ServerLevel) level);
        Item demanded = data.getDemandedItem(owner);
        ItemStack held = player.m_21120_(hand);
        // PASS leaves the click to the item or the other hand when this hand is empty or holds
        // anything but the demanded item.
        if (held.m_41619_() || held.m_41720_() != demanded) {
            return InteractionResult.PASS;
        }
        // Caps the hand-in at what the demand still needs: holding 40 with 25 remaining hands in
        // 25 and leaves 15 in the hand.
        int handedIn = Math.min(held.m_41613_(), data.getRemainingAmount(owner));
        held.m_41774_(handedIn);
        // A true result from consumeItems is treated as the demand being met, so coins are paid
        // and a new demand is rolled at the same greed tier.
        if (data.consumeItems(owner, handedIn)) {
            int greedTier = PlayerGreedTreeData.get(player.m_20194_()).getGreedTier(player);
            EntityHelper.giveItems(player, new ItemStack(ModItems.GREED_COIN), ModConfigs.GREED_CAULDRON.rollCoinOutput(demanded, greedTier, level.f_46441_));
            data.rollNewDemand(owner, greedTier);
        }
        // Syncs after every hand-in, whether it paid out or not, so the owner's cauldrons pick up
        // the changed demand.
        data.syncAllCauldrons(owner, (ServerLevel) level);
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.GREED_CAULDRON_TILE_ENTITY.m_155264_(pos, state);
    }
}

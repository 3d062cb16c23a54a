/*
 * Replaces a placed wooden chest, or a smaller storage chest, with a bigger storage chest when a
 * player uses the new chest item on it, moving the contents over slot for slot. tryUpgrade filters
 * out cheap cases and, off the server, returns SUCCESS without changing anything. On the server,
 * replaceChest checks permissions, use and fit, then empties the old chest and swaps the block. It
 * then refills the new chest and hands the old chest back as an item. The old contents are kept in
 * a list throughout, so a failed block swap can restore them.
 */
package selnenor.vault.block.storage;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.entity.VaultStorageChestTileEntity;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.util.EntityHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.common.Tags;

/**
 * Upgrading a smaller storage chest to a bigger one, replacing the one in the world.
 * For this, the player sneaks, and right-clicks with the new chest item on the old one.
 */
public final class VaultStorageChestUpgrade {

    private VaultStorageChestUpgrade() {}

    /**
     * Tries to upgrade a placed chest by placing the new chest in its place in the world,
     * keeping the contents. If successful and the player is not in creative mode, the old chest
     * is given to the player.
     *
     * @param context Placement context
     * @param newChestBlock Block of the new chest kind
     * @param newKind New chest kind
     * @return The result of the replacement attempt
     */
    public static InteractionResult tryUpgrade(
            UseOnContext context,
            VaultChestBlock newChestBlock,
            VaultStorageChestKind newKind
    ) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState placedState = level.m_8055_(pos);

        // PASS lets normal handling go ahead when the player is missing, fails the m_6144_ check,
        // targets a block that cannot be upgraded, or is in a vault level.
        if (player == null
                || !player.m_6144_()
                || !canReplace(placedState, newKind)
                || VaultUtils.isVaultLevel(level)) {
            return InteractionResult.PASS;
        }

        // Off the server only the outcome is reported; all world changes happen in replaceChest.
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }

        return replaceChest(serverLevel, pos, placedState, serverPlayer, context, newChestBlock, newKind);
    }

    private static boolean canReplace(BlockState placedState, VaultStorageChestKind newKind) {
        // A placed vault chest qualifies only if it is a storage chest of a known kind that
        // newKind.canReplace accepts. For example, WOODEN (27 slots, 16 per slot) can become
        // TREASURE (54, 64), but not the other way round. GILDED never qualifies, because it lacks
        // UPGRADES_SMALLER_CHESTS.
        if (placedState.m_60734_() instanceof VaultChestBlock) {
            return VaultChestBlock.isPlacedStorageChest(placedState)
                    && VaultStorageChestKind.forChestBlock(placedState.m_60734_())
                    .filter(newKind::canReplace).isPresent();
        }
        // Any other block must be a non-trapped wooden chest, and the new kind must itself be one
        // that upgrades smaller chests.
        return newKind.has(VaultStorageChestKind.Trait.UPGRADES_SMALLER_CHESTS)
                && placedState.m_60734_() instanceof ChestBlock
                && placedState.m_204336_(Tags.Blocks.CHESTS_WOODEN)
                && !placedState.m_204336_(Tags.Blocks.CHESTS_TRAPPED);
    }

    private static InteractionResult replaceChest(
            ServerLevel level,
            BlockPos pos,
            BlockState placedState,
            ServerPlayer player,
            UseOnContext context,
            VaultChestBlock newChestBlock,
            VaultStorageChestKind newKind
    ) {
        ItemStack newChestItem = context.m_43722_();
        // Both the player check and the level check on pos must pass before anything is touched.
        if (!player.m_36204_(pos, context.m_43719_(), newChestItem) || !level.m_7966_(player, pos)) {
            return InteractionResult.FAIL;
        }
        if (!(level.m_7702_(pos) instanceof ChestBlockEntity placedChest) || !placedChest.m_7525_(player)) {
            return InteractionResult.FAIL;
        }
        // A chest that someone is viewing is never swapped; the player gets a message instead.
        if (isOpenByAnyone(level, pos, placedChest)) {
            player.m_5661_(new TranslatableComponent("message.the_vault.storage_chest.upgrade_chest_in_use")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        placedChest.m_59640_(player); // stops the animation of the chest

        List<ItemStack> contents = copyContents(placedChest);
        // Checked before clearing, so a stack that does not fit leaves the old chest unchanged.
        if (!fitsSlotForSlot(contents, newKind)) {
            return InteractionResult.FAIL;
        }

        // Built before the swap, while the old block entity and its custom name still exist.
        ItemStack placedChestItem = asItemKeepingName(placedState, placedChest);
        placedChest.m_6211_(); // so replacing the block does not drop the contents

        // Copies the two ChestBlock properties from the placed state and marks the new chest as a
        // storage chest.
        BlockState newState = newChestBlock.m_49966_()
                .m_61124_(ChestBlock.f_51478_, placedState.m_61143_(ChestBlock.f_51478_))
                .m_61124_(ChestBlock.f_51480_, placedState.m_61143_(ChestBlock.f_51480_))
                .m_61124_(VaultChestBlock.STORAGE, true);
        if (!level.m_7731_(pos, newState, 3)) {
            putContentsBack(placedChest, contents); // restore the old chest's contents
            return InteractionResult.FAIL;
        }

        // Placing a vault chest flagged as storage must create a storage block entity; anything
        // else is treated as a broken invariant.
        if (!(level.m_7702_(pos) instanceof VaultStorageChestTileEntity newChest)) {
            throw new IllegalStateException("Placed " + newState + " at " + pos + " but it has no storage chest block entity");
        }
        // The m_6402_ hook runs with the held item before the contents are written.
        newChestBlock.m_6402_(level, pos, newState, player, newChestItem);

        // Slot i of the old chest goes to slot i of the new one; fitsSlotForSlot already ensured
        // every non-empty stack fits there.
        for (int slot = 0; slot < contents.size(); ++slot) {
            if (!contents.get(slot).m_41619_()) {
                newChest.m_6836_(slot, contents.get(slot));
            }
        }

        // The new chest item is used up only in the same case in which the old chest is handed
        // back.
        if (!player.m_150110_().f_35937_) {
            newChestItem.m_41774_(1);
            EntityHelper.giveItem(player, placedChestItem);
        }
        playPlaceSound(level, pos, newState, player);
        return InteractionResult.SUCCESS;
    }

    private static boolean isOpenByAnyone(ServerLevel level, BlockPos pos, ChestBlockEntity placedChest) {
        if (placedChest instanceof VaultStorageChestTileEntity storageChest) {
            return storageChest.isOpenByAnyone();
        }
        // Vanilla chests count their viewers at pos; any positive count means the chest is open.
        return ChestBlockEntity.m_59086_(level, pos) > 0;
    }

    private static List<ItemStack> copyContents(ChestBlockEntity chest) {
        // Holds one entry per slot, empty ones included, so the list index equals the slot index
        // for both the fit check and the restore.
        List<ItemStack> contents = new ArrayList<>(chest.m_6643_());
        for (int slot = 0; slot < chest.m_6643_(); ++slot) {
            contents.add(chest.m_8020_(slot).m_41777_());
        }
        return contents;
    }

    private static boolean fitsSlotForSlot(List<ItemStack> contents, VaultStorageChestKind newKind) {
        for (int slot = 0; slot < contents.size(); ++slot) {
            ItemStack stack = contents.get(slot);
            // Empty stacks always fit. Any other stack fails if its slot is beyond the new slot
            // count, the kind rejects it, or it holds more than stacksPerSlot times its m_41741_;
            // for WOODEN that limit is 16 times that value.
            if (!stack.m_41619_()
                    && (slot >= newKind.getSlotCount() || !newKind.accepts(stack) || stack.m_41613_() > newKind.getMaxCountInSlot(stack))) {
                return false;
            }
        }
        return true;
    }

    private static void putContentsBack(ChestBlockEntity chest, List<ItemStack> contents) {
        // Writes every slot back, empty ones included, undoing the earlier clear.
        for (int slot = 0; slot < contents.size(); ++slot) {
            chest.m_6836_(slot, contents.get(slot));
        }
    }

    private static ItemStack asItemKeepingName(BlockState placedState, ChestBlockEntity placedChest) {
        ItemStack item = new ItemStack(placedState.m_60734_());
        Component customName = placedChest.m_7770_();
        if (customName != null) {
            item.m_41714_(customName);
        }
        return item;
    }

    private static void playPlaceSound(ServerLevel level, BlockPos pos, BlockState newState, ServerPlayer player) {
        SoundType sound = newState.getSoundType(level, pos, player);
        // Volume is averaged with 1.0, so 0.6 becomes 0.8; pitch is scaled by 0.8, so 1.0 becomes
        // 0.8.
        level.m_5594_(
                /* player = */ null, // the placing player hears the sound too
                pos,
                sound.m_56777_(),
                SoundSource.BLOCKS,
                (sound.m_56773_() + 1.0F) / 2.0F, // volume
                sound.m_56774_() * 0.8F // pitch
        );
        level.m_142346_(player, GameEvent.f_157797_, pos);
    }
}

package selnenor.vault.block.base;

import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block whose tile's inventory travels with the block item. When the block is removed its tile's
 * contents are written onto a dropped item of the block; placing that item restores them; the
 * item's tooltip lists them.
 */
public interface InventoryRetainerBlock<T> {
    /** The item tag key that holds the retained contents. */
    String RETAINED_KEY = "StoredInventory";

    default void addInventoryTooltip(ItemStack stack, List<Component> tooltip,
                                     BiFunction<ItemStack, CompoundTag, InventoryRetainerTileEntity.ContentDisplayInfo> contents) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(RETAINED_KEY)) {
            return;
        }
        tooltip.addAll(contents.apply(stack, tag.m_128469_(RETAINED_KEY)).display());
    }

    /**
     * Hands the tile's contents off to a dropped item of this block, once the block at the position
     * changes to another one. The tile is emptied so nothing else drops them as well.
     */
    default void onInventoryBlockDestroy(Level level, BlockPos pos, BlockState state, BlockState newState) {
        if (level.m_5776_() || state.m_60713_(newState.m_60734_())) {
            return;
        }
        BlockEntity tile = level.m_7702_(pos);
        if (!(tile instanceof InventoryRetainerTileEntity retainer)) {
            return;
        }
        CompoundTag contents = new CompoundTag();
        retainer.storeInventoryContents(contents);
        retainer.clearInventoryContents();
        ItemStack drop = new ItemStack(state.m_60734_());
        if (!contents.m_128456_()) {
            drop.m_41784_().m_128365_(RETAINED_KEY, contents);
        }
        Block.m_49840_(level, pos, drop);
    }

    /** Restores contents stored on the placed item into the new tile. */
    default void onInventoryBlockPlace(Level level, BlockPos pos, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (level.m_5776_() || tag == null || !tag.m_128441_(RETAINED_KEY)) {
            return;
        }
        if (level.m_7702_(pos) instanceof InventoryRetainerTileEntity retainer) {
            retainer.loadInventoryContents(tag.m_128469_(RETAINED_KEY));
            ((BlockEntity) retainer).m_6596_();
        }
    }
}

package selnenor.vault.container.slot.spi;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * A slot that can show a faded "ghost" item, for example the item a slot filter is set to.
 */
public interface IGhostSlot {
    /** The item to draw faded in the slot, or null for none. */
    @Nullable
    ItemStack getGhostItemStack();
}

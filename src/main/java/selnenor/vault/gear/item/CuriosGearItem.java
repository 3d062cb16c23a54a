package selnenor.vault.gear.item;

import net.minecraft.world.item.ItemStack;

/**
 * Vault gear worn in a curio slot rather than an equipment slot.
 */
public interface CuriosGearItem {
    /**
     * Whether the curio slot with that identifier is the one the item is made for.
     */
    boolean isIntendedSlot(ItemStack stack, String slot);
}

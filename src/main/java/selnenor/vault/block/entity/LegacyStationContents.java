/*
 * Single-method contract whose implementers return a list of item stacks.
 */
package selnenor.vault.block.entity;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface LegacyStationContents {
    List<ItemStack> takeLegacyContents();
}

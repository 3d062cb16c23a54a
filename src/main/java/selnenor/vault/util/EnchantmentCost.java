package selnenor.vault.util;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * What applying an enchantment costs: items and experience levels.
 */
public record EnchantmentCost(List<ItemStack> items, int levels) {
}

// Stand-in for Refined Storage: com.refinedmods.refinedstorage.api.autocrafting.ICraftingPattern (only what the mod uses).
package com.refinedmods.refinedstorage.api.autocrafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface ICraftingPattern {
    NonNullList<ItemStack> getOutputs();
}

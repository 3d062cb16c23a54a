// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.crafting.CraftingRecipe (only what the mod uses).
package net.minecraft.world.item.crafting;

import net.minecraft.world.inventory.CraftingContainer;

public interface CraftingRecipe extends Recipe<CraftingContainer> {
    @Override
    default RecipeType<?> m_6671_() {
        return RecipeType.f_44107_;
    }
}

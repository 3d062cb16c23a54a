/*
 * Turns a companion relic recipe from config into a CompanionRelicForgeRecipe by making item
 * stacks from the output entry and from each input entry, then joining them with the recipe id.
 */
package selnenor.vault.config.entry.recipe;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.CompanionRelicForgeRecipe;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ConfigCompanionRelicRecipe extends ConfigForgeRecipe<CompanionRelicForgeRecipe> {

    public ConfigCompanionRelicRecipe(ResourceLocation companionType, ItemStack output) {
        super(companionType, output);
    }

    @Override
    public CompanionRelicForgeRecipe makeRecipe() {
        ItemStack out = this.output.createItemStack();
        // Inputs keep their configured order; Stream.toList returns an unmodifiable list.
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new CompanionRelicForgeRecipe(id, out, in);
    }

}

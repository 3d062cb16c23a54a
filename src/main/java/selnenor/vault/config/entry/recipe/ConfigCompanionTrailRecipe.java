/*
 * Turns a companion trail recipe from config into a CompanionTrailForgeRecipe by making item
 * stacks from the output entry and from each input entry, then joining them with the recipe id.
 */
package selnenor.vault.config.entry.recipe;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.CompanionTrailForgeRecipe;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ConfigCompanionTrailRecipe extends ConfigForgeRecipe<CompanionTrailForgeRecipe> {

    public ConfigCompanionTrailRecipe(ResourceLocation companionType, ItemStack output) {
        super(companionType, output);
    }

    @Override
    public CompanionTrailForgeRecipe makeRecipe() {
        ItemStack out = this.output.createItemStack();
        // Inputs keep their configured order; Stream.toList returns an unmodifiable list.
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new CompanionTrailForgeRecipe(id, out, in);
    }

}

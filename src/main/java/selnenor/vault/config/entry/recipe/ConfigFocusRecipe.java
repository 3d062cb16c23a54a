/*
 * Turns a focus recipe from config into a FocusForgeRecipe by making item stacks from the output
 * entry and from each input entry and passing them with the id.
 */
package selnenor.vault.config.entry.recipe;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.FocusForgeRecipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ConfigFocusRecipe extends ConfigForgeRecipe<FocusForgeRecipe> {

    public ConfigFocusRecipe(ItemStack output) {
        super(output);
    }

    @Override
    public FocusForgeRecipe makeRecipe() {
        ItemStack out = this.output.createItemStack();
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new FocusForgeRecipe(this.id, out, in);
    }

}

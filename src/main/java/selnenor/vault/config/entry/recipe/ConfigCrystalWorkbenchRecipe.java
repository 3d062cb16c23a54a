/*
 * Turns a crystal workbench recipe from config into the runtime recipe: the output and inputs are
 * rebuilt from their item entries on each makeRecipe call, and the stored recipe type is passed
 * along.
 */
package selnenor.vault.config.entry.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.gear.crafting.recipe.CrystalWorkbenchForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A crystal workbench recipe (a catalyst or an inscription): an item made from inputs, its "pool" rolled when crafted. */
public class ConfigCrystalWorkbenchRecipe extends ConfigForgeRecipe<VaultForgeRecipe> {

    @Expose
    private ForgeRecipeType type;

    public ConfigCrystalWorkbenchRecipe(ResourceLocation id, ItemStack output, ForgeRecipeType type) {
        super(id, output);
        this.type = type;
    }

    @Override
    public VaultForgeRecipe makeRecipe() {
        // An input whose id names no item becomes the empty stack and keeps its place in the list.
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new CrystalWorkbenchForgeRecipe(this.type, this.id, this.output.createItemStack(), in);
    }
}

/*
 * Holds the tool station's tool recipes for ForgeRecipeType.TOOL. reset creates one recipe for
 * every pair of ToolMaterial and ToolType, so the default count is materials times types. Each
 * recipe costs eight of a metal item.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.recipe.ConfigToolRecipe;
import selnenor.vault.gear.crafting.recipe.ToolForgeRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.tool.ToolMaterial;
import selnenor.vault.item.tool.ToolType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** The tool station's tool recipes: one per tool type and metal. */
public class ToolRecipesConfig extends ForgeRecipesConfig<ConfigToolRecipe, ToolForgeRecipe> {

    /**
     * Serialized by Gson; the base class reads it through getConfigRecipes.
     */
    @Expose
    private final List<ConfigToolRecipe> recipes = new ArrayList<>();

    public ToolRecipesConfig() {
        super(ForgeRecipeType.TOOL);
    }

    @Override
    public List<ConfigToolRecipe> getConfigRecipes() {
        return this.recipes;
    }

    @Override
    protected void reset() {
        this.recipes.clear();
        for (ToolMaterial material : ToolMaterial.values()) {
            for (ToolType type : ToolType.values()) {
                // The metal's own item when one is registered under its id, else vault alloy.
                ResourceLocation metal = VaultMod.id(material.getId());
                // The result depends on the item registry's contents at the time reset runs: a
                // metal id that has no registered item yet gets vault alloy.
                Item input = ForgeRegistries.ITEMS.containsKey(metal) ? ForgeRegistries.ITEMS.getValue(metal) : ModItems.VAULT_ALLOY;
                // The output is always the same tool item, and every recipe for a material costs
                // the same input; only the type and material passed in tell the recipes apart.
                this.recipes.add((ConfigToolRecipe) new ConfigToolRecipe(new ItemStack(ModItems.TOOL), type, material)
                    .addInput(new ItemStack(input, 8)));
            }
        }
    }
}

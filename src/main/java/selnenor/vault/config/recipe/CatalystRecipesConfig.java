/*
 * Holds the crystal workbench's catalyst recipes for ForgeRecipeType.CATALYST, so the file is
 * named forge_recipes/catalyst and, once loaded, that type serves these recipes. reset fills the
 * default list with four infused catalysts, each made from two vault diamonds.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.recipe.ConfigCrystalWorkbenchRecipe;
import selnenor.vault.container.crystal.CrystalWorkbenchPreview;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.InfusedCatalystItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The catalyst recipes of the crystal workbench. */
public class CatalystRecipesConfig extends ForgeRecipesConfig<ConfigCrystalWorkbenchRecipe, VaultForgeRecipe> {

    /**
     * Serialized by Gson; getConfigRecipes hands this list to the base class, where getRecipe,
     * getRecipes and the input item cache read it in list order.
     */
    @Expose
    private final List<ConfigCrystalWorkbenchRecipe> recipes = new ArrayList<>();

    public CatalystRecipesConfig() {
        super(ForgeRecipeType.CATALYST);
    }

    @Override
    public List<ConfigCrystalWorkbenchRecipe> getConfigRecipes() {
        return this.recipes;
    }

    @Override
    protected void reset() {
        // Cleared first so the defaults replace the list's old entries instead of being appended
        // to them.
        this.recipes.clear();
        // One catalyst per chest cascade, its modifier rolled from the pool of the same name.
        for (String cascade : List.of("wooden_cascade", "gilded_cascade", "living_cascade", "ornate_cascade")) {
            ItemStack catalyst = InfusedCatalystItem.create(CrystalWorkbenchPreview.DEFAULT_LIST_ITEM_SIZE, List.of(VaultMod.id(cascade)));
            catalyst.m_41784_().m_128359_("pool", VaultMod.id(cascade).toString());
            // The id is catalyst_ plus the cascade name, for example catalyst_gilded_cascade. Ids
            // should stay distinct because getRecipe returns the first match.
            this.recipes.add((ConfigCrystalWorkbenchRecipe) new ConfigCrystalWorkbenchRecipe(VaultMod.id("catalyst_" + cascade), catalyst, ForgeRecipeType.CATALYST)
                .addInput(new ItemStack(ModItems.VAULT_DIAMOND, 2)));
        }
    }
}

package selnenor.vault.config.recipe;

import selnenor.vault.config.Config;
import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.config.entry.recipe.ConfigForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The recipes of one forge recipe type. Once loaded, the config becomes the one its type hands out,
 * so ForgeRecipeType.getRecipe finds what this file holds.
 */
public abstract class ForgeRecipesConfig<C extends ConfigForgeRecipe<R>, R extends VaultForgeRecipe> extends Config {

    private final ForgeRecipeType recipeType;
    @Nullable
    private Set<Item> inputItemCache;

    protected ForgeRecipesConfig(ForgeRecipeType recipeType) {
        this.recipeType = recipeType;
    }

    public ForgeRecipeType getRecipeType() {
        return this.recipeType;
    }

    @Override
    public String getName() {
        return "forge_recipes/" + this.recipeType.name().toLowerCase(Locale.ROOT);
    }

    public abstract List<C> getConfigRecipes();

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        this.inputItemCache = null;
        this.recipeType.setRecipeConfig(this);
    }

    /** The recipe with this id, made fresh, or null when the config has none. */
    @Nullable
    public R getRecipe(ResourceLocation id) {
        for (C recipe : this.getConfigRecipes()) {
            if (id.equals(recipe.getId())) {
                return recipe.makeRecipe();
            }
        }
        return null;
    }

    /** Every recipe of the config, made fresh, in file order. */
    public List<R> getRecipes() {
        List<R> recipes = new ArrayList<>();
        for (C recipe : this.getConfigRecipes()) {
            recipes.add(recipe.makeRecipe());
        }
        return recipes;
    }

    /** Every item some recipe of this config takes as input. */
    public Set<Item> getInputItemCache() {
        if (this.inputItemCache == null) {
            Set<Item> items = new LinkedHashSet<>();
            for (C recipe : this.getConfigRecipes()) {
                for (ItemEntry input : recipe.getInputs()) {
                    ItemStack stack = input.createItemStack();
                    if (!stack.m_41619_()) {
                        items.add(stack.m_41720_());
                    }
                }
            }
            this.inputItemCache = Collections.unmodifiableSet(items);
        }
        return this.inputItemCache;
    }
}

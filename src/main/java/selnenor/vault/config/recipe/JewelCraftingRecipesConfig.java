/*
 * Holds the tool station's jewel recipes for ForgeRecipeType.JEWEL_CRAFTING. Each recipe carries
 * an attribute id, a group and a crafted size, and getCraftedSize looks up the size by attribute.
 * reset installs five defaults, each a jewel made from two vault diamonds.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.recipe.ConfigJewelCraftingRecipe;
import selnenor.vault.gear.crafting.recipe.JewelCraftingRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The jewel recipes of the tool station: a jewel of one affix, and the size it is crafted at. */
public class JewelCraftingRecipesConfig extends ForgeRecipesConfig<ConfigJewelCraftingRecipe, JewelCraftingRecipe> {

    @Expose
    private final List<ConfigJewelCraftingRecipe> recipes = new ArrayList<>();

    public JewelCraftingRecipesConfig() {
        super(ForgeRecipeType.JEWEL_CRAFTING);
    }

    @Override
    public List<ConfigJewelCraftingRecipe> getConfigRecipes() {
        return this.recipes;
    }

    /** The size of a crafted jewel of this attribute, when some recipe of it sets one. */
    public Optional<Integer> getCraftedSize(ResourceLocation attribute) {
        // Scans in list order and returns the first recipe for this attribute that has a size. A
        // recipe whose size is null is skipped, so a later recipe for the same attribute can still
        // supply one.
        for (ConfigJewelCraftingRecipe recipe : this.recipes) {
            if (recipe.getJewelAttribute().equals(attribute) && recipe.getCraftedSize() != null) {
                return Optional.of(recipe.getCraftedSize());
            }
        }
        // Also empty when the list is empty or no recipe names the attribute.
        return Optional.empty();
    }

    @Override
    protected void reset() {
        this.recipes.clear();
        this.add("mining_speed", "Mining", 20);
        this.add("copiously", "Mining", 30);
        this.add("durability", "Utility", 20);
        this.add("item_quantity", "Loot", 30);
        this.add("item_rarity", "Loot", 30);
    }

    /**
     * The recipe id and the attribute id come from the same name. For example, add("durability",
     * "Utility", 20) gives the id jewel_durability, the attribute durability, the group Utility
     * and the size 20.
     */
    private void add(String attribute, String group, int craftedSize) {
        this.recipes.add((ConfigJewelCraftingRecipe) new ConfigJewelCraftingRecipe(VaultMod.id("jewel_" + attribute),
            new ItemStack(ModItems.JEWEL), VaultMod.id(attribute), group, craftedSize)
            .addInput(new ItemStack(ModItems.VAULT_DIAMOND, 2)));
    }
}

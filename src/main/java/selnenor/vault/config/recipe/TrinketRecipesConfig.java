package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.recipe.ConfigTrinketRecipe;
import selnenor.vault.gear.crafting.recipe.TrinketForgeRecipe;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.TrinketItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The vault forge's trinket recipes (the Trinkets tab), each known by its trinket effect's id. */
public class TrinketRecipesConfig extends ForgeRecipesConfig<ConfigTrinketRecipe, TrinketForgeRecipe> {

    @Expose
    private final List<ConfigTrinketRecipe> recipes = new ArrayList<>();

    public TrinketRecipesConfig() {
        super(ForgeRecipeType.TRINKET);
    }

    @Override
    public List<ConfigTrinketRecipe> getConfigRecipes() {
        return this.recipes;
    }

    /** One recipe: the bounce trinket (with the uses the trinket config rolls) from vault alloy, the tool recipes' metal. */
    @Override
    protected void reset() {
        this.recipes.clear();
        ResourceLocation bounce = VaultMod.id("bounce");
        this.recipes.add((ConfigTrinketRecipe) new ConfigTrinketRecipe(bounce,
                TrinketItem.createRandomTrinket(TrinketEffectRegistry.getEffect(bounce)))
            .addInput(new ItemStack(ModItems.VAULT_ALLOY, 8)));
    }
}

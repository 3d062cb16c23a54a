/*
 * Supplies forged focus recipes in which each focus is paid for with vault scrap alone; reset
 * rebuilds the six defaults, and getConfigRecipes returns the exposed list.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.recipe.ConfigFocusRecipe;
import selnenor.vault.gear.crafting.recipe.FocusForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ForgedFociRecipesConfig extends ForgeRecipesConfig<ConfigFocusRecipe, FocusForgeRecipe> {
    @Expose
    private final List<ConfigFocusRecipe> fociRecipes = new ArrayList<>();

    public ForgedFociRecipesConfig() {
        super(ForgeRecipeType.FORGED_FOCI);
    }

    @Override
    public List<ConfigFocusRecipe> getConfigRecipes() {
        return this.fociRecipes;
    }

    @Override
    protected void reset() {
        // Clearing first keeps repeated resets from duplicating the defaults.
        this.fociRecipes.clear();

        // Scrap costs: 5000 for legendary, 4000 for cryonic and opportunistic, 3000 for empowered
        // chaotic and vorpal, 1500 for pyretic.
        this.addScrapRecipe(ModItems.LEGENDARY_FOCUS, 5000);
        this.addScrapRecipe(ModItems.CRYONIC_FOCUS, 4000);
        this.addScrapRecipe(ModItems.OPPORTUNISTIC_FOCUS, 4000);

        this.addScrapRecipe(ModItems.EMPOWERED_CHAOTIC_FOCUS, 3000);
        this.addScrapRecipe(ModItems.VORPAL_FOCUS, 3000);

        this.addScrapRecipe(ModItems.PYRETIC_FOCUS, 1500);
    }

    /**
     * Builds a recipe whose output is one focus and whose only input is a scrap stack sized to the
     * cost; the cast restores the ConfigFocusRecipe type after addInput.
     */
    private void addScrapRecipe(Item focus, int scrap) {
        this.fociRecipes.add((ConfigFocusRecipe) new ConfigFocusRecipe(new ItemStack(focus))
            .addInput(new ItemStack(ModItems.VAULT_SCRAP, scrap)));
    }
}

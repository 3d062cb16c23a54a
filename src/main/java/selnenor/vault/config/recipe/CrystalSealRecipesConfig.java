/*
 * Supplies crystal seal forge recipes, each turning one empty seal plus alexandrite into a
 * specific seal with an unlock level and greed tier. Reset rebuilds the defaults through two
 * addSeal overloads, and getConfigRecipes returns the exposed list.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.recipe.ConfigCrystalSealRecipe;
import selnenor.vault.gear.crafting.recipe.CrystalSealForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CrystalSealRecipesConfig extends ForgeRecipesConfig<ConfigCrystalSealRecipe, CrystalSealForgeRecipe> {
    /**
     * Alexandrite cost per step, so a step-3 seal needs 12 gems.
     */
    private static final int ALEXANDRITE_PER_STEP = 4;
    private static final int VESSEL_SEAL_GREED_TIER = 1;
    @Expose private final List<ConfigCrystalSealRecipe> sealRecipes = new ArrayList<>();

    public CrystalSealRecipesConfig() {
        super(ForgeRecipeType.CRYSTAL_SEAL);
    }

    @Override
    public List<ConfigCrystalSealRecipe> getConfigRecipes() {
        return this.sealRecipes;
    }

    @Override
    protected void reset() {
        this.sealRecipes.clear();

        // The sage seal costs 4 gems at level 0, and the three level-60 seals each cost 28.
        this.addSeal(ModItems.CRYSTAL_SEAL_SAGE, 0, 1);
        this.addSeal(ModItems.CRYSTAL_SEAL_SCOUT, 10, 2);
        this.addSeal(ModItems.CRYSTAL_SEAL_HUNTER, 20, 3);
        this.addSeal(ModItems.CRYSTAL_SEAL_CHAOS, 30, 4);
        this.addSeal(ModItems.CRYSTAL_SEAL_EXECUTIONER, 40, 5);
        this.addSeal(ModItems.CRYSTAL_SEAL_PROPHET, 50, 6);
        this.addSeal(ModItems.CRYSTAL_SEAL_COLLECTOR, 60, 7);
        this.addSeal(ModItems.CRYSTAL_SEAL_BIG_PROPHET, 60, 7);
        this.addSeal(ModItems.CRYSTAL_SEAL_BIG_COLLECTOR, 60, 7);
        // Only the vessel seal sets a greed tier; at step 16 it costs 64 alexandrite.
        this.addSeal(ModItems.CRYSTAL_SEAL_VESSEL, 100, VESSEL_SEAL_GREED_TIER, 16);
    }

    /**
     * Shortcut for seals with no greed requirement, passing greed tier 0.
     */
    private void addSeal(Item seal, int unlockLevel, int step) {
        this.addSeal(seal, unlockLevel, 0, step);
    }

    private void addSeal(Item seal, int unlockLevel, int unlockGreedTier, int step) {
        // The cast turns the chained addInput result back into a ConfigCrystalSealRecipe for the
        // list.
        this.sealRecipes.add((ConfigCrystalSealRecipe) new ConfigCrystalSealRecipe(new ItemStack(seal), unlockLevel, unlockGreedTier)
                .addInput(new ItemStack(ModItems.CRYSTAL_SEAL_EMPTY))
                .addInput(new ItemStack(ModItems.ALEXANDRITE_GEM, ALEXANDRITE_PER_STEP * step)));
    }
}

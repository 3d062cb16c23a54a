/*
 * Supplies companion particle trail forge recipes, one per trail type; getConfigRecipes returns
 * the exposed list, and reset rebuilds it from the TrailType values.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.recipe.ConfigCompanionTrailRecipe;
import selnenor.vault.gear.crafting.recipe.CompanionTrailForgeRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionParticleTrailItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;

public class CompanionTrailRecipesConfig extends ForgeRecipesConfig<ConfigCompanionTrailRecipe, CompanionTrailForgeRecipe> {
    @Expose
    private final List<ConfigCompanionTrailRecipe> trailRecipes = new ArrayList<>();

    public CompanionTrailRecipesConfig() {
        super(ForgeRecipeType.COMPANION_TRAILS);
    }

    @Override
    public List<ConfigCompanionTrailRecipe> getConfigRecipes() {
        return this.trailRecipes;
    }

    @Override
    protected void reset() {
        // Clearing first means a reset replaces the defaults rather than appending a second set.
        this.trailRecipes.clear();

        for (CompanionParticleTrailItem.TrailType trailType : CompanionParticleTrailItem.TrailType.values()) {
            ItemStack output = CompanionParticleTrailItem.create(0xFFFFFF, trailType);
            // Locale.ROOT keeps the lowercased id the same under any default locale, so a type
            // named FOO gets the id companion_particle_trail/foo.
            ConfigCompanionTrailRecipe recipe = new ConfigCompanionTrailRecipe(
                    VaultMod.id("companion_particle_trail/" + trailType.name().toLowerCase(Locale.ROOT)),
                    output
            );

            // Every trail type costs the same: three cosmic dust and one relic fragment.
            recipe.addInput(new ItemStack(ModItems.COSMIC_DUST, 3));
            recipe.addInput(new ItemStack(ModItems.COMPANION_RELIC_FRAGMENT, 1));
            this.trailRecipes.add(recipe);
        }
    }
}

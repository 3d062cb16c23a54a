/*
 * Keeps the overworld inscription recipe entries for a forge recipe config registered as
 * OVERWORLD_INSCRIPTION. getConfigRecipes hands out the field's list itself, and reset empties
 * that list and adds one entry built with the no-argument constructor.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.recipe.ConfigOverworldInscriptionRecipe;
import selnenor.vault.gear.crafting.recipe.OverworldInscriptionForgeRecipe;

import java.util.ArrayList;
import java.util.List;

public class OverworldInscriptionRecipesConfig
    extends ForgeRecipesConfig<ConfigOverworldInscriptionRecipe, OverworldInscriptionForgeRecipe> {

  @Expose
  private List<ConfigOverworldInscriptionRecipe> overworldInscriptionRecipes = new ArrayList<>();

  public OverworldInscriptionRecipesConfig() {
    super(ForgeRecipeType.OVERWORLD_INSCRIPTION);
  }

  @Override
  protected void reset() {
    overworldInscriptionRecipes.clear();
    overworldInscriptionRecipes.add(new ConfigOverworldInscriptionRecipe());
  }

  @Override
  public List<ConfigOverworldInscriptionRecipe> getConfigRecipes() {
    // Changes made through the returned list change this config directly.
    return overworldInscriptionRecipes;
  }
}

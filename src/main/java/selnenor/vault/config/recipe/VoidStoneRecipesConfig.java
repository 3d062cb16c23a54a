/*
 * Supplies the void stone gear recipes for a forge recipe config registered as VOID_STONE. The
 * list is final and made once in the constructor. reset therefore clears and refills that same
 * object, so a list already returned by getConfigRecipes sees the new default.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.recipe.ConfigGearRecipe;
import selnenor.vault.gear.crafting.recipe.GearForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class VoidStoneRecipesConfig extends ForgeRecipesConfig<ConfigGearRecipe, GearForgeRecipe> {

  @Expose
  private final List<ConfigGearRecipe> voidStoneGearRecipes;

  public VoidStoneRecipesConfig() {
    super(ForgeRecipeType.VOID_STONE);
    this.voidStoneGearRecipes = new ArrayList<>();
  }

  @Override
  public List<ConfigGearRecipe> getConfigRecipes() {
    return voidStoneGearRecipes;
  }

  @Override
  protected void reset() {
    this.voidStoneGearRecipes.clear();
    // The default recipe yields the void stone's default item from one input stack of two items.
    final ItemStack out = ModItems.VOID_STONE.defaultItem();
    final ConfigGearRecipe recipe = new ConfigGearRecipe(out);
    recipe.addInput(new ItemStack(Items.f_42415_, 2));
    voidStoneGearRecipes.add(recipe);
  }
}

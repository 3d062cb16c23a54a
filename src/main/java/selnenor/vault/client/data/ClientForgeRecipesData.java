package selnenor.vault.client.data;

import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ClientForgeRecipesData {
   /**
    * The forge recipes the server sent, per recipe type; a type not sent has none.
    */
   private static final Map<ForgeRecipeType, List<VaultForgeRecipe>> recipes = new EnumMap<>(ForgeRecipeType.class);

   public static void setRecipes(ForgeRecipeType type, List<VaultForgeRecipe> recipes) {
      ClientForgeRecipesData.recipes.put(type, new ArrayList<>(recipes));
   }

   /**
    * The recipes of the given types, in the order of the types and then as sent.
    */
   public static List<VaultForgeRecipe> getRecipes(List<ForgeRecipeType> types) {
      List<VaultForgeRecipe> result = new ArrayList<>();
      for (ForgeRecipeType type : types) {
         result.addAll(recipes.getOrDefault(type, List.of()));
      }
      return result;
   }
}

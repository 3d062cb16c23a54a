package selnenor.vault.recipe.anvil;

import selnenor.vault.item.crystal.recipe.AnvilContext;
import selnenor.vault.item.crystal.recipe.BoostModifierRecipe;
import selnenor.vault.item.crystal.recipe.EtchingAnvilRecipe;
import selnenor.vault.item.crystal.recipe.VanillaAnvilRecipe;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The anvil recipes the mod adds to the vanilla anvil. On each anvil update the recipes are asked
 * in order and the first that accepts the two inputs decides the output and its level cost.
 */
@Mod.EventBusSubscriber(
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class AnvilRecipes {
   private static final List<VanillaAnvilRecipe> RECIPES = List.of(
         new SigilAnvilRecipe(),
         new SealAnvilRecipe(),
         new AugmentAnvilRecipe(),
         new ObjectiveModifierAnvilRecipe(),
         new TitleScrollDyeAnvilRecipe(),
         new EtchingAnvilRecipe(),
         new BoostModifierRecipe(),
         new CatalystAnvilRecipe(),
         new InscriptionAnvilRecipe());

   public static List<VanillaAnvilRecipe> getRecipes() {
      return RECIPES;
   }

   /** The context of the first recipe that accepts the inputs. */
   public static Optional<AnvilContext> craft(AnvilContext context) {
      for (VanillaAnvilRecipe recipe : RECIPES) {
         if (recipe.onSimpleCraft(context)) {
            return Optional.of(context);
         }
      }
      return Optional.empty();
   }

   public static void registerJEI(IRecipeRegistration registration) {
      RECIPES.forEach(recipe -> recipe.onRegisterJEI(registration));
   }

   @SubscribeEvent
   public static void onAnvilUpdate(AnvilUpdateEvent event) {
      if (event.getLeft().m_41619_() || event.getRight().m_41619_()) {
         return;
      }
      // The event comes from an anvil's menu, so the recipes see an anvil block.
      craft(new AnvilContext(event.getLeft(), event.getRight(), Blocks.f_50322_.m_49966_())).ifPresent(context -> {
         event.setOutput(context.getOutput());
         event.setCost(context.getLevelCost());
         // Each recipe takes one of the right input, as its take does.
         event.setMaterialCost(1);
      });
   }
}

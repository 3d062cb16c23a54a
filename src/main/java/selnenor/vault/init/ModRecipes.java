package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.recipe.CompanionTrailDyeRecipe;
import selnenor.vault.recipe.TimedCraftingRecipe;
import selnenor.vault.recipe.VaultLootShapedRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleRecipeSerializer;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The mod's recipe serializers, each under the id made of its field name in lower case. */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModRecipes {

    public static class Serializer {
        /** Dyes a companion particle trail: the trail and its dyes in a crafting grid. */
        public static final SimpleRecipeSerializer<CompanionTrailDyeRecipe> COMPANION_TRAIL_DYE = serializer("companion_trail_dye",
                new SimpleRecipeSerializer<>(CompanionTrailDyeRecipe::new));
        /** A shaped recipe that can only be crafted between its optional start and end times. */
        public static final TimedCraftingRecipe.Serializer TIMED_CRAFTING = serializer("timed_crafting",
                new TimedCraftingRecipe.Serializer());
        /** A shaped recipe whose output is rolled as vault loot at the crafter's vault level. */
        public static final VaultLootShapedRecipe.Serializer VAULT_LOOT_SHAPED = serializer("vault_loot_shaped",
                new VaultLootShapedRecipe.Serializer());

        private static <S extends RecipeSerializer<?>> S serializer(String name, S serializer) {
            serializer.setRegistryName(VaultMod.id(name));
            return serializer;
        }
    }

    @SubscribeEvent
    public static void registerSerializers(RegistryEvent.Register<RecipeSerializer<?>> event) {
        event.getRegistry().register(Serializer.COMPANION_TRAIL_DYE);
        event.getRegistry().register(Serializer.TIMED_CRAFTING);
        event.getRegistry().register(Serializer.VAULT_LOOT_SHAPED);
    }
}

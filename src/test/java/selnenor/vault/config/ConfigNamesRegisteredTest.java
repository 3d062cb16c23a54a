/*
 * Rolls the greed trader's cascade modifier pool and the greed cauldron's demand 300 times from a
 * fixed seed. Each modifier id must resolve in VaultModifierRegistry, and each demand must name an
 * item other than Items.f_41852_. Every ingredient of the augment station recipes for tiers 1 to 4
 * must also turn into a stack.
 */
package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.init.ModConfigs;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** What the greed trader's catalysts roll, the cauldron demands and the augment recipes ask for all exist. */
class ConfigNamesRegisteredTest {

    @Test
    void theTradersCascadesTheCauldronsDemandsAndTheAugmentRecipesNameRegisteredThings() {
        TestHost.get();
        // Seed 43 gives the same 300 rolls on every run.
        Random random = new Random(43);
        for (int roll = 0; roll < 300; roll++) {
            for (String id : ModConfigs.GREED_TRADER.rollModifiersFromPool("cascade_modifiers", 7, 7, random)) {
                assertTrue(VaultModifierRegistry.getOpt(new ResourceLocation(id)).isPresent(), id);
            }
            assertNotSame(Items.f_41852_, ModConfigs.GREED_CAULDRON.rollDemand(random).item());
        }
        for (int tier = 1; tier <= 4; tier++) {
            // orElseThrow fails the test if any tier from 1 to 4 has no recipe.
            for (AugmentStationConfig.RecipeIngredient ingredient : ModConfigs.AUGMENT_STATION.getRecipeForTier(tier).orElseThrow().ingredients) {
                assertTrue(ingredient.toItemStack().isPresent(), ingredient.item);
            }
        }
    }
}

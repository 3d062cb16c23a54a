/*
 * Crafts each jewel crafting recipe's attribute through LeanJewels.crafted in pairs, three times
 * per recipe, and asserts both jewels of a pair carry an equal first suffix value. Repeating the
 * pair catches values that change from one call to the next, and the attribute's toString names
 * the recipe that failed.
 */
package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.config.entry.recipe.ConfigJewelCraftingRecipe;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.tool.LeanJewels;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Identical non-unique jewels made lean one after another get the same canonical values. */
class LeanJewelsTest {

    /**
     * Reads only the first suffix; a jewel with no suffix throws here instead of failing the
     * assertion.
     */
    private static Object suffixValue(ItemStack jewel) {
        return VaultGearData.read(jewel).getModifiers(VaultGearModifier.AffixType.SUFFIX).get(0).getValue();
    }

    @Test
    void twoJewelsOfOneRecipeGetTheSameValue() {
        // The returned host is unused; the call is made for what it sets up before the config
        // recipes are read.
        TestHost.get();
        for (ConfigJewelCraftingRecipe recipe : ModConfigs.JEWEL_CRAFTING_RECIPES.getConfigRecipes()) {
            for (int i = 0; i < 3; i++) {
                assertEquals(suffixValue(LeanJewels.crafted(recipe.getJewelAttribute())),
                        suffixValue(LeanJewels.crafted(recipe.getJewelAttribute())), recipe.getJewelAttribute().toString());
            }
        }
    }
}

/*
 * Builds the JEI anvil pages that show etching: for each etching id in the config, it makes a
 * sample etching, a common sword and the finished sword. The finished sword starts from the common
 * one, is raised to unique, and gets the etching id plus the etching's implicit modifiers. Each
 * page goes through JEI's vanilla recipe factory as one gear input, one etching input and one
 * output.
 */
package selnenor.vault.integration.jei;

import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.EtchingItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

import net.minecraft.world.item.ItemStack;

/**
 * The mod's anvil combinations as pages of JEI's own anvil category: one page per configured
 * etching, a common piece of gear plus the etching giving the unique, etched piece.
 */
public final class AnvilRecipesJEI {

    private AnvilRecipesJEI() {
    }

    public static List<IJeiAnvilRecipe> getAnvilRecipes(IVanillaRecipeFactory factory) {
        List<IJeiAnvilRecipe> recipes = new ArrayList<>();
        // Config-driven pages cannot be listed before the configs load.
        if (!ModConfigs.isInitialized()) {
            // The list returned here is the same mutable, empty list that would otherwise have
            // been filled.
            return recipes;
        }
        ModConfigs.ETCHINGS.getEtchingIds().forEach(id -> {
            VaultEtchingConfig.EtchingEntry etchingConfig = ModConfigs.ETCHINGS.getEtchingConfig(id);
            if (etchingConfig == null) {
                // An id the config lists but cannot resolve yields no page, and the other ids
                // still run.
                return;
            }
            // If the factory cannot make the etching, there is no page for this id.
            Optional<ItemStack> etching = EtchingItem.create(id, etchingConfig, new Random(), 100);
            if (etching.isEmpty()) {
                return;
            }
            // The input gear is written back after its rarity is set, so the shown stack carries
            // COMMON in its data.
            ItemStack gear = new ItemStack(ModItems.SWORD);
            VaultGearData gearData = VaultGearData.read(gear);
            gearData.setRarity(VaultGearRarity.COMMON);
            gearData.write(gear);

            // The output starts from the common gear, then gets its own data, which is written
            // back at the end.
            ItemStack output = gear.m_41777_();
            VaultGearData outData = VaultGearData.read(output);
            outData.setRarity(VaultGearRarity.UNIQUE);
            outData.createOrReplaceAttributeValue(ModGearAttributes.ETCHING, id);
            // Only the etching's implicit modifiers are moved across, each added to the output's
            // implicit list.
            VaultGearData.read(etching.get()).getModifiers(VaultGearModifier.AffixType.IMPLICIT)
                    .forEach(modifier -> outData.addModifier(VaultGearModifier.AffixType.IMPLICIT, modifier));
            outData.write(output);

            recipes.add(factory.createAnvilRecipe(List.of(gear), List.of(etching.get()), List.of(output)));
        });
        return recipes;
    }
}

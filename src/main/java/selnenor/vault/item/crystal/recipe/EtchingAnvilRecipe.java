/*
 * Applies an etching item to a piece of vault gear, producing a unique copy of the gear that
 * carries the etching's id and its implicit modifiers. onSimpleCraft checks in order and refuses
 * real anvil blocks, inputs that are not gear plus an etching, gear that already has an etching,
 * gear that is not modifiable or is already unique, unknown etching ids, and gear types outside
 * the etching's configured groups. onRegisterJEI builds sample sword-and-etching pairs from the
 * etching config for recipe display.
 */
package selnenor.vault.item.crystal.recipe;

import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.EtchingItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;

public class EtchingAnvilRecipe extends VanillaAnvilRecipe {

    @Override
    public boolean onSimpleCraft(AnvilContext context) {
        // An empty block state maps to false here, so the recipe still runs when no block is
        // known; only an actual AnvilBlock rejects it.
        var mightBeAnvil = context.getBlockState().map(state -> state.m_60734_() instanceof AnvilBlock);
        if (mightBeAnvil.orElse(false)) {
            return false;
        }

        ItemStack primary = context.getInput()[0];
        ItemStack secondary = context.getInput()[1];

        if (!(primary.m_41720_() instanceof VaultGearItem gearItem) || secondary.m_41720_() != ModItems.ETCHING) {
            return false;
        }

        VaultGearData data = VaultGearData.read(primary);
        if (data.hasAttribute(ModGearAttributes.ETCHING)) {
            return false;
        }

        if (!data.isModifiable() || data.getRarity().equals(VaultGearRarity.UNIQUE)) {
            return false;
        }

        VaultGearData etchingData = VaultGearData.read(secondary);
        ResourceLocation etchingId = etchingData.getFirstValue(ModGearAttributes.ETCHING).orElse(null);
        VaultEtchingConfig.EtchingEntry etchingConfig = ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
        // Both null cases end here: a missing etching attribute gives a null id, and an id absent
        // from the config gives a null entry.
        if (etchingId == null || etchingConfig == null) {
            return false;
        }

        List<String> typeGroups = etchingConfig.getTypeGroups();
        // An empty group list places no restriction; otherwise the gear type must belong to at
        // least one listed group, e.g. groups [a, b] with the type only in b still pass.
        if (!typeGroups.isEmpty()) {
            VaultGearType type = gearItem.getGearType(primary);

            boolean allowed = typeGroups.stream()
                    .anyMatch(g -> ModConfigs.ETCHINGS.getGroup(g).contains(type));
            if (!allowed) {
                return false;
            }
        }

        ItemStack output = primary.m_41777_();
        VaultGearData outData = VaultGearData.read(output);
        // Forcing UNIQUE here means the rarity check above also refuses a second etching on this
        // gear, alongside the ETCHING attribute check.
        outData.setRarity(VaultGearRarity.UNIQUE);
        outData.createOrReplaceAttributeValue(ModGearAttributes.ETCHING, etchingId);

        // Copy implicits over to output

        etchingData.getModifiers(VaultGearModifier.AffixType.IMPLICIT).forEach(modifier -> {
            outData.addModifier(VaultGearModifier.AffixType.IMPLICIT, modifier);
        });

        outData.write(output);
        context.setOutput(output);
        // Inputs shrink by one each only when the player takes the result; this is appended to any
        // take action already set.
        context.onTake(context.getTake().append(() -> {
            context.getInput()[0].m_41774_(1);
            context.getInput()[1].m_41774_(1);
        }));

        return true;
    }

    @Override
    public void onRegisterJEI(IRecipeRegistration registry) {
        // Etching ids and entries can only be read once the configs are loaded, so nothing is
        // registered before then.
        if (!ModConfigs.isInitialized()) return;
        IVanillaRecipeFactory factory = registry.getVanillaRecipeFactory();
        List<ItemStack> primary = new ArrayList<>();
        List<ItemStack> secondary = new ArrayList<>();
        List<ItemStack> output = new ArrayList<>();

        ModConfigs.ETCHINGS.getEtchingIds().forEach(id -> {
            VaultEtchingConfig.EtchingEntry etchingConfig = ModConfigs.ETCHINGS.getEtchingConfig(id);
            if (etchingConfig != null) {
                Optional<ItemStack> etching = EtchingItem.create(id, etchingConfig, new Random(), 100);
                if (etching.isEmpty()) return;

                secondary.add(etching.get());

                // Each sample uses a common sword as the primary and mirrors onSimpleCraft's
                // output by setting UNIQUE, the etching id and the etching's implicits on a copy.
                ItemStack gear = new ItemStack(ModItems.SWORD);
                VaultGearData gearData = VaultGearData.read(gear);
                gearData.setRarity(VaultGearRarity.COMMON);
                gearData.write(gear);

                primary.add(gear);
                ItemStack outputStack = gear.m_41777_();
                VaultGearData outData = VaultGearData.read(outputStack);

                outData.setRarity(VaultGearRarity.UNIQUE);
                outData.createOrReplaceAttributeValue(ModGearAttributes.ETCHING, id);

                VaultGearData etchingData = VaultGearData.read(etching.get());

                etchingData.getModifiers(VaultGearModifier.AffixType.IMPLICIT).forEach(modifier -> {
                    outData.addModifier(VaultGearModifier.AffixType.IMPLICIT, modifier);
                });

                outData.write(outputStack);
                output.add(outputStack);
            }

            factory.createAnvilRecipe(primary, secondary, output);
        });

    }
}

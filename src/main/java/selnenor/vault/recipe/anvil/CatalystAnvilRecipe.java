package selnenor.vault.recipe.anvil;

import selnenor.vault.container.crystal.CrystalWorkbenchPreview;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;
import selnenor.vault.item.crystal.recipe.AnvilContext;
import selnenor.vault.item.crystal.recipe.VanillaAnvilRecipe;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;

/**
 * A catalyst on the crystal workbench's list: its modifiers go on a crystal that has a level, and
 * its size fills the crystal's capacity (the workbench counts what goes past it as cursed).
 */
public class CatalystAnvilRecipe extends VanillaAnvilRecipe {
    @Override
    public boolean onSimpleCraft(AnvilContext context) {
        ItemStack primary = context.getInput()[0];
        ItemStack secondary = context.getInput()[1];
        if (context.getBlockState().map(state -> state.m_60734_() instanceof AnvilBlock).orElse(false)
                || primary.m_41720_() != ModItems.VAULT_CRYSTAL || !(secondary.m_41720_() instanceof InfusedCatalystItem)) {
            return false;
        }
        ItemStack output = primary.m_41777_();
        CrystalData crystal = CrystalData.read(output);
        if (!fill(crystal, CrystalWorkbenchPreview.sizeOf(secondary))) {
            return false;
        }
        InfusedCatalystItem.getModifiers(secondary).forEach(id -> VaultModifierRegistry.getOpt(id)
                .ifPresent(modifier -> crystal.getModifiers().add(VaultModifierStack.of(modifier))));
        crystal.write(output);
        context.setOutput(output);
        context.onTake(context.getTake().append(() -> {
            context.getInput()[0].m_41774_(1);
            context.getInput()[1].m_41774_(1);
        }));
        return true;
    }

    /** Counts the size against the capacity of a modifiable crystal with a level; false for any other. */
    static boolean fill(CrystalData crystal, int size) {
        if (crystal.getProperties().isUnmodifiable() || crystal.getProperties().getLevel().isEmpty()) {
            return false;
        }
        if (crystal.getProperties() instanceof CapacityCrystalProperties capacity) {
            capacity.setSize(capacity.getSize() + size);
        }
        return true;
    }

    @Override
    public void onRegisterJEI(IRecipeRegistration registry) {
    }
}

package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.gear.VaultGearCraftingConfig;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.world.data.PlayerProficiencyData;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Forges a piece of vault gear. The gear comes out unidentified at the crafting level, marked with
 * the name of who crafted it and the roll pool of their proficiency step, and is rolled when its
 * owner first holds it.
 */
public class GearForgeRecipe extends VaultForgeRecipe {
    public GearForgeRecipe(ResourceLocation id, ItemStack output) {
        super(ForgeRecipeType.GEAR, id, output);
    }

    public GearForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs) {
        super(ForgeRecipeType.GEAR, id, output, inputs);
    }

    @Override
    public ItemStack createOutput(List<OverSizedItemStack> consumed, ServerPlayer crafter, int vaultLevel) {
        ItemStack stack = super.createOutput(consumed, crafter, vaultLevel);
        if (stack.m_41720_() instanceof VaultGearItem) {
            VaultGearData data = VaultGearData.read(stack);
            data.setItemLevel(vaultLevel);
            data.setState(VaultGearState.UNIDENTIFIED);
            data.createOrReplaceAttributeValue(ModGearAttributes.CRAFTED_BY, crafter.m_7755_().getString());
            // The crafter's blacksmithing step at this level sets the pool the gear rolls from.
            float relative = VaultGearCraftingConfig.calculateRelativeProficiency(
                PlayerProficiencyData.get(crafter.m_183503_()).getAbsoluteProficiency(crafter.m_142081_()), vaultLevel);
            String pool = ModConfigs.VAULT_GEAR_TYPE_CONFIG.getDefaultRoll().getName();
            for (VaultGearCraftingConfig.ProficiencyStep step : ModConfigs.VAULT_GEAR_CRAFTING_CONFIG.getProficiencySteps()) {
                if (relative >= step.getMinProficiency()) pool = step.getPool();
            }
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, pool);
            data.write(stack);
        }
        return stack;
    }

    @Override
    public ItemStack getDisplayOutput(int vaultLevel) {
        ItemStack stack = super.getDisplayOutput(vaultLevel);
        if (stack.m_41720_() instanceof VaultGearItem) {
            VaultGearData data = VaultGearData.read(stack);
            data.setItemLevel(vaultLevel);
            data.write(stack);
        }
        return stack;
    }
}

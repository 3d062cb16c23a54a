package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.tool.LeanJewels;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Crafts a jewel at the tool station. Recipes are listed in sections by group, and a jewel shows
 * the name of its jewel attribute when it has no affix to show.
 */
public class JewelCraftingRecipe extends VaultForgeRecipe {
    private final ResourceLocation jewelAttribute;
    private final String group;

    public JewelCraftingRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs, ResourceLocation jewelAttribute, String group) {
        super(ForgeRecipeType.JEWEL_CRAFTING, id, output, inputs);
        this.jewelAttribute = jewelAttribute;
        this.group = group;
    }

    /** The jewel of this recipe's attribute, as the station crafts and shows it, at the recipe's size. */
    @Override
    protected ItemStack getRawOutput() {
        return LeanJewels.crafted(this.jewelAttribute);
    }

    public ResourceLocation getJewelAttribute() {
        return this.jewelAttribute;
    }

    public String getGroup() {
        return this.group;
    }

    /** The size of the jewel made, as its output carries it; 0 when the output has no size. */
    public int getSize() {
        ItemStack output = this.getRawOutput();
        return AttributeGearData.hasData(output) ? VaultGearData.read(output).getFirstValue(ModGearAttributes.JEWEL_SIZE).orElse(0) : 0;
    }
}

package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.item.tool.ToolMaterial;
import selnenor.vault.item.tool.ToolType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Makes a tool at the tool station: one mould (tool type) in one material. The station lists its
 * recipes by type and material.
 */
public class ToolForgeRecipe extends VaultForgeRecipe {
    private final ToolType toolType;
    private final ToolMaterial toolMaterial;

    public ToolForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs, ToolType toolType, ToolMaterial toolMaterial) {
        super(ForgeRecipeType.TOOL, id, output, inputs);
        this.toolType = toolType;
        this.toolMaterial = toolMaterial;
    }

    /** The tool of this recipe's mould and material, as the station makes and shows it. */
    @Override
    protected ItemStack getRawOutput() {
        return ToolItem.create(this.toolMaterial, this.toolType);
    }

    public ToolType getToolType() {
        return this.toolType;
    }

    public ToolMaterial getToolMaterial() {
        return this.toolMaterial;
    }
}

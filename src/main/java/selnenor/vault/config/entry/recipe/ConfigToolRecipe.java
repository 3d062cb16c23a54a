/*
 * Describes a tool station recipe by the tool type and material it forges; the id is built from
 * both, and makeRecipe hands both to ToolForgeRecipe with the rebuilt output and inputs.
 */
package selnenor.vault.config.entry.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.ToolForgeRecipe;
import selnenor.vault.item.tool.ToolMaterial;
import selnenor.vault.item.tool.ToolType;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A tool station recipe: the tool type and metal it forges, from the metal and other inputs. */
public class ConfigToolRecipe extends ConfigForgeRecipe<ToolForgeRecipe> {

    @Expose
    private ToolType toolType;
    @Expose
    private ToolMaterial toolMaterial;

    public ConfigToolRecipe(ItemStack output, ToolType toolType, ToolMaterial toolMaterial) {
        // The id joins the lower-cased type name and the material id with an underscore, so type
        // PICKAXE with material id "iron" gives "pickaxe_iron"; Locale.ROOT keeps the lowering the
        // same under every system locale.
        super(VaultMod.id(toolType.name().toLowerCase(java.util.Locale.ROOT) + "_" + toolMaterial.getId()), output);
        this.toolType = toolType;
        this.toolMaterial = toolMaterial;
    }

    @Override
    public ToolForgeRecipe makeRecipe() {
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new ToolForgeRecipe(this.id, this.output.createItemStack(), in, this.toolType, this.toolMaterial);
    }
}

package selnenor.vault.config.entry.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A plain crystal workbench recipe (a catalyst or an inscription): an item made from inputs. */
public class ConfigCrystalWorkbenchRecipe extends ConfigForgeRecipe<VaultForgeRecipe> {

    @Expose
    private ForgeRecipeType type;

    public ConfigCrystalWorkbenchRecipe(ItemStack output, ForgeRecipeType type) {
        super(output);
        this.type = type;
    }

    @Override
    public VaultForgeRecipe makeRecipe() {
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new VaultForgeRecipe(this.type, this.id, this.output.createItemStack(), in);
    }
}

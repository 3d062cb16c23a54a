/*
 * Builds a TrinketForgeRecipe from an explicit id, the output and the input entries, adding no
 * fields of its own.
 */
package selnenor.vault.config.entry.recipe;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.TrinketForgeRecipe;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A forge recipe whose output is a trinket holding its trinket effect.
 */
public class ConfigTrinketRecipe extends ConfigForgeRecipe<TrinketForgeRecipe> {

    public ConfigTrinketRecipe(ResourceLocation id, ItemStack output) {
        super(id, output);
    }

    @Override
    public TrinketForgeRecipe makeRecipe() {
        // An output id that names no item yields the empty stack, which is still passed on as the
        // recipe's output.
        ItemStack out = this.output.createItemStack();
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new TrinketForgeRecipe(this.id, out, in);
    }
}

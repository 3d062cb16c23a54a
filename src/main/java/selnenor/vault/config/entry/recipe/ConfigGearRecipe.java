/*
 * Builds a GearForgeRecipe from the configured id, output and inputs; the id is the output item's
 * registry key, set by the one-argument parent constructor.
 */
package selnenor.vault.config.entry.recipe;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.GearForgeRecipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A forge recipe whose output is a piece of vault gear.
 */
public class ConfigGearRecipe extends ConfigForgeRecipe<GearForgeRecipe> {

    public ConfigGearRecipe(ItemStack output) {
        super(output);
    }

    @Override
    public GearForgeRecipe makeRecipe() {
        ItemStack out = this.output.createItemStack();
        // Inputs keep their config order, one stack per entry.
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new GearForgeRecipe(this.id, out, in);
    }
}

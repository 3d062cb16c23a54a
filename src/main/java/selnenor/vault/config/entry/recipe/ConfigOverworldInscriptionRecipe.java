/*
 * Turns the single overworld inscription recipe from config into an
 * OverworldInscriptionForgeRecipe. The id and output are fixed by the constructor, and the stored
 * creator string goes along with the input stacks.
 */
package selnenor.vault.config.entry.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.OverworldInscriptionForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ConfigOverworldInscriptionRecipe extends ConfigForgeRecipe<OverworldInscriptionForgeRecipe> {

    /**
     * Never set in this class, so it stays null unless the config data supplies it, and it is
     * passed to the recipe unchanged.
     */
    @Expose private String creator;

    public ConfigOverworldInscriptionRecipe() {
        // Always uses the "overworld_inscription" id and one overworld inscription item as output.
        super(VaultMod.id("overworld_inscription"), new ItemStack(ModItems.OVERWORLD_INSCRIPTION));
    }

    @Override
    public OverworldInscriptionForgeRecipe makeRecipe() {
        ItemStack out = this.output.createItemStack();
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new OverworldInscriptionForgeRecipe(this.id, out, in, this.creator);
    }

}

package selnenor.vault.config.entry.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A forge recipe as written in a recipe config: its id, the item it makes and the items it costs.
 * makeRecipe turns it into the recipe the forge blocks use.
 */
public abstract class ConfigForgeRecipe<T extends VaultForgeRecipe> {

    @Expose
    protected ResourceLocation id;
    @Expose
    protected ItemEntry output;
    @Expose
    protected List<ItemEntry> inputs = new ArrayList<>();

    /** A recipe named after the item it makes. */
    public ConfigForgeRecipe(ItemStack output) {
        this(ForgeRegistries.ITEMS.getKey(output.m_41720_()), output);
    }

    public ConfigForgeRecipe(ResourceLocation id, ItemStack output) {
        this.id = id;
        this.output = new ItemEntry(output);
    }

    /** Adds one input stack and returns this recipe, for chaining. */
    public ConfigForgeRecipe<T> addInput(ItemStack input) {
        this.inputs.add(new ItemEntry(input));
        return this;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public ItemEntry getOutput() {
        return this.output;
    }

    public List<ItemEntry> getInputs() {
        return this.inputs;
    }

    public abstract T makeRecipe();
}

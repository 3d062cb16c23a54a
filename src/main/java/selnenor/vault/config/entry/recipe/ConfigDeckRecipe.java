package selnenor.vault.config.entry.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.DeckForgeRecipe;
import selnenor.vault.task.Task;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A deck recipe of the deck crafting config: the tab it is listed under and, optionally, the task
 * that discovers it for a player.
 */
public final class ConfigDeckRecipe extends ConfigForgeRecipe<DeckForgeRecipe> {

    @Expose
    private String tab = "decks";
    @Nullable
    @Expose
    private Task discoveryTask;

    private ConfigDeckRecipe() {
        super(ItemStack.f_41583_);
    }

    public ConfigDeckRecipe(ResourceLocation id, ItemStack output, String tab, @Nullable Task discoveryTask) {
        super(id, output);
        this.tab = tab;
        this.discoveryTask = discoveryTask;
    }

    /** The configured task; null when the recipe needs no discovery. */
    @Nullable
    public Task getDiscoveryTask() {
        return this.discoveryTask;
    }

    /** A fresh copy of the discovery task, for a player to progress. */
    @Nullable
    public Task createDiscoveryTask() {
        return this.discoveryTask == null ? null : this.discoveryTask.copy();
    }

    @Override
    public DeckForgeRecipe makeRecipe() {
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new DeckForgeRecipe(this.id, this.output.createItemStack(), in, this.tab);
    }

}

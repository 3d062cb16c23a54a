/*
 * Stores an item by registry id, an amount and optional SNBT, and builds stacks from them on
 * demand; generateItemStack resolves the id through getItem and applies the tag when one is set.
 */
package selnenor.vault.config.entry.vending;

import com.google.gson.annotations.Expose;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.VaultMod;

import javax.annotation.Nullable;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An item handed out by a box or vendor: the item id, how many and, optionally, its tag in SNBT.
 */
public class ProductEntry {

    @Expose
    protected String item;
    @Expose
    protected int amount;
    @Expose
    @Nullable
    protected String nbt;

    public ProductEntry(Item item) {
        this(item, 1, null);
    }

    public ProductEntry(Item item, int amount, @Nullable String nbt) {
        this.item = String.valueOf(ForgeRegistries.ITEMS.getKey(item));
        this.amount = amount;
        this.nbt = nbt;
    }

    /** The item, or air when the id names none. */
    public Item getItem() {
        ResourceLocation id = new ResourceLocation(this.item);
        return ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : Items.f_41852_;
    }

    public int getAmount() {
        return this.amount;
    }

    public ItemStack generateItemStack() {
        // The count is raised to at least 1, so an amount of 0 or below still gives one item; an
        // unknown id resolves to air here.
        ItemStack stack = new ItemStack(this.getItem(), Math.max(1, this.amount));
        if (this.nbt != null && !this.nbt.isEmpty()) {
            try {
                // A tag that fails to parse is logged and the stack is returned without it, so one
                // bad entry does not stop the product being handed out.
                stack.m_41751_(TagParser.m_129359_(this.nbt));
            } catch (CommandSyntaxException e) {
                VaultMod.LOGGER.error("Invalid item tag in config for {}: {}", this.item, this.nbt, e);
            }
        }
        return stack;
    }
}

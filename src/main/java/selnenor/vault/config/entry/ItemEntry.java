package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.VaultMod;

import javax.annotation.Nullable;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An item written as its id, an amount and, when it has one, its tag in SNBT form.
 */
public class ItemEntry {

    @Expose
    public String ITEM;
    @Expose
    public int AMOUNT;
    @Expose
    @Nullable
    public String NBT;

    public ItemEntry(String item, int amount, @Nullable String nbt) {
        this.ITEM = item;
        this.AMOUNT = amount;
        this.NBT = nbt;
    }

    public ItemEntry(Item item, int amount) {
        this(String.valueOf(ForgeRegistries.ITEMS.getKey(item)), amount, null);
    }

    public ItemEntry(ItemStack stack) {
        this(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())), stack.m_41613_(),
            stack.m_41782_() ? stack.m_41783_().toString() : null);
    }

    /**
     * A new stack of the item, or the empty stack when the id names no item. A tag that does not
     * parse is left off and logged.
     */
    public ItemStack createItemStack() {
        ResourceLocation id = new ResourceLocation(this.ITEM);
        if (!ForgeRegistries.ITEMS.containsKey(id)) {
            VaultMod.LOGGER.error("Unknown item in config: {}", this.ITEM);
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id), this.AMOUNT);
        if (this.NBT != null && !this.NBT.isEmpty()) {
            try {
                stack.m_41751_(TagParser.m_129359_(this.NBT));
            } catch (CommandSyntaxException e) {
                VaultMod.LOGGER.error("Invalid item tag in config for {}: {}", this.ITEM, this.NBT, e);
            }
        }
        return stack;
    }
}

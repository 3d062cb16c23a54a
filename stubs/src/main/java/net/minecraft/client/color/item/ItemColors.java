// Stand-in for Minecraft 1.18.2: net.minecraft.client.color.item.ItemColors (only what the mod uses).
package net.minecraft.client.color.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.IdentityHashMap;
import java.util.Map;

public class ItemColors {
    private final Map<Item, ItemColor> itemColors = new IdentityHashMap<>();

    /** register */
    public void m_92689_(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) {
            this.itemColors.put(item.m_5456_(), color);
        }
    }

    /** getColor: the registered tint, or -1 when the item has none */
    public int m_92676_(ItemStack stack, int tintIndex) {
        ItemColor color = this.itemColors.get(stack.m_41720_());
        return color == null ? -1 : color.m_92671_(stack, tintIndex);
    }
}
